/*
 * Checks that the help screen shows its three text parts as rendered HTML and scales them, with
 * four more labels, to the font size picked on the settings screen. Help is opened from settings
 * right after the pick, so the test follows the path a user would take.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

public class HelpTest extends AppTestCase {

	@Test
	public void helpShowsAtChosenFontSize() throws Exception {
		MainActivity main = startApp();
		shadowOf(main).clickMenuItem(R.id.ic_menu_settings);
		PreferencesActivity prefs = open(main, PreferencesActivity.class).get();
		PreferencesTest.choose(prefs, R.id.field_font_size, 3, 5);
		shadowOf(prefs).clickMenuItem(R.id.ic_menu_help);
		HelpActivity help = open(prefs, HelpActivity.class).get();
		// Expected size is the ratio at index 3, the same index handed to choose, times the small
		// text dimension in pixels. getTextSize also reports pixels, and the 0.01 tolerance
		// absorbs float rounding.
		float size = (float) (PreferencesActivity.PREF_FONT_SIZE_RATIOS[3]
				* help.getResources().getDimensionPixelSize(R.dimen.text_small_size));
		int[] parts = { R.id.help_body_part1, R.id.help_body_part2, R.id.help_body_part3 };
		int[] texts = { R.string.help_body_part1, R.string.help_body_part2, R.string.help_body_part3 };
		for (int i = 0; i < 3; i++) {
			TextView part = help.findViewById(parts[i]);
			assertEquals(View.VISIBLE, part.getVisibility());
			// The string resources hold HTML, so comparing with Html.fromHtml(...).toString()
			// proves the markup was rendered and not shown raw.
			assertEquals(Html.fromHtml(help.getString(texts[i])).toString(), part.getText().toString());
			assertEquals(size, part.getTextSize(), .01);
		}
		// These labels are checked only for size, not for text or visibility.
		for (int id : new int[] { R.id.help_body_edibility1, R.id.help_body_edibility6, R.id.help_body_mstart, R.id.help_body_mend }) {
			assertEquals(size, ((TextView) help.findViewById(id)).getTextSize(), .01);
		}
	}
}
