/*
 * Clicks MainActivity's three button rows under Robolectric and inspects the intent each one
 * starts. Open must launch the live wallpaper chooser preset to VUMeterFree and finish the
 * activity. See more and Rate must open store pages and leave it running.
 */
package com.brivetro.vumeterfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * JUnit builds a new test instance per method, so each test gets a fresh activity, taken
	 * through create, start and resume by setup.
	 */
	private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

	/**
	 * Checks the row's first child label before clicking, so a layout that mixes up ids fails on
	 * the label. Returns null when the click starts nothing.
	 */
	private Intent click(int id, String word) {
		ViewGroup row = (ViewGroup) activity.findViewById(id);
		assertEquals(word, ((TextView) row.getChildAt(0)).getText().toString());
		row.performClick();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void openStartsLiveWallpaperPreviewOfVUMeterAndCloses() {
		Intent intent = click(R.id.rlOpenButton, "Open");

		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
		assertEquals(new ComponentName(activity, VUMeterFree.class),
				intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void seeMoreAndRateOpenTheirStorePages() {
		Intent seeMore = click(R.id.rlSeeMoreButton, "See more");
		assertEquals(Intent.ACTION_VIEW, seeMore.getAction());
		assertEquals(Uri.parse("http://play.google.com/store/apps/developer?id=SETTRUEAPPS"), seeMore.getData());

		Intent rate = click(R.id.rlRateButton, "Rate");
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.brivetro.vumeterfree"), rate.getData());
		// Checked only after both taps, so it shows that neither store link closes the screen.
		assertFalse(activity.isFinishing());
	}
}
