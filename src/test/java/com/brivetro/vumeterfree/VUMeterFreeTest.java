/*
 * Runs the wallpaper engine on a fake surface whose canvas is a Robolectric shadow and feeds the
 * private Visualizer fixed FFT bytes. It advances the main looper to produce frames and reads back
 * what was drawn. Tests cover the manifest entry, layer order, needle and peak LED against sound
 * and silence, spectrum bars and needle motion without sound. They also cover rebuilding after
 * preference changes and pausing while hidden. Tests call start before frames, sound or
 * visualizer, since those act on the running engine.
 */
package com.brivetro.vumeterfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;
import android.view.Surface;
import com.android.internal.view.BaseSurfaceHolder;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCanvas.RectPaintHistoryEvent;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VUMeterFreeTest {

	private final VUMeterFree service = Robolectric.setupService(VUMeterFree.class);
	private final SharedPreferences prefs = service.getSharedPreferences(VUMeterFree.PREFERENCES, 0);
	/**
	 * One canvas receives every frame, so its history must be reset before a single frame's
	 * drawing can be read.
	 */
	private final Canvas canvas = new Canvas();
	private WallpaperService.Engine engine;

	/** Starts the engine as the host does: surface first, then visibility. */
	private void start() {
		engine = service.onCreateEngine();
		// The host's part: a window is attached, so the engine may draw on its surface.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		BaseSurfaceHolder holder = (BaseSurfaceHolder) engine.getSurfaceHolder();
		// lockCanvas always returns the shared canvas and posting does nothing, so drawing lands
		// only in the canvas's shadow history.
		holder.mSurface = new Surface() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				return canvas;
			}

			@Override
			public void unlockCanvasAndPost(Canvas c) {
			}
		};
		// 320 x 470 is the size the frame test expects the background to be scaled to.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 320, 470);
		engine.onVisibilityChanged(true);
	}

	/** Runs n frames and returns what the last one drew. */
	private String frames(int n) {
		// Frames are taken to run every 10 ms of looper time. For n of 3 this idles 20 ms, clears
		// the history, then idles 10 ms, so only the third frame's drawing is returned; n of 1
		// idles 0 ms first.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10L * (n - 1)));
		shadowOf(canvas).resetCanvasHistory();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return shadowOf(canvas).getDescription();
	}

	private Visualizer visualizer() {
		return ReflectionHelpers.getField(service.mCapture, "mVisualizer");
	}

	/** Feeds the same FFT byte in every slot, 0 for silence. */
	private void sound(final int level) {
		shadowOf(visualizer()).setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getFft(byte[] fft) {
				// Filling every byte makes each real and imaginary pair (level, level), so each
				// magnitude is level times the square root of 2.
				Arrays.fill(fft, (byte) level);
				return Visualizer.SUCCESS;
			}
		});
	}

	private void set(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	private static void assertInOrder(String text, String... parts) {
		// Each part is searched from the end of the previous match, so a part listed twice must
		// appear twice.
		int at = 0;
		for (String part : parts) {
			int found = text.indexOf(part, at);
			assertTrue(part + " after " + at + " in " + text, found >= 0);
			at = found + part.length();
		}
	}

	@Test
	public void manifestDeclaresTheWallpaperWithItsSettings() throws Exception {
		PackageManager pm = service.getPackageManager();
		List<ResolveInfo> found = pm.queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(service.getPackageName()),
				PackageManager.GET_META_DATA);
		assertEquals(1, found.size());

		// Parses the wallpaper meta-data of the resolved service, which can throw on missing or
		// bad XML; hence the throws clause.
		WallpaperInfo info = new WallpaperInfo(service, found.get(0));
		assertEquals(VUMeterFree.class.getName(), info.getServiceName());
		assertEquals(SettingsActivity.class.getName(), info.getSettingsActivity());
		assertEquals(service.getString(R.string.wallpaper_description), info.loadDescription(pm).toString());
	}

	@Test
	public void frameDrawsBackgroundBaseAndPanelThenNeedleLedAndCase() {
		start();

		// The rotation is checked between the needle drawable and the LED, so the LED and case are
		// drawn after the turned needle.
		assertInOrder(frames(1), "scaled to 320 x 470", "drawable/bs_13", "drawable/p_12",
				"drawable/a_2_0", "rotate=-40.0", "drawable/pl_1_f", "drawable/c_1");
	}

	@Test
	public void needleFollowsSoundLightsLedAndFallsInSilence() {
		start();
		sound(100);

		shadowOf(canvas).resetCanvasHistory();
		// 400 ms is about 40 frames, read without a reset, so the fast-moving needle drawable is
		// found in any of them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertTrue("blurred needle while it moves fast", shadowOf(canvas).getDescription().contains("drawable/a_2_3"));
		String loud = frames(1);
		assertTrue(service.M_draw >= 70);
		assertInOrder(loud, "drawable/a_2_0", "drawable/pl_1_n");

		sound(0);
		// Sixty frames, 600 ms of silence, give the needle time to fall below 1.
		String quiet = frames(60);
		assertTrue(service.M_draw < 1);
		assertInOrder(quiet, "drawable/a_2_0", "drawable/pl_1_f");
	}

	/** Left edges of the rects drawn last frame in the given colour, and their count. */
	private Set<Float> rectLefts(int color, int count) {
		Set<Float> lefts = new TreeSet<>();
		int drawn = 0;
		// Counts every rect since the last history reset; frames resets, so only the last frame is
		// counted.
		for (int i = 0; i < shadowOf(canvas).getRectPaintHistoryCount(); i++) {
			RectPaintHistoryEvent event = shadowOf(canvas).getDrawnRect(i);
			if (event.paint.getColor() == color) {
				lefts.add(event.left);
				drawn++;
			}
		}
		assertEquals(count, drawn);
		return lefts;
	}

	@Test
	public void barsDrawInTheirSizeColourAndOpacityWithFallingCaps() {
		prefs.edit().putBoolean(VUMeterFree.PREF_BV_ENABLE, true).commit();
		set(VUMeterFree.PREF_BV_SIZE, "1");
		set(VUMeterFree.PREF_BV_COLOR, "2");
		set(VUMeterFree.PREF_BV_OPACITY, "150");
		set(VUMeterFree.PREF_BV_TOP_COLOR, "4");
		set(VUMeterFree.PREF_BV_TOP_SPEED, "2");
		start();
		// Each bar sums four magnitudes of sqrt(2): 5.66 of the peak floor 20 is 18 of 64 px, 3 segments.
		sound(1);

		// After twenty frames each of the 16 bars at size 1 has its own left edge and 3 segments,
		// all drawn at the chosen opacity 150.
		frames(20);
		assertEquals(16, rectLefts(0xffff0000, 16 * 3).size());
		assertEquals(150, shadowOf(canvas).getDrawnRect(0).paint.getAlpha());
		// One cap per bar, in the cap colour.
		assertEquals(16, rectLefts(0xff009900, 16).size());

		set(VUMeterFree.PREF_BV_SIZE, "0");
		frames(20);
		// Size 0 doubles the bars to 32, each with its own cap; the new size takes effect on the
		// next frame.
		assertEquals(32, rectLefts(0xff009900, 32).size());

		sound(0);
		frames(6);
		float top = shadowOf(canvas).getLastDrawnRect().top;
		frames(1);
		// In silence, with top speed 2, a cap falls 1.7 px per frame; the last rect drawn is taken
		// as a cap.
		assertEquals(top + 1.7f, shadowOf(canvas).getLastDrawnRect().top, 0.001f);
	}

	@Test
	public void needleMovesInSilenceOnlyWhenMotionIsOn() {
		start();
		frames(30);
		// Exactly zero, not just small, while motion without sound is off.
		assertEquals(0f, service.M_draw, 0f);

		prefs.edit().putBoolean(VUMeterFree.PREF_VUMETER_NOSOUND_ENABLE, true).commit();
		frames(30);
		assertTrue(service.M_draw > 0);
	}

	@Test
	public void changedPreferenceRebuildsOnNextFrameAndThemeWritesItsPreset() {
		start();
		set(VUMeterFree.PREF_VUMETER_CASE, "1");
		set(VUMeterFree.PREF_VUMETER_SIZE, "1");
		prefs.edit().putBoolean(VUMeterFree.PREF_VUMETER_PEAKLED_ENABLE, false).commit();
		String next = frames(1);
		// The changed case and size appear in the very next frame, and with the peak LED off no
		// pl_ drawable is drawn at all.
		assertTrue(next.contains("drawable/c_2 scaled to 213 x 162"));
		assertFalse(next.contains("drawable/pl_"));

		set(VUMeterFree.PREF_THEME, "2");
		// Read straight after the commit with no idling, so the engine's listener has already
		// written the theme's preset.
		assertEquals("1", prefs.getString(VUMeterFree.PREF_BASE, null));
		assertEquals("0", prefs.getString(VUMeterFree.PREF_VUMETER_PANEL, null));
		// The trailing space in "drawable/p_1 " keeps it from matching p_12.
		assertInOrder(frames(1), "drawable/bs_2", "drawable/p_1 ", "drawable/a_2_0", "drawable/c_2");
	}

	@Test
	public void hiddenEngineStopsCaptureAndFramesUntilShownAgain() {
		start();
		engine.onVisibilityChanged(false);
		assertFalse(visualizer().getEnabled());
		shadowOf(canvas).resetCanvasHistory();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Nothing is drawn in 100 ms, about ten frames' time, while hidden.
		assertEquals("", shadowOf(canvas).getDescription());

		engine.onVisibilityChanged(true);
		assertTrue(visualizer().getEnabled());
		// Showing again resumes capture and frames on the same surface.
		assertTrue(frames(1).contains("drawable/c_1"));
	}
}
