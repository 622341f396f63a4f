/*
 * Help screen that fills three text views from HTML string resources and resizes its help text
 * views from the font-size preference when apply is called.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;

public class HelpActivity extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The title is set before super.onCreate, which runs the shared setup in the base class.
		setTitle(R.string.help_title);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);
		PreferencesActivity.applySettings(this);

        // Called with no arguments, format only rewrites format escapes such as %% in the
        // resource. The result is parsed as HTML, so markup in the string shows as styled text.
        String htmlAsString = String.format(getString(R.string.help_body_part1));
        Spanned htmlAsSpanned = Html.fromHtml(htmlAsString);
        TextView textView = (TextView)findViewById(R.id.help_body_part1);
        textView.setText(htmlAsSpanned);
        
        htmlAsString = String.format(getString(R.string.help_body_part2));
        htmlAsSpanned = Html.fromHtml(htmlAsString);
        textView = (TextView)findViewById(R.id.help_body_part2);
        textView.setText(htmlAsSpanned);
        
        htmlAsString = String.format(getString(R.string.help_body_part3));
        htmlAsSpanned = Html.fromHtml(htmlAsString);
        textView = (TextView)findViewById(R.id.help_body_part3);
        textView.setText(htmlAsSpanned);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu shared by the simpler screens; returning true lets it be shown.
		getMenuInflater().inflate(R.menu.options_simple, menu);
		
		return true;
	}
	
	@Override
	public void apply(View view) {
		// The ratio is read from PREF_FONT_SIZE_RATIOS at the index stored in preference 0, with
		// 2.0 passed as the fallback. Each help text view gets ratio times the small text size.
		// For example, a ratio of 1.2 and a 30 px dimension give 36 px.
		double fontSizeRatio = Common.getArrayValue(PreferencesActivity.PREF_FONT_SIZE_RATIOS, 
				PreferencesActivity.preferencesSet.get(0), 2.0);
		double textSmallSize = getResources().getDimensionPixelSize(R.dimen.text_small_size);
		
		TextView textView = (TextView)findViewById(R.id.help_body_part1);
		// Set in pixel units because getDimensionPixelSize has already converted the dimension to
		// pixels, so the size is not scaled a second time.
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		
		// The edibility rows and the season rows below take the same size as the body parts.
		textView = (TextView)findViewById(R.id.help_body_edibility6);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		textView = (TextView)findViewById(R.id.help_body_edibility5);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		textView = (TextView)findViewById(R.id.help_body_edibility4);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		textView = (TextView)findViewById(R.id.help_body_edibility3);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		textView = (TextView)findViewById(R.id.help_body_edibility2);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		textView = (TextView)findViewById(R.id.help_body_edibility1);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		
		textView = (TextView)findViewById(R.id.help_body_part2);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		
		textView = (TextView)findViewById(R.id.help_body_mstart);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		textView = (TextView)findViewById(R.id.help_body_mpoor);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		textView = (TextView)findViewById(R.id.help_body_mmass);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		textView = (TextView)findViewById(R.id.help_body_mend);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		
		textView = (TextView)findViewById(R.id.help_body_part3);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
	}
}
