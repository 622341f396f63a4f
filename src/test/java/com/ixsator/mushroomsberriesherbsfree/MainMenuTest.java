/*
 * Exercises the main menu screen. Each large button must open its screen with the expected type
 * extra, title and action bar colour. Back or up on the main menu must ask before closing, while
 * up on an inner screen closes only that screen. The options menu items must open settings, help,
 * the about dialog and two web links.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

public class MainMenuTest extends AppTestCase {

	@Test
	public void buttonsOpenTheirScreens() throws Exception {
		MainActivity main = startApp();
		int[] lists = { R.id.button_mushrooms, R.id.button_berries, R.id.button_herbs };
		int[] colors = { R.color.actionbar_1, R.color.actionbar_2, R.color.actionbar_3 };
		int[] titles = { R.string.menu_1, R.string.menu_2, R.string.menu_3 };
		for (int i = 0; i < 3; i++) {
			main.findViewById(lists[i]).performClick();
			ListActivity list = open(main, ListActivity.class).get();
			// The three lists share ListActivity and differ by the "type" extra 1 to 3, each with
			// its own title and bar colour.
			assertEquals(i + 1, list.getIntent().getIntExtra("type", 0));
			assertEquals(main.getString(titles[i]), list.getTitle().toString());
			assertEquals(main.getResources().getColor(colors[i]), barColor(list));
		}
		// Opening search must empty the static SearchActivity.filterWhere. An entry is planted
		// there by reflection and must be gone afterwards.
		HashMap<Integer, Integer> filter = new HashMap<>();
		filter.put(3, 2);
		ReflectionHelpers.setStaticField(SearchActivity.class, "filterWhere", filter);
		main.findViewById(R.id.button_search).performClick();
		open(main, SearchActivity.class);
		assertTrue(filter.isEmpty());
		main.findViewById(R.id.button_navigator).performClick();
		// The navigator is checked only by the target class of its intent, so LocationActivity is
		// never started here.
		Intent navigator = shadowOf(main).getNextStartedActivity();
		assertEquals(LocationActivity.class.getName(), navigator.getComponent().getClassName());
		main.findViewById(R.id.button_memo).performClick();
		ListXMLActivity memo = open(main, ListXMLActivity.class).get();
		// The memo list uses ListXMLActivity with type 5 and the fifth title and colour.
		assertEquals(5, memo.getIntent().getIntExtra("type", 0));
		assertEquals(main.getString(R.string.menu_5), memo.getTitle().toString());
		assertEquals(main.getResources().getColor(R.color.actionbar_5), barColor(memo));
	}

	@Test
	public void backAndUpAskBeforeLeaving() throws Exception {
		MainActivity main = startApp();
		// A true result shows back was consumed. The confirmation it raises is declined, which
		// must leave both the dialog closed and the activity running.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing() || main.isFinishing());
		// Up on the main menu raises a new confirmation, and accepting it finishes the activity.
		shadowOf(main).clickMenuItem(android.R.id.home);
		AlertDialog up = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(up != dialog && up.isShowing());
		up.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(main.isFinishing());
	}

	@Test
	public void upOnAnInnerScreenOnlyClosesIt() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.button_memo).performClick();
		ActivityController<ListXMLActivity> memo = open(main, ListXMLActivity.class);
		// Up on an inner screen finishes it without showing any dialog.
		shadowOf(memo.get()).clickMenuItem(android.R.id.home);
		assertNull(ShadowDialog.getLatestDialog());
		assertTrue(memo.get().isFinishing());
		memo.pause().stop().destroy();
		// with the inner screen gone the main menu is the last one again
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertFalse(main.isFinishing());
	}

	@Test
	public void optionsMenu() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.button_mushrooms).performClick();
		ListActivity list = open(main, ListActivity.class).get();
		idle();
		// Home picked from the main menu's options finishes the open list as well as the main
		// menu. The main menu is then opened again so the other items can be tried.
		shadowOf(main).clickMenuItem(R.id.ic_menu_home);
		idle();
		assertTrue(list.isFinishing());
		assertTrue(main.isFinishing());
		open(main, MainActivity.class);
		shadowOf(main).clickMenuItem(R.id.ic_menu_settings);
		open(main, PreferencesActivity.class);
		shadowOf(main).clickMenuItem(R.id.ic_menu_help);
		open(main, HelpActivity.class);
		shadowOf(main).clickMenuItem(R.id.ic_menu_about);
		AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
		// Accepting the about dialog starts a view intent for the app link.
		about.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertView(main, R.string.link_app);
		shadowOf(main).clickMenuItem(R.id.ic_menu_www);
		assertView(main, R.string.link_borovik_by);
	}

	private static void assertView(Activity activity, int link) {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.parse(activity.getString(link)), intent.getData());
	}

	private static int barColor(AbstractActivity activity) {
		// The bar colour is read by reflection from private fields of the support action bar: the
		// container view's background, a ColorDrawable.
		Object container = ReflectionHelpers.getField(activity.getSupportActionBar(), "mContainerView");
		return ((ColorDrawable) ReflectionHelpers.getField(container, "mBackground")).getColor();
	}
}
