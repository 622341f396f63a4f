/*
 * Tests the settings screen. choose taps a field, checks how many options its selector lists and
 * picks one, and the field then shows the picked label. The chosen indexes are serialized as one
 * list to preferences.conf, and PreferencesActivity.loadSettings reads them back into the static
 * preferencesSet. store writes that file directly so loadSettings can be tried on out-of-range and
 * short lists. install registers a package with the Robolectric package manager shadow, which the
 * map type field needs. choicesApplyToScreens checks that theme, colour, font size, calendar and
 * orientation take effect both on the settings screen and on a list screen opened earlier.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PreferencesTest extends AppTestCase {

	@Test
	public void everyFieldIsChosenShownAndStored() throws Exception {
		// Registered first because, as mapTypeNeedsGoogleMaps shows, the map type field opens no
		// selector without this package.
		install("com.google.android.apps.maps");
		MainActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.ic_menu_settings);
		PreferencesActivity prefs = open(main, PreferencesActivity.class).get();
		int[] fields = { R.id.field_font_size, R.id.field_theme, R.id.field_calendar, R.id.field_navigator,
				R.id.field_orientation, R.id.field_color, R.id.field_map_type };
		int[] titles = { R.string.pref_font_size, R.string.pref_theme, R.string.pref_calendar, R.string.pref_navigator,
				R.string.pref_orientation, R.string.pref_color, R.string.pref_map_type };
		// Expected option counts for each field, in the same order as fields and titles.
		int[] sizes = { 5, 10, 2, 3, 3, 8, 4 };
		List<Integer> chosen = new ArrayList<>();
		for (int i = 0; i < fields.length; i++) {
			// Picks the last option for even positions and the one before last for odd positions.
			// For example, font size (5 options, i=0) takes 4, theme (10, i=1) takes 8 and
			// calendar (2, i=2) takes 1.
			String option = choose(prefs, fields[i], sizes[i] - 1 - i % 2, sizes[i]);
			chosen.add(sizes[i] - 1 - i % 2);
			assertEquals(prefs.getString(titles[i]) + " : " + option,
					((TextView) prefs.findViewById(fields[i])).getText().toString());
		}
		// The file holds one serialized list of Integer indexes in field order, so it must equal
		// the chosen list exactly.
		ObjectInputStream in = new ObjectInputStream(prefs.openFileInput("preferences.conf"));
		assertEquals(chosen, in.readObject());
		in.close();
		// Clearing the static first shows that loadSettings rebuilt the list from the file, not
		// from the values the clicks left behind.
		PreferencesActivity.preferencesSet = null;
		PreferencesActivity.loadSettings(prefs);
		assertEquals(chosen, PreferencesActivity.preferencesSet);
	}

	@Test
	public void storedIndexesOutOfRangeOrMissingGetDefaults() throws Exception {
		install("com.google.android.apps.maps");
		MainActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.ic_menu_settings);
		PreferencesActivity prefs = open(main, PreferencesActivity.class).get();
		// Each value equals its field's option count, one past the last valid index, so every
		// entry is replaced by its default: 2,0,1,1,0,0,0.
		store(5, 10, 2, 3, 3, 8, 4);
		PreferencesActivity.loadSettings(prefs);
		assertEquals(Arrays.asList(2, 0, 1, 1, 0, 0, 0), PreferencesActivity.preferencesSet);
		// Only -1 is out of range and becomes the font size default 2. The other values are the
		// highest valid indexes and are kept.
		store(-1, 9, 0, 2, 2, 7, 3);
		PreferencesActivity.loadSettings(prefs);
		assertEquals(Arrays.asList(2, 9, 0, 2, 2, 7, 3), PreferencesActivity.preferencesSet);
		// A list of only two entries keeps them and fills the five missing fields with their
		// defaults.
		store(4, 3);
		PreferencesActivity.loadSettings(prefs);
		assertEquals(Arrays.asList(4, 3, 1, 1, 0, 0, 0), PreferencesActivity.preferencesSet);
	}

	@Test
	public void choicesApplyToScreens() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.button_mushrooms).performClick();
		ActivityController<ListActivity> list = open(main, ListActivity.class);
		shadowOf(main).clickMenuItem(R.id.ic_menu_settings);
		PreferencesActivity prefs = open(main, PreferencesActivity.class).get();
		// With the default settings the rows show harvest icons. Calendar option 0, picked below,
		// turns them off.
		assertStatusIcons(list.get(), true);
		choose(prefs, R.id.field_font_size, 0, 5);
		choose(prefs, R.id.field_theme, 2, 10);
		choose(prefs, R.id.field_color, 3, 8);
		choose(prefs, R.id.field_calendar, 0, 2);
		// Theme option 2 sets the clouds drawable on root, and colour option 3 puts a solid
		// red_1_scheme colour on root_color.
		assertEquals(R.drawable.back_clouds, shadowOf(prefs.findViewById(R.id.root).getBackground()).getCreatedFromResId());
		assertEquals(prefs.getResources().getColor(R.color.red_1_scheme),
				((ColorDrawable) prefs.findViewById(R.id.root_color).getBackground()).getColor());
		int[] orientations = { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
				ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE };
		// Goes from landscape down to unspecified. Each index maps to the ActivityInfo constant at
		// the same position in orientations.
		for (int i = 2; i >= 0; i--) {
			choose(prefs, R.id.field_orientation, i, 3);
			assertEquals(orientations[i], prefs.getRequestedOrientation());
		}
		choose(prefs, R.id.field_orientation, 1, 3);
		// the list opened before the change takes it on return
		list.pause().resume();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, list.get().getRequestedOrientation());
		assertEquals(R.drawable.back_clouds, shadowOf(list.get().findViewById(R.id.root).getBackground()).getCreatedFromResId());
		// The earlier list also takes on the calendar and font size changes after resume, so its
		// icons are gone.
		TextView title = assertStatusIcons(list.get(), false);
		// Font size option 0 scales the medium text size by 0.6.
		assertEquals(.6 * prefs.getResources().getDimensionPixelSize(R.dimen.text_medium_size), title.getTextSize(), .01);
		choose(prefs, R.id.field_color, 0, 8);
		// Colour option 0 leaves root_color with no background at all.
		assertNull(prefs.findViewById(R.id.root_color).getBackground());
	}

	@Test
	public void mapTypeNeedsGoogleMaps() throws Exception {
		MainActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.ic_menu_settings);
		PreferencesActivity prefs = open(main, PreferencesActivity.class).get();
		// Without the maps package, tapping the field opens no dialog and leaves the map type ids
		// unloaded.
		prefs.findViewById(R.id.field_map_type).performClick();
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(PreferencesActivity.PREF_MAP_TYPE_IDS);
	}

	/**
	 * Taps the settings field, checks its selector lists the given number of options, picks one
	 * and returns its label.
	 */
	static String choose(Activity prefs, int field, int index, int options) {
		prefs.findViewById(field).performClick();
		ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		idle();
		// The count is checked before picking, so a selector with missing or extra options fails
		// before an index is used.
		assertEquals(options, lv.getAdapter().getCount());
		String label = lv.getAdapter().getItem(index).toString();
		// The returned label is the adapter item's toString. everyFieldIsChosenShownAndStored
		// expects the field to show exactly this after the title.
		shadowOf(lv).performItemClick(index);
		idle();
		return label;
	}

	/** Rows of the category list: the harvest icon follows the row's harvest type only with the calendar on. */
	private static TextView assertStatusIcons(ListActivity list, boolean on) {
		ListView lv = list.findViewById(R.id.listview);
		// Makes the ListView create its row views, so getChildCount and getChildAt see the rows.
		shadowOf(lv).populateItems();
		int[] icons = { R.drawable.mno, R.drawable.mstart, R.drawable.mpoor, R.drawable.mmass, R.drawable.mend };
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			// Each row holds its harvest type as text in mtype, which is parsed as an int.
			int type = Integer.parseInt(((TextView) row.findViewById(R.id.mtype)).getText().toString());
			View status = row.findViewById(R.id.mstatus);
			if (on) {
				// Types 1 to 4 pick the icon at the same index, and any other type falls back to
				// mno. For example, type 3 expects mmass and type 7 expects mno.
				assertEquals(icons[type < 1 || type > 4 ? 0 : type], shadowOf(status.getBackground()).getCreatedFromResId());
			} else {
				assertNull(status.getBackground());
			}
		}
		// Returns the first row's title so callers can check the font size. This needs at least
		// one row in the list.
		return (TextView) lv.getChildAt(0).findViewById(R.id.title);
	}

	private static void store(Integer... values) throws Exception {
		// Overwrites preferences.conf in the application's files with mode 0, in the serialized
		// form loadSettings reads.
		ObjectOutputStream out = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput("preferences.conf", 0));
		// Wrapped in an ArrayList so the serialized object is a java.util.ArrayList, not the
		// fixed-size list that Arrays.asList returns.
		out.writeObject(new ArrayList<>(Arrays.asList(values)));
		out.close();
	}

	static void install(String name) {
		// Only the package name is set, on both the package and its ApplicationInfo, before
		// handing it to the shadow package manager.
		PackageInfo info = new PackageInfo();
		info.packageName = name;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = name;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
