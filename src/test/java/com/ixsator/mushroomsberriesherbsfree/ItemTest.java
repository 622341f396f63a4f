/*
 * Reaches item pages the way a user does, through a main menu button, a category list row and then
 * the item screen. It checks the texts, the edibility icon, stepping through images, swiping
 * between list neighbours and rotation. openItem hands back the controller so tests can recreate
 * the activity. Several checks depend on static fields of ItemActivity, the current image position
 * and the current item, which tests set or clear directly and which are read again on recreate.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ActionMenuView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Map;

/**
 * Item pages opened from a category list.
 */
public class ItemTest extends AppTestCase {

	/**
	 * From the main menu: the category button, then a tap on the list row with the title.
	 */
	static ActivityController<ItemActivity> openItem(int categoryButton, String title) throws Exception {
		MainActivity main = startApp();
		main.findViewById(categoryButton).performClick();
		ListActivity list = open(main, ListActivity.class).get();
		ListView listView = (ListView) list.findViewById(R.id.listview);
		// populateItems makes the shadow list build its rows so getItemAtPosition and
		// performItemClick can reach them.
		shadowOf(listView).populateItems();
		for (int i = 0; i < listView.getCount(); i++) {
			// Rows are maps keyed by "title". The first exact match is opened, so a duplicate
			// title would open its first row.
			if (title.equals(((Map<?, ?>) listView.getItemAtPosition(i)).get("title"))) {
				shadowOf(listView).performItemClick(i);
				ActivityController<ItemActivity> item = open(list, ItemActivity.class);
				// idle runs queued main-looper work so the pagers have built their pages before
				// the caller reads them.
				idle();
				return item;
			}
		}
		// Reached only when the category has no row with that exact title.
		throw new AssertionError("no row " + title);
	}

	static View page(ItemActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.itemDescPager);
		// Pages are tagged with their position, so page 2 is found by the tag "itemDescPager2".
		// This returns the page shown now, not a neighbour the pager keeps alive.
		return pager.findViewWithTag("itemDescPager" + pager.getCurrentItem());
	}

	static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	static boolean shows(ImageView view, int drawableId) {
		// Compares pixels with Bitmap.sameAs against the resource decoded now. A drawable that is
		// not a BitmapDrawable makes the cast throw ClassCastException.
		return ((BitmapDrawable) view.getDrawable()).getBitmap()
				.sameAs(BitmapFactory.decodeResource(view.getResources(), drawableId));
	}

	static boolean shows(View page, int drawableId) {
		return shows((ImageView) page.findViewById(R.id.item_img), drawableId);
	}

	/**
	 * Buttons the action bar shows for the options menu.
	 */
	static int menuButtons(View view) {
		// The children of an ActionMenuView are its buttons, so counting stops there without
		// descending further.
		if (view instanceof ActionMenuView) {
			return ((ActionMenuView) view).getChildCount();
		}
		int count = 0;
		// A view that is not a group fails the instanceof test and adds 0. Groups sum their
		// subtrees, so a decor view holding one ActionMenuView with two buttons counts 2.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			count += menuButtons(((ViewGroup) view).getChildAt(i));
		}
		return count;
	}

	static void swipe(ItemActivity activity, int by) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.itemDescPager);
		// Moves the pager by the given number of pages, negative for backwards, as a swipe would.
		pager.setCurrentItem(pager.getCurrentItem() + by);
	}

	@Test
	public void itemPageFromTheList() throws Exception {
		ItemActivity item = openItem(R.id.button_mushrooms, "Porcini").get();
		View page = page(item);
		// The activity title follows the item on screen and is checked again after the swipe
		// below.
		assertEquals("Porcini", item.getTitle().toString());
		assertTrue(menuButtons(item.getWindow().getDecorView()) > 0);
		assertEquals("Boletus edulis", text(page, R.id.item_title_advanced));
		assertEquals("Cep, penny bun, king bolete", text(page, R.id.item_additional));
		assertEquals("A large, firm bolete with a brown cap and a thick stem.", text(page, R.id.item_prologue));
		assertTrue(text(page, R.id.item_text).startsWith("The cap is brown and cushion-shaped"));
		assertFalse(text(page, R.id.item_text).contains("<p>"));
		// The edibility icon is checked by the resource it was created from, while photos are
		// compared by pixels.
		assertEquals(R.drawable.edibility1, shadowOf(((ImageView) page.findViewById(R.id.edibility_icon))
				.getDrawable()).getCreatedFromResId());
		assertTrue(shows(page, R.drawable.item_1_2));

		View next = page.findViewById(R.id.button_next_img);
		View prev = page.findViewById(R.id.button_prev_img);
		// Porcini has three images, item_1_2, then item_1_2_1 and item_1_2_2. Prev is hidden on
		// the first image and next on the last, and two backward clicks from the last return to
		// the first.
		assertEquals(View.GONE, prev.getVisibility());
		next.performClick();
		assertTrue(shows(page, R.drawable.item_1_2_1));
		assertEquals(View.VISIBLE, prev.getVisibility());
		next.performClick();
		assertTrue(shows(page, R.drawable.item_1_2_2));
		assertEquals(View.GONE, next.getVisibility());
		prev.performClick();
		prev.performClick();
		assertTrue(shows(page, R.drawable.item_1_2));
		assertEquals(View.GONE, prev.getVisibility());
		assertEquals(View.VISIBLE, next.getVisibility());

		// One page forward opens the next list row, Saffron milk cap.
		swipe(item, 1);
		assertEquals("Saffron milk cap", item.getTitle().toString());
		assertEquals("Lactarius deliciosus", text(page(item), R.id.item_title_advanced));
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapePhoneShowsOnlyTheImages() throws Exception {
		ItemActivity item = openItem(R.id.button_mushrooms, "Porcini").get();
		// The landscape layout has no description pager at all. Its action bar is hidden, so no
		// menu buttons are laid out.
		assertNull(item.findViewById(R.id.itemDescPager));
		assertFalse(item.getSupportActionBar().isShowing());
		assertEquals(0, menuButtons(item.getWindow().getDecorView()));
		// A count of 3 matches the three Porcini images stepped through in portrait.
		assertEquals(3, ((ViewPager) item.findViewById(R.id.itemImgPager)).getAdapter().getCount());
	}

	@Test
	public void imagePositionSurvivesRotation() throws Exception {
		ActivityController<ItemActivity> controller = openItem(R.id.button_mushrooms, "Porcini");
		// One next click leaves the image position at 1 before rotating.
		page(controller.get()).findViewById(R.id.button_next_img).performClick();
		// "+land" changes only the orientation qualifier. recreate then rebuilds the activity in
		// the new layout, and idle lets its pagers settle.
		RuntimeEnvironment.setQualifiers("+land");
		controller.recreate();
		idle();
		ViewPager images = (ViewPager) controller.get().findViewById(R.id.itemImgPager);
		assertEquals(1, images.getCurrentItem());
		// Moving to the last image in landscape must carry back, so portrait then shows item_1_2_2
		// with prev visible and next hidden.
		images.setCurrentItem(2);
		RuntimeEnvironment.setQualifiers("+port");
		controller.recreate();
		idle();
		View page = page(controller.get());
		assertEquals("Porcini", controller.get().getTitle().toString());
		assertTrue(shows(page, R.drawable.item_1_2_2));
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_prev_img).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.button_next_img).getVisibility());
	}

	/** A position another item left beyond this item's images shows its first image, with no way back. */
	@Test
	public void positionLeftBeyondTheImagesShowsTheFirstOne() throws Exception {
		ActivityController<ItemActivity> controller = openItem(R.id.button_berries, "Bilberry");
		// The static image position is written directly, as if another item had left it, and
		// recreate reads it again.
		ItemActivity.itemImagePos = 3;
		controller.recreate();
		idle();
		View page = page(controller.get());
		// Index 3 lies beyond Bilberry's images, so its first image, item_2_1, shows, and prev
		// stays hidden as on any first image.
		assertTrue(shows(page, R.drawable.item_2_1));
		assertEquals(View.GONE, page.findViewById(R.id.button_prev_img).getVisibility());
	}

	@Test
	public void swipingBackRestoresTheItemsImage() throws Exception {
		ItemActivity item = openItem(R.id.button_mushrooms, "Porcini").get();
		View porcini = page(item);
		// Porcini is moved to its second image, and its page view is kept for use after the swipe
		// back.
		porcini.findViewById(R.id.button_next_img).performClick();
		swipe(item, -1);
		assertEquals("Oyster mushroom", item.getTitle().toString());
		// Oyster mushroom, the row before Porcini, hides both image buttons even though Porcini
		// was left at its second image.
		assertEquals(View.GONE, page(item).findViewById(R.id.button_prev_img).getVisibility());
		assertEquals(View.GONE, page(item).findViewById(R.id.button_next_img).getVisibility());
		swipe(item, 1);
		// Porcini's position 1 must have come back: one more next click reaches index 2, the last
		// image, and hides next.
		porcini.findViewById(R.id.button_next_img).performClick();
		assertTrue(shows(porcini, R.drawable.item_1_2_2));
		assertEquals(View.GONE, porcini.findViewById(R.id.button_next_img).getVisibility());
	}

	@Test
	public void theFirstSwipeFromTheFirstRowCounts() throws Exception {
		ItemActivity item = openItem(R.id.button_mushrooms, "Birch bolete").get();
		// One swipe from the first row must update both the activity title and the static
		// ItemActivity.item to the second row, Chanterelle.
		swipe(item, 1);
		assertEquals("Chanterelle", item.getTitle().toString());
		assertEquals("Chanterelle", ItemActivity.item.getTitle());
	}

	/**
	 * The navigator opens a pin's linked item by its database id; without id or position the
	 * screen closes.
	 */
	@Test
	public void openedByIdShowsOnlyThatItem() throws Exception {
		MainActivity main = startApp();
		// The activity is built directly with an "id" extra of 2, as the navigator does for a
		// pin's item. The pager then holds only that item, Porcini.
		ItemActivity item = Robolectric.buildActivity(ItemActivity.class,
				new Intent(main, ItemActivity.class).putExtra("id", 2)).setup().get();
		idle();
		assertEquals("Porcini", item.getTitle().toString());
		assertEquals(1, ((ViewPager) item.findViewById(R.id.itemDescPager)).getAdapter().getCount());
		assertTrue(shows(page(item), R.drawable.item_1_2));

		// Clears the statics the first activity set, so the second intent, with no extras, leaves
		// nothing to show and the activity finishes during setup.
		ItemActivity.clearStaticInitials();
		assertTrue(Robolectric.buildActivity(ItemActivity.class, new Intent(main, ItemActivity.class))
				.setup().get().isFinishing());
	}
}
