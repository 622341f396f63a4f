/*
 * Tests an item's notes. writeNotes opens the notes dialog from the item menu, checks the text the
 * dialog starts with, types and saves. stored reads the saved value back for the item held in the
 * static ItemActivity.item. notesView gives the notes line of the current page. The tests check
 * that saved text is trimmed, that blank text is stored empty and hides the line, that notes go to
 * the item swiped to, and that notes are still shown after freshProcess.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/**
 * Notes written from the item menu.
 */
public class NotesTest extends AppTestCase {

	/**
	 * Searches the view tree depth-first, in child order, and returns the first EditText. It
	 * returns null when there is none, so writeNotes would then fail with a NullPointerException,
	 * not an assertion.
	 */
	static EditText editText(View view) {
		if (view instanceof EditText) {
			return (EditText) view;
		}
		// The loop condition checks instanceof on every pass, so a view that is not a ViewGroup
		// skips the loop and falls through to null.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = editText(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Opens the notes dialog from the item menu, checks the text it starts with, types and saves.
	 */
	static void writeNotes(ItemActivity item, String shown, String typed) {
		shadowOf(item).clickMenuItem(R.id.ic_menu_notes);
		// The dialog is taken as the latest one shown, so the menu click must have opened it by
		// this point.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		EditText edit = editText(dialog.getWindow().getDecorView());
		assertEquals(shown, edit.getText().toString());
		edit.setText(typed);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs after the click so that work it queued has run before callers check the stored
		// notes or the page.
		idle();
	}

	static String stored(ItemActivity activity) {
		// Looks up the row by the id of the static ItemActivity.item, the item currently shown,
		// not the one the activity was opened with. notesGoToTheItemSwipedTo depends on this.
		return ((Item) em(activity).find(ItemRepository.getInstance(), ItemActivity.item.getId())).getNotes();
	}

	static View notesView(ItemActivity item) {
		return ItemTest.page(item).findViewById(R.id.item_notes);
	}

	@Test
	public void notesFromTheItemMenu() throws Exception {
		ItemActivity item = ItemTest.openItem(R.id.button_mushrooms, "Porcini").get();
		assertEquals(View.GONE, notesView(item).getVisibility());
		// The leading spaces and the trailing newline are dropped on save, leaving just the
		// sentence.
		writeNotes(item, "", "  Under the old oak by the lake \n");
		assertEquals("Under the old oak by the lake", stored(item));
		assertEquals(View.VISIBLE, notesView(item).getVisibility());
		assertEquals("Notes: Under the old oak by the lake", ItemTest.text(ItemTest.page(item), R.id.item_notes));
	}

	@Test
	public void blankNotesAreStoredEmptyAndHidden() throws Exception {
		ItemActivity item = ItemTest.openItem(R.id.button_mushrooms, "Porcini").get();
		writeNotes(item, "", "old oak");
		// The second dialog opens prefilled with "old oak". Input of only spaces and a newline
		// then clears the note.
		writeNotes(item, "old oak", " \n ");
		assertEquals("", stored(item));
		assertEquals(View.GONE, notesView(item).getVisibility());
	}

	@Test
	public void notesGoToTheItemSwipedTo() throws Exception {
		ItemActivity item = ItemTest.openItem(R.id.button_mushrooms, "Porcini").get();
		// Porcini's id is kept before the swipe so that its untouched row can still be checked at
		// the end.
		int porcini = ItemActivity.item.getId();
		ItemTest.swipe(item, 1);
		writeNotes(item, "", "pine wood");
		assertEquals("Saffron milk cap", ItemActivity.item.getTitle());
		assertEquals("pine wood", stored(item));
		assertEquals(View.VISIBLE, notesView(item).getVisibility());
		assertEquals("", ((Item) em(item).find(ItemRepository.getInstance(), porcini)).getNotes());
	}

	@Test
	public void savedNotesShowAfterARestart() throws Exception {
		writeNotes(ItemTest.openItem(R.id.button_mushrooms, "Porcini").get(), "", "old oak");
		// The note is written before freshProcess and read after it, so it has to come back from
		// storage.
		freshProcess();
		ItemActivity item = ItemTest.openItem(R.id.button_mushrooms, "Porcini").get();
		assertEquals("Notes: old oak", ItemTest.text(ItemTest.page(item), R.id.item_notes));
		assertEquals(View.VISIBLE, notesView(item).getVisibility());
	}
}
