/*
 * Covers the memo section. The list shows three entries with their icons, and an entry screen
 * fills up to five text slots and four image slots, hiding those its entry leaves empty. Entries
 * are opened either by tapping a list row or by building ItemXMLActivity directly with an "id"
 * extra and a "type" extra of 5. An unknown id or a missing id makes the screen finish.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MemoTest extends AppTestCase {

	/**
	 * Slot ids in screen order, walked by assertEntry to see which slots are filled.
	 */
	private static final int[] TEXTS = { R.id.text_1, R.id.text_2, R.id.text_3, R.id.text_4, R.id.text_5 };
	private static final int[] IMAGES = { R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4 };

	@Test
	public void memoListOpensAnEntry() throws Exception {
		MainActivity main = startApp();
		main.findViewById(R.id.button_memo).performClick();
		ListXMLActivity memo = open(main, ListXMLActivity.class).get();
		ListView lv = memo.findViewById(R.id.listview);
		shadowOf(lv).populateItems();
		String[] titles = { "First aid", "Collecting rules", "Storage" };
		assertEquals(3, lv.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			// Rows are read by position from the children of the populated list.
			assertEquals(titles[i], ((TextView) lv.getChildAt(i).findViewById(R.id.title)).getText().toString());
			ImageView icon = lv.getChildAt(i).findViewById(R.id.img);
			assertEquals(icon(i), shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
		shadowOf(lv).performItemClick(0);
		ItemXMLActivity entry = open(memo, ItemXMLActivity.class).get();
		assertEquals("First aid after eating a suspicious mushroom", entry.getTitle().toString());
		assertEntry(entry, 3, R.drawable.memo_img_1, R.drawable.memo_img_2);
		// The stored text is HTML, so the expected value is the same paragraph passed through
		// Html.fromHtml.
		assertEquals(Html.fromHtml("<p>Keep leftovers and peelings; they help doctors identify the species.</p>").toString(),
				((TextView) entry.findViewById(R.id.text_2)).getText().toString());
	}

	@Test
	public void emptyPartsHiddenAndUnknownIdCloses() {
		Activity storage = entry(3);
		assertEquals("Keeping your harvest fresh", storage.getTitle().toString());
		// Entry 3 fills only its first text slot and no images, while entry 2 fills two text slots
		// and one image.
		assertEntry(storage, 1);
		assertEntry(entry(2), 2, R.drawable.memo_img_3);
		assertTrue(entry(99).isFinishing());
		assertTrue(Robolectric.buildActivity(ItemXMLActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ItemXMLActivity.class).putExtra("type", 5))
				.setup().get().isFinishing());
	}

	private static int icon(int i) {
		// Row i shows info_icon_(i+1), so row 0 shows info_icon_1.
		return new int[] { R.drawable.info_icon_1, R.drawable.info_icon_2, R.drawable.info_icon_3 }[i];
	}

	private static Activity entry(int id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ItemXMLActivity.class)
				.putExtra("id", id).putExtra("type", 5);
		// setup drives the activity to resumed, so a finish requested during startup shows as
		// isFinishing on the returned activity.
		return Robolectric.buildActivity(ItemXMLActivity.class, intent).setup().get();
	}

	/** The first texts and the given images show, the rest are hidden. */
	private static void assertEntry(Activity entry, int texts, int... images) {
		for (int i = 0; i < TEXTS.length; i++) {
			TextView text = entry.findViewById(TEXTS[i]);
			// With texts 3, slots 0 to 2 must be visible and non-empty while 3 and 4 are gone and
			// empty. Images follow the varargs count the same way, and only shown images have
			// their resource checked.
			assertEquals(i < texts ? View.VISIBLE : View.GONE, text.getVisibility());
			assertEquals(i < texts, text.getText().length() > 0);
		}
		for (int i = 0; i < IMAGES.length; i++) {
			ImageView img = entry.findViewById(IMAGES[i]);
			assertEquals(i < images.length ? View.VISIBLE : View.GONE, img.getVisibility());
			if (i < images.length) {
				assertEquals(images[i], shadowOf(img.getDrawable()).getCreatedFromResId());
			}
		}
	}
}
