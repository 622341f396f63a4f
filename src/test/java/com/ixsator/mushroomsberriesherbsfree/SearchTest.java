/*
 * Tests the search screen end to end. openSearch reaches it from the main menu and sets the shared
 * search field, so each test calls it first. search types keywords, taps search and polls until
 * the search thread either starts an activity or shows a toast. results builds the started
 * ListActivity, and titles reads every row title through its adapter. Filters are dialogs looked
 * up by resource name: openFilter opens one, choose picks an option, and label reads the field
 * text.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The search by keywords and filters, run on its thread, and the results list it opens.
 */
public class SearchTest extends AppTestCase {

	// options of filters 1..16 after "not selected"
	private static final int[] OPTIONS = { 12, 2, 17, 19, 4, 12, 9, 13, 5, 10, 2, 21, 2, 15, 19, 13 };

	/**
	 * Set by openSearch. Every helper that reads views or resources goes through it.
	 */
	private SearchActivity search;

	@Test
	public void userSearchesAKeywordAndGetsTheResultsList() throws Exception {
		openSearch();
		ListActivity results = results(search("apricot"));
		assertEquals(results.getString(R.string.name_searchresults), results.getTitle().toString());
		assertEquals(asList("Chanterelle"), titles(results));
	}

	@Test
	public void keywordsMatchEveryTextFieldInAnyCase() throws Exception {
		openSearch();
		// Writes the note straight into the database so the notes column has a word to match.
		em(search).write("UPDATE item SET notes='Found at the lakeside' WHERE title='Hemlock'");
		// title, latin name, additional, prologue, text, notes: each word in one item only
		assertEquals(asList("Chanterelle", "Death cap", "Hemlock", "Morel", "Porcini", "Rowan"), titles(results(search(" ROWAN  Phalloides girolle HONEYCOMB Cushion lakeside "))));
		assertEquals(asList("Death cap"), titles(results(search("PHALLOIDES"))));
		assertNull(search("walnut"));
		assertEquals(search.getString(R.string.toast_notfound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void resultsListKeepsItemsOfOtherCategoriesWithTheSameFileIdInSeason() throws Exception {
		openSearch();
		// Saffron milk cap (mushroom 4, row 4) and Hemlock (herb 4, row 20), both in mass now
		inSeasonNow(em(search), 3, 4, 20);
		// Both items come back even though each has file id 4 in its own category. The expected
		// list is in alphabetical order.
		assertEquals(asList("Hemlock", "Saffron milk cap"), titles(results(search("saffron hemlock"))));
	}

	@Test
	public void filtersCombineWithEachOtherAndWithKeywords() throws Exception {
		openSearch();
		// Filter 2 option 1 alone matches four items. Adding filter 12 option 7 below leaves one,
		// so filters combine as AND.
		choose(2, 1);
		assertEquals(asList("Death cap", "Fly agaric", "Honey fungus", "Yellow stainer"), titles(results(search(""))));
		choose(12, 7);
		assertEquals(asList("Death cap"), titles(results(search(""))));
		// Option 0 is "not selected", so this drops filter 12. Filter 2 stays, and the keyword
		// narrows the results further.
		choose(12, 0);
		assertEquals(asList("Death cap", "Fly agaric"), titles(results(search("amanita"))));
		// every bolete has no ring
		assertNull(search("bolete"));
		assertEquals(search.getString(R.string.toast_notfound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void eachFilterIsChosenShownAndReset() throws Exception {
		openSearch();
		for (int n = 1; n <= 16; n++) {
			ListView options = openFilter(n);
			// Each list has one more row than OPTIONS gives, for the leading not-selected entry,
			// so picking index OPTIONS[n-1] takes the last option. For example, filter 1 has 13
			// rows and row 12 is picked.
			assertEquals(OPTIONS[n - 1] + 1, options.getAdapter().getCount());
			shadowOf(options).performItemClick(OPTIONS[n - 1]);
			idle();
			assertEquals(string("filter_" + n) + " : " + string("filter_" + n + "_" + OPTIONS[n - 1]), label(n));
		}
		// reset in the dialog clears only that filter
		openFilter(3);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(string("filter_3") + " : " + string("filter_not_selected"), label(3));
		assertEquals(string("filter_4") + " : " + string("filter_4_19"), label(4));

		// The reset button returns every filter to not selected, not only the one last changed.
		search.findViewById(R.id.reset).performClick();
		for (int n = 1; n <= 16; n++) {
			assertEquals(string("filter_" + n) + " : " + string("filter_not_selected"), label(n));
		}
		// With no filter set and only spaces typed, the search is refused with the empty-keywords
		// toast. With a filter set, an empty keyword searches as shown above.
		assertNull(search("   "));
		assertEquals(search.getString(R.string.toast_emptykeywords), ShadowToast.getTextOfLatestToast());
	}

	private void openSearch() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.button_search).performClick();
		search = open(main, SearchActivity.class).get();
	}

	private ListView openFilter(int n) {
		search.findViewById(id("search_filter_" + n)).performClick();
		idle();
		return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listview);
	}

	private void choose(int n, int option) {
		shadowOf(openFilter(n)).performItemClick(option);
		idle();
	}

	/**
	 * Types the keywords, taps search and waits for the search thread: returns the screen it
	 * started, or null when it showed a toast instead.
	 */
	private Intent search(String keywords) throws Exception {
		((EditText) search.findViewById(R.id.keywords)).setText(keywords);
		// Toasts are counted before the tap, so only a toast raised by this search counts as an
		// answer.
		int toasts = ShadowToast.shownToastCount();
		search.findViewById(R.id.search).performClick();
		// Polls for up to 20 seconds because the search runs on its own thread. idle on each round
		// lets work it posted to the main thread run.
		long deadline = System.currentTimeMillis() + 20000;
		Intent next = null;
		while (next == null && ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			idle();
			next = shadowOf(search).getNextStartedActivity();
		}
		// Fails when neither an activity nor a new toast appeared before the deadline.
		assertTrue("no answer", next != null || ShadowToast.shownToastCount() > toasts);
		return next;
	}

	private static ListActivity results(Intent intent) {
		assertNotNull("no results list", intent);
		// The results screen is built from the very intent the search started, so the list depends
		// on what that intent carries.
		assertEquals(ListActivity.class.getName(), intent.getComponent().getClassName());
		ListActivity list = Robolectric.buildActivity(ListActivity.class, intent).setup().get();
		idle();
		return list;
	}

	private static List<String> titles(ListActivity list) {
		ListView view = (ListView) list.findViewById(R.id.listview);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < view.getAdapter().getCount(); i++) {
			// Row views are made from the adapter, not taken from the ListView's children, so
			// every row counts whether or not it is laid out.
			titles.add(((TextView) view.getAdapter().getView(i, null, view).findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	private String label(int n) {
		return ((TextView) search.findViewById(id("search_filter_" + n))).getText().toString();
	}

	private int id(String name) {
		return search.getResources().getIdentifier(name, "id", search.getPackageName());
	}

	private String string(String name) {
		return search.getString(search.getResources().getIdentifier(name, "string", search.getPackageName()));
	}
}
