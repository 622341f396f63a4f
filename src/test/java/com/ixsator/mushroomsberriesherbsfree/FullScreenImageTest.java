/*
 * Opens an item page through ItemTest and taps its image to start FullScreenImageActivity. It then
 * checks the intent extras, the pager's page count and position, the position handed back to the
 * item page, and pinch zoom on the shown image. Zoom is read as the x scale of the image matrix.
 * Touches are synthetic MotionEvents built by event and combined into a two-finger gesture by
 * pinch. Tests marked with the large qualifier get a tablet-sized screen; without it a tap on the
 * image starts nothing.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * Full-screen images, opened on a tablet by a tap on the item's image.
 */
public class FullScreenImageTest extends AppTestCase {

	static ImageView shownImage(FullScreenImageActivity activity) {
		ViewPager pager = (ViewPager) activity.findViewById(R.id.itemImgPager);
		// Each page is tagged "itemImgPager" followed by its position, which finds the current
		// page among those the pager has built.
		return (ImageView) pager.findViewWithTag("itemImgPager" + pager.getCurrentItem()).findViewById(R.id.imgDisplay);
	}

	static float scale(ImageView view) {
		float[] values = new float[9];
		view.getImageMatrix().getValues(values);
		// The fitted image may already be scaled before any zoom, so tests compare against the
		// value read before the gesture.
		return values[Matrix.MSCALE_X];
	}

	static MotionEvent event(long down, int action, int pointers, float x0, float x1) {
		// Builds an event with one or two finger pointers at y 300: pointer 0 at x0, pointer 1 at
		// x1. All events of one gesture share the start time down.
		PointerProperties[] properties = new PointerProperties[pointers];
		PointerCoords[] coords = new PointerCoords[pointers];
		for (int i = 0; i < pointers; i++) {
			properties[i] = new PointerProperties();
			properties[i].id = i;
			properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new PointerCoords();
			coords[i].x = i == 0 ? x0 : x1;
			coords[i].y = 300;
			coords[i].pressure = 1;
			coords[i].size = 1;
		}
		// Meta and button state 0, precision 1 on both axes, and device, edge flags, source and
		// flags all 0.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, pointers, properties, coords,
				0, 0, 1, 1, 0, 0, 0, 0);
	}

	/**
	 * Two fingers put down from..to px apart around x 240, then moved apart in steps.
	 */
	static void pinch(View view, float from, float to) {
		// With from 100 and to 400, the fingers start at 190 and 290. The span grows 160, 220,
		// 280, 340, 400 over five moves, ending at 40 and 440.
		long down = SystemClock.uptimeMillis();
		float c = 240;
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, c - from / 2, 0));
		// Pointer index 1 is packed into the action by shifting it by ACTION_POINTER_INDEX_SHIFT,
		// so the detector sees the second finger land.
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, c - from / 2, c + from / 2));
		for (int step = 1; step <= 5; step++) {
			// Each move waits 20 ms so its event time is later than the one before.
			SystemClock.sleep(20);
			float span = from + (to - from) * step / 5;
			view.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 2, c - span / 2, c + span / 2));
		}
		// The second finger lifts first, then the first one, which ends the scale gesture.
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				2, c - to / 2, c + to / 2));
		view.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1, c - to / 2, 0));
	}

	@Test
	@Config(qualifiers = "large")
	public void fullScreenImagesFromTheItemImage() throws Exception {
		ItemActivity item = ItemTest.openItem(R.id.button_mushrooms, "Porcini").get();
		View page = ItemTest.page(item);
		// Going to the next image first makes the tap open the full screen at position 1, not 0.
		page.findViewById(R.id.button_next_img).performClick();
		page.findViewById(R.id.item_img).performClick();
		Intent intent = shadowOf(item).peekNextStartedActivity();
		// Porcini's id is 2, the mushroom category is 1, and pos is the image shown.
		assertEquals(2, intent.getIntExtra("id", 0));
		assertEquals(1, intent.getIntExtra("category", 0));
		assertEquals(1, intent.getIntExtra("pos", 0));

		FullScreenImageActivity full = open(item, FullScreenImageActivity.class).get();
		idle();
		ViewPager pager = (ViewPager) full.findViewById(R.id.itemImgPager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		assertTrue(ItemTest.shows(shownImage(full), R.drawable.item_1_2_1));
		// Swiping the pager is expected to update the static ItemActivity.itemImagePos.
		pager.setCurrentItem(2);
		assertEquals(2, ItemActivity.itemImagePos);

		ImageView image = shownImage(full);
		assertTrue(ItemTest.shows(image, R.drawable.item_1_2_2));
		float before = scale(image);
		// A 100 to 400 px pinch is a fourfold change in span. The checks accept any zoom above 1
		// and above 1.5 times the start.
		pinch(image, 100, 400);
		assertTrue(scale(image) > 1);
		assertTrue(scale(image) > before * 1.5);
	}

	/**
	 * Bilberry's database id (after the mushrooms) is not its file item id 1, which names its
	 * pictures item_2_1 and item_2_1_1; back on the item page the image swiped to is shown.
	 */
	@Test
	@Config(qualifiers = "large")
	public void fullScreenNamesTheFileItemAndHandsBackThePosition() throws Exception {
		ActivityController<ItemActivity> controller = ItemTest.openItem(R.id.button_berries, "Bilberry");
		View page = ItemTest.page(controller.get());
		page.findViewById(R.id.button_next_img).performClick();
		page.findViewById(R.id.item_img).performClick();
		// The item page is paused and stopped as a real switch to another screen would do, then
		// restarted below, so its return path must show the image picked in full screen.
		controller.pause().stop();
		ActivityController<FullScreenImageActivity> full = open(controller.get(), FullScreenImageActivity.class);
		ViewPager pager = (ViewPager) full.get().findViewById(R.id.itemImgPager);
		// Bilberry has two images. After the next tap it opens at 1, and swiping to 0 brings the
		// item page back to the first picture with the previous button hidden.
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(1, pager.getCurrentItem());
		pager.setCurrentItem(0);
		full.pause().stop().destroy();
		controller.restart().start().resume();
		idle();

		page = ItemTest.page(controller.get());
		assertTrue(ItemTest.shows(page, R.drawable.item_2_1));
		assertEquals(View.GONE, page.findViewById(R.id.button_prev_img).getVisibility());
		assertEquals(View.VISIBLE, page.findViewById(R.id.button_next_img).getVisibility());
	}

	@Test
	public void noFullScreenOnAPhoneOrWithoutAnItem() throws Exception {
		ItemActivity item = ItemTest.openItem(R.id.button_mushrooms, "Porcini").get();
		ItemTest.page(item).findViewById(R.id.item_img).performClick();
		// Without the large qualifier the screen is phone-sized, so the tap starts nothing.
		assertNull(shadowOf(item).getNextStartedActivity());
		// Started with an id but no category or position, the full-screen activity is already
		// finishing after setup.
		assertTrue(Robolectric.buildActivity(FullScreenImageActivity.class,
				new Intent(item, FullScreenImageActivity.class).putExtra("id", 2)).setup().get().isFinishing());
	}

	@Test
	@Config(qualifiers = "large")
	public void onlyTwoFingersZoom() throws Exception {
		ItemActivity item = ItemTest.openItem(R.id.button_mushrooms, "Porcini").get();
		ItemTest.page(item).findViewById(R.id.item_img).performClick();
		FullScreenImageActivity full = open(item, FullScreenImageActivity.class).get();
		idle();
		ImageView image = shownImage(full);
		float before = scale(image);
		long down = SystemClock.uptimeMillis();
		// One finger moving 300 px is no scale gesture, so the matrix keeps its scale.
		image.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 1, 100, 0));
		image.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, 1, 400, 0));
		image.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 1, 400, 0));
		assertEquals(before, scale(image), 0.001);
		// Pinching in from 400 to 100 px shrinks the image below 0.7 of its start.
		pinch(image, 400, 100);
		assertTrue(scale(image) < before * 0.7);
	}
}
