/*
 * Drives the settings screen against the real preferences file. Picture pickers must show the
 * stored row as checked and store the tapped index, and a theme pick must reach a running
 * wallpaper engine. A checkbox and a list must write their values, and the ad row must end with a
 * banner. Dialogs are opened as a tap would open them, and the main looper is idled so posted work
 * runs.
 */
package com.brivetro.vumeterfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.service.wallpaper.WallpaperService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import com.google.ads.AdView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsActivityTest {

	private final SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
	/**
	 * Same file name the activity gives its preference manager, so values written by the dialogs
	 * are read here; mode 0 is private.
	 */
	private final SharedPreferences prefs = activity.getSharedPreferences(VUMeterFree.PREFERENCES, 0);
	private WallpaperService.Engine engine;

	/** Opens a preference's dialog as a tap on its row does. */
	private AlertDialog open(String key) {
		activity.findPreference(key).performClick(activity.getPreferenceScreen());
		// Runs whatever the click posted to the main looper, so the dialog exists before the
		// latest one is fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** Taps the picker row at position, checking first that the stored value's row is the checked one. */
	private void pick(String key, int rows, int position) {
		AlertDialog dialog = open(key);
		ListView list = dialog.getListView();
		ListAdapter adapter = list.getAdapter();
		assertEquals(key, rows, adapter.getCount());
		// The stored value is the row index as text. A missing key makes parseInt throw, so every
		// picker needs a stored default before pick.
		int stored = Integer.parseInt(prefs.getString(key, null));
		for (int i = 0; i < rows; i++) {
			View row = adapter.getView(i, null, list);
			// Exactly one row may be checked, the one at the stored index; each row is built fresh
			// because no recycled view is passed.
			assertEquals(key + " row " + i, i == stored, ((RadioButton) row.findViewById(R.id.rbCheck)).isChecked());
		}
		// The tap must both store its index and dismiss the dialog, as the two checks after it
		// require.
		adapter.getView(position, null, list).performClick();
		assertEquals(key, String.valueOf(position), prefs.getString(key, null));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void picturePickersCheckTheStoredRowAndStoreTheTappedOne() {
		// Rows and the engine's defaults, stored when the screen first opens.
		String[][] pickers = {
				{VUMeterFree.PREF_BACKGROUND, "3", "0"}, {VUMeterFree.PREF_BASE, "4", "2"},
				{VUMeterFree.PREF_VUMETER_PANEL, "3", "1"}, {VUMeterFree.PREF_VUMETER_ARROW, "3", "1"},
				{VUMeterFree.PREF_VUMETER_CASE, "3", "0"}, {VUMeterFree.PREF_VUMETER_PEAKLED, "3", "0"},
				{VUMeterFree.PREF_BV_COLOR, "7", "0"}, {VUMeterFree.PREF_BV_TOP_COLOR, "7", "1"},
				{VUMeterFree.PREF_THEME, "5", "0"}};
		// The default is checked first because pick parses the stored value to find which row must
		// be checked.
		for (String[] picker : pickers) {
			assertEquals(picker[0], picker[2], prefs.getString(picker[0], null));
			pick(picker[0], Integer.parseInt(picker[1]), 1);
		}
	}

	@Test
	public void runningWallpaperFollowsAThemeChosenHere() {
		VUMeterFree service = Robolectric.setupService(VUMeterFree.class);
		// Held as the host holds it: preferences keep their listeners only weakly.
		engine = service.onCreateEngine();

		// Only the preference file links this dialog to the service, so the checks below show the
		// engine's listener received the change.
		pick(VUMeterFree.PREF_THEME, 5, 2);

		assertEquals(1, service.pref_base);
		assertEquals(0, service.pref_vumeter_panel);
		assertEquals(1, service.pref_vumeter_case);
		assertTrue(service.pref_engine_reinit);
	}

	@Test
	public void plainSettingsStoreTheirValues() {
		CheckBoxPreference bars = (CheckBoxPreference) activity.findPreference(VUMeterFree.PREF_BV_ENABLE);
		// The fallback is true, so this passes only if false was actually stored.
		assertFalse(prefs.getBoolean(VUMeterFree.PREF_BV_ENABLE, true));
		bars.performClick(activity.getPreferenceScreen());
		// The fallback is now false, so a stored true is proven.
		assertTrue(prefs.getBoolean(VUMeterFree.PREF_BV_ENABLE, false));

		assertEquals("50", prefs.getString(VUMeterFree.PREF_BV_OPACITY, null));
		AlertDialog dialog = open(VUMeterFree.PREF_BV_OPACITY);
		// Position 1 selects the second entry, whose stored value is 150. Idling lets the dialog's
		// click handling finish before the read.
		dialog.getListView().performItemClick(null, 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("150", prefs.getString(VUMeterFree.PREF_BV_OPACITY, null));
	}

	@Test
	public void adRowShowsTheBanner() {
		// Lets the list lay out its rows, since only attached children are visited below.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.getListView();
		boolean banner = false;
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) row;
				// One row whose last child is the banner is enough.
				banner |= group.getChildAt(group.getChildCount() - 1) instanceof AdView;
			}
		}
		assertTrue(banner);
	}
}
