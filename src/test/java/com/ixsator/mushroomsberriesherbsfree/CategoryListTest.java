/*
 * Each test drives the list screen from the main menu with openList and reads the result back as a
 * user sees it. Titles come from building every adapter row, icons and backgrounds from the
 * drawable resource they were made from. The toolbar menu is found by walking the window's view
 * tree. Filter choices live both in ListItems' static cache and in shared preferences, so tests
 * null the cache to read them from storage. The last test queries ItemRepository directly, with
 * the SQL ordering clause it takes.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.app.ListItems;
import com.ixsator.mushroomsberriesherbsfree.database.Entity;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * The category lists, their menu filters and the stored filter, down to the item query.
 */
public class CategoryListTest extends AppTestCase {

	/**
	 * Titles A-Z, the order a fresh list shows them in.
	 */
	private static final List<String> MUSHROOMS = asList("Birch bolete", "Chanterelle", "Death cap", "Fly agaric", "Gall bolete", "Honey fungus", "Morel", "Oyster mushroom", "Porcini", "Saffron milk cap", "Velvet shank", "Yellow stainer");
	private static final List<String> BERRIES = asList("Bilberry", "Lingonberry", "Rowan", "Woody nightshade");
	private static final List<String> HERBS = asList("Dandelion", "Hemlock", "Stinging nettle", "Wild garlic");
	// Row ids given by the migrations in file order: mushrooms 1-12, berries 13-16, herbs 17-20.
	private static final int MOREL = 6, PORCINI = 2, BIRCH_BOLETE = 3;

	/**
	 * Set by each test before openList, which taps its buttons.
	 */
	private MainActivity main;

	@Test
	public void userOpensEachCategoryFromTheMainMenu() throws Exception {
		main = startApp();
		ListActivity list = openList(R.id.button_mushrooms).get();
		assertEquals("Mushrooms", list.getTitle().toString());
		assertEquals(MUSHROOMS, titles(list));
		// Position 1 of the A-Z list is Chanterelle. Its thumbnail and its edibility background
		// are compared by resource id.
		View chanterelle = row(list, 1);
		assertEquals("Cantharellus cibarius", text(chanterelle, R.id.title_advanced));
		ImageView img = (ImageView) chanterelle.findViewById(R.id.img);
		assertEquals(R.drawable.item_1_1_thumb, resId(img.getDrawable()));
		assertEquals(R.drawable.edibility_img_1, resId(img.getBackground()));
		assertEquals(BERRIES, titles(openList(R.id.button_berries).get()));
		assertEquals(HERBS, titles(openList(R.id.button_herbs).get()));
	}

	@Test
	public void harvestIconShowsTodaysHarvestTypeOnlyWithTheCalendarSetting() throws Exception {
		main = startApp();
		EntityManager em = em(main);
		// a repeated harvest row of the same type must not list the item twice
		inSeasonNow(em, 3, MOREL, MOREL);
		ListActivity list = openList(R.id.button_mushrooms).get();
		assertEquals(MUSHROOMS, titles(list));
		// Morel, at row 6, gets the icon for type 3, while Chanterelle, with no harvest row today,
		// gets the one for none.
		assertEquals(R.drawable.mmass, resId(row(list, 6).findViewById(R.id.mstatus).getBackground()));
		assertEquals(R.drawable.mno, resId(row(list, 1).findViewById(R.id.mstatus).getBackground()));

		// Changing slot 2 of PreferencesActivity.preferencesSet to 0 before reopening makes the
		// list draw no harvest icon at all.
		PreferencesActivity.preferencesSet.set(2, 0);
		list = openList(R.id.button_mushrooms).get();
		assertNull(row(list, 6).findViewById(R.id.mstatus).getBackground());
	}

	@Test
	public void bagAndTopKeepMatchingItemsOrToastAndKeepTheList() throws Exception {
		main = startApp();
		EntityManager em = em(main);
		// Nothing is in season today, so the bag finds no match: a toast shows, the full list
		// stays, the icon stays unselected and isStrict is stored as false.
		inSeasonNow(em, 0);
		ListActivity list = openList(R.id.button_mushrooms).get();
		click(list, R.id.ic_menu_bag);
		assertEquals(main.getString(R.string.toast_notfound), ShadowToast.getTextOfLatestToast());
		assertEquals(MUSHROOMS, titles(list));
		assertEquals(R.drawable.ic_basket, icon(list, R.id.ic_menu_bag));
		assertEquals(false, ListItems.loadFilterData(list, true).get("isStrict"));

		// With Morel alone in season the bag narrows the list to it and marks its icon. A second
		// tap brings all mushrooms back.
		inSeasonNow(em, 1, MOREL);
		click(list, R.id.ic_menu_bag);
		assertEquals(asList("Morel"), titles(list));
		assertEquals(R.drawable.ic_basket_selected, icon(list, R.id.ic_menu_bag));
		click(list, R.id.ic_menu_bag);
		assertEquals(MUSHROOMS, titles(list));

		// top ids of ListItems.getTopIds(1) among the mushrooms, edible-first and then A-Z
		click(list, R.id.ic_menu_top);
		assertEquals(asList("Fly agaric", "Gall bolete", "Honey fungus", "Morel", "Birch bolete", "Oyster mushroom", "Saffron milk cap", "Velvet shank", "Porcini"), titles(list));
		assertEquals(R.drawable.ic_star_circle_selected, icon(list, R.id.ic_menu_top));
		// berries have no top list: the stored top choice keeps them all and the button is hidden
		ListActivity berries = openList(R.id.button_berries).get();
		assertEquals(BERRIES, titles(berries));
		assertFalse(menu(berries).findItem(R.id.ic_menu_top).isVisible());
	}

	@Test
	public void edibilitySelectorKeepsOneClassOrToastsAndKeepsTheChoice() throws Exception {
		main = startApp();
		ListActivity list = openList(R.id.button_mushrooms).get();
		// Selector row 1 leaves Death cap alone. The stored edibility value, 6, is read back
		// further down.
		chooseEdibility(list, 1);
		assertEquals(asList("Death cap"), titles(list));
		assertEquals(R.drawable.ic_image_filter_6, icon(list, R.id.ic_menu_edibility));

		// the choice is stored: the herbs open with the deadly one only; no herb is poisonous
		ListActivity herbs = openList(R.id.button_herbs).get();
		assertEquals(asList("Hemlock"), titles(herbs));
		// Row 2 matches no herb, so a toast shows and the list, icon and stored value all stay as
		// they were.
		chooseEdibility(herbs, 2);
		assertEquals(herbs.getString(R.string.toast_notfound), ShadowToast.getTextOfLatestToast());
		assertEquals(asList("Hemlock"), titles(herbs));
		assertEquals(R.drawable.ic_image_filter_6, icon(herbs, R.id.ic_menu_edibility));
		assertEquals(6, ListItems.loadFilterData(herbs, true).get("edibility"));
		// Row 0 clears the edibility filter, so all four herbs return with the empty-filter icon.
		chooseEdibility(herbs, 0);
		assertEquals(HERBS, titles(herbs));
		assertEquals(R.drawable.ic_image_filter_none, icon(herbs, R.id.ic_menu_edibility));
	}

	@Test
	public void sortAndViewChoicesComeBackWhenTheListOpensAgain() throws Exception {
		main = startApp();
		ActivityController<ListActivity> controller = openList(R.id.button_mushrooms);
		ListActivity list = controller.get();
		// asort turns A-Z into Z-A, and switching to the grid keeps that order.
		click(list, R.id.ic_menu_asort);
		List<String> desc = new ArrayList<String>(MUSHROOMS);
		Collections.reverse(desc);
		assertEquals(desc, titles(list));
		assertEquals(R.drawable.ic_alphabetical_desc, icon(list, R.id.ic_menu_asort));
		click(list, R.id.ic_menu_view);
		assertNotNull(list.findViewById(R.id.gridview));
		assertNull(list.findViewById(R.id.listview));
		assertEquals(desc, titles(list));
		// The screen is fully destroyed before the cache is dropped, so no live list keeps the old
		// state.
		controller.pause().stop().destroy();

		// a new process reads the choices back from the preferences
		ReflectionHelpers.setStaticField(ListItems.class, "filterData", null);
		list = openList(R.id.button_mushrooms).get();
		assertNotNull(list.findViewById(R.id.gridview));
		assertEquals(desc, titles(list));
		assertEquals(R.drawable.ic_view_grid, icon(list, R.id.ic_menu_view));
		assertEquals(R.drawable.ic_alphabetical_desc, icon(list, R.id.ic_menu_asort));
		// A second view tap goes back to the list view, still in Z-A order.
		click(list, R.id.ic_menu_view);
		assertNotNull(list.findViewById(R.id.listview));
		assertEquals(desc, titles(list));
	}

	@Test
	public void filterStoreRoundTripsThroughSharedPreferences() throws Exception {
		main = startApp();
		// Arguments in order: type, edibility, isTop, isStrict, asortAsc, isGrid and the search
		// result ids. Nulling the cache makes the next load read them from preferences.
		ListItems.saveFilterData(main, 2, 5, true, true, false, true, new ArrayList<Integer>(asList(3, 7)));
		ReflectionHelpers.setStaticField(ListItems.class, "filterData", null);
		assertFilter(ListItems.loadFilterData(main), 2, 5, true, true, false, true, asList(3, 7));

		// another writer changes the store: only a reload reads it
		main.getSharedPreferences("com.ixsator.mushroomsberriesherbsfree.sprefs.list_items", 0).edit().putInt("edibility", 4).commit();
		// Without the flag, loadFilterData returns the cached 5. With true it rereads the store
		// and sees 4.
		assertEquals(5, ListItems.loadFilterData(main).get("edibility"));
		assertEquals(4, ListItems.loadFilterData(main, true).get("edibility"));

		ListItems.saveFilterData(main, 1, 0, false, false, true, false, null);
		// A null result list reads back as an empty list.
		assertFilter(ListItems.loadFilterData(main, true), 1, 0, false, false, true, false, new ArrayList<Integer>());
		ListItems.saveFilterData(main, 3, 2, true, true, false, true, null);
		// After setItems with null, type, edibility and flags read back as 0, 0, false, false,
		// true, false, whatever was saved before.
		ListItems.setItems(null, main);
		assertFilter(ListItems.loadFilterData(main, true), 0, 0, false, false, true, false, new ArrayList<Integer>());
	}

	@Test
	public void findWithHarvestTypeFiltersJoinsTodayAndSorts() throws Exception {
		main = startApp();
		EntityManager em = em(main);
		ItemRepository repo = ItemRepository.getInstance();
		// Arguments: category type (0 for all), edibility (0 for any), id list (null for all),
		// strict, and an ORDER BY clause on alias i.
		assertEquals(BERRIES, titles(repo.findWithHarvestType(em, 2, 0, null, false, "i.title ASC")));
		assertEquals(asList("Fly agaric", "Woody nightshade", "Yellow stainer"), titles(repo.findWithHarvestType(em, 0, 5, null, false, "i.title ASC")));
		// An id list keeps only those rows, and the ordering still applies, here Z-A.
		assertEquals(asList("Stinging nettle", "Death cap", "Birch bolete"), titles(repo.findWithHarvestType(em, 0, 0, asList(10, 17, 3), false, "i.title DESC")));
		// Type and edibility combine with the id list. Of ids 3, 4, 9 and 14, where 14 is a berry,
		// two mushrooms remain.
		assertEquals(asList("Birch bolete", "Saffron milk cap"), titles(repo.findWithHarvestType(em, 1, 2, asList(3, 4, 9, 14), false, "i.title ASC")));

		// only today's month and decade join: other decade, other month and today
		inSeasonNow(em, 2, MOREL);
		// decade % 3 + 1 always names another decade: 1 gives 2, 2 gives 3, 3 gives 1.
		em.persist(harvestNow(PORCINI, 3).setDecade(harvestNow(0, 0).getDecade() % 3 + 1));
		// (month + 1) % 12 is next month, with December (11) wrapping to January (0).
		em.persist(harvestNow(BIRCH_BOLETE, 3).setMonth((new Date().getMonth() + 1) % 12));
		// Strict keeps only items with a harvest row for today, each carrying that row's type.
		List<Entity> strict = repo.findWithHarvestType(em, 0, 0, null, true, "i.title ASC");
		assertEquals(asList("Morel"), titles(strict));
		assertEquals(2, ((Item) strict.get(0)).getHarvestType());
		// Non-strict keeps every mushroom, and those without a row today report harvest type 0.
		List<Entity> all = repo.findWithHarvestType(em, 1, 0, null, false, "i.title ASC");
		assertEquals(MUSHROOMS, titles(all));
		for (Entity e : all) {
			assertEquals(e.getId() == MOREL ? 2 : 0, ((Item) e).getHarvestType());
		}
	}

	private ActivityController<ListActivity> openList(int button) {
		// Taps the menu button, opens the ListActivity it started and drains the looper so queued
		// work has run before rows are read.
		main.findViewById(button).performClick();
		ActivityController<ListActivity> controller = open(main, ListActivity.class);
		idle();
		return controller;
	}

	private static void assertFilter(java.util.Map<String, Object> data, int type, int edibility, boolean isTop, boolean isStrict, boolean asortAsc, boolean isGrid, List<Integer> searchResults) {
		assertEquals(asList(type, edibility, isTop, isStrict, asortAsc, isGrid, searchResults), asList(data.get("type"), data.get("edibility"), data.get("isTop"), data.get("isStrict"), data.get("asortAsc"), data.get("isGrid"), data.get("searchResults")));
	}

	private static void chooseEdibility(ListActivity list, int row) {
		click(list, R.id.ic_menu_edibility);
		// The dialog is fetched and the looper drained so its list view has its rows before the
		// click.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		idle();
		shadowOf(dialog.getListView()).performItemClick(row);
		idle();
	}

	/** Taps the action bar item as a user does. */
	private static void click(ListActivity list, int id) {
		// performIdentifierAction runs the item's handler as a tap does. The looper is then
		// drained so any follow-up work has run.
		menu(list).performIdentifierAction(id, 0);
		idle();
	}

	private static int icon(ListActivity list, int id) {
		return resId(menu(list).findItem(id).getIcon());
	}

	private static Menu menu(ListActivity list) {
		// The toolbar holding the action items is found by a depth-first walk of the decor view.
		// The first Toolbar met is used.
		return find((ViewGroup) list.getWindow().getDecorView()).getMenu();
	}

	private static Toolbar find(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			Toolbar toolbar = child instanceof Toolbar ? (Toolbar) child : child instanceof ViewGroup ? find((ViewGroup) child) : null;
			if (toolbar != null) {
				return toolbar;
			}
		}
		return null;
	}

	private static int resId(Drawable drawable) {
		// Robolectric records the resource id each drawable was made from, so icons and
		// backgrounds compare as ids.
		return shadowOf(drawable).getCreatedFromResId();
	}

	private static AdapterView<?> adapterView(ListActivity list) {
		View grid = list.findViewById(R.id.gridview);
		// The screen holds either a grid or a list view, so the grid is tried first.
		return (AdapterView<?>) (grid != null ? grid : list.findViewById(R.id.listview));
	}

	private static View row(ListActivity list, int position) {
		AdapterView<?> view = adapterView(list);
		// The row is built fresh from the adapter with no recycled view, so off-screen positions
		// work too.
		return view.getAdapter().getView(position, null, view);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static List<String> titles(ListActivity list) {
		List<String> titles = new ArrayList<String>();
		// Every adapter position is built, not only the rows on screen.
		for (int i = 0; i < adapterView(list).getAdapter().getCount(); i++) {
			titles.add(text(row(list, i), R.id.title));
		}
		return titles;
	}

	private static List<String> titles(List<Entity> items) {
		List<String> titles = new ArrayList<String>();
		for (Entity e : items) {
			// Repository results are Entity objects, and each is cast to Item for its title.
			titles.add(((Item) e).getTitle());
		}
		return titles;
	}
}
