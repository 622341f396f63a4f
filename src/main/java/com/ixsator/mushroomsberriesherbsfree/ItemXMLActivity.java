/*
 * Shows one entry from a bundled XML file. onCreate reads the intent's "id" and "type", picks a
 * raw XML resource by type, parses it and searches its item elements for the first whose id
 * matches. The matching item fills the title, five HTML text blocks and four drawable images, and
 * any slot left empty is hidden; if nothing matches, the activity finishes. apply rescales the
 * five text views from the stored font-size preference, so those view fields must be assigned
 * first, as onCreate does before calling PreferencesActivity.applySettings.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;
import com.ixsator.mushroomsberriesherbsfree.app.XMLfunctions;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ItemXMLActivity extends AbstractActivity {
	
	/**
	 * Both stay 0 when the intent lacks the extra, as getIntExtra returns the given default.
	 */
	private int type = 0;
	private int id = 0;

	private TextView itemText1;
	private ImageView itemImg1;
	private TextView itemText2;
	private ImageView itemImg2;
	private TextView itemText3;
	private ImageView itemImg3;
	private TextView itemText4;
	private ImageView itemImg4;
	private TextView itemText5;
	
	@Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_xml);
        
        Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);        
        
        Intent intent = getIntent();
        id = intent.getIntExtra("id", 0);
        type = intent.getIntExtra("type", 0);
        
        // Only type 5 selects a raw file, memo; for any other type resource stays 0.
        int resource = 0;
        if (type > 0) {
        	switch (type) {
        		case 5: resource = R.raw.memo; break;
    		}
        	
    		// The support action bar can be absent, so the colour is set only when it exists.
    		if (getSupportActionBar() != null) {
	    		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(Common.getActionBarBackgroundColor(this, type))));
    		}
    	}
        
        String xml = Common.readRawTextFile(this, resource);
		
	    Document doc = XMLfunctions.XMLfromString(xml);
	    
	    NodeList nodes = doc.getElementsByTagName("item");
	    
	    boolean found = false;
	    
	    // Views are looked up before applySettings below, so preference handling can reach the
	    // text fields.
	    itemText1 = (TextView) findViewById(R.id.text_1);
	    itemText2 = (TextView) findViewById(R.id.text_2);
	    itemText3 = (TextView) findViewById(R.id.text_3);
	    itemText4 = (TextView) findViewById(R.id.text_4);
	    itemText5 = (TextView) findViewById(R.id.text_5);
	    
	    itemImg1 = (ImageView) findViewById(R.id.img_1);
	    itemImg2 = (ImageView) findViewById(R.id.img_2);
	    itemImg3 = (ImageView) findViewById(R.id.img_3);
	    itemImg4 = (ImageView) findViewById(R.id.img_4);
	    
	    PreferencesActivity.applySettings(this);
	    
	    for (int i = 0; i < nodes.getLength(); i++) {
	    	
	        Element e = (Element) nodes.item(i);
	        String itemIdString = XMLfunctions.getValue(e, "id");
	        // parseInt throws NumberFormatException if an item's id text is not a plain integer,
	        // which aborts onCreate.
	        int itemId = Integer.parseInt(itemIdString);
	        if (itemId == id) {
	        	setTitle(XMLfunctions.getValue(e, "title_advanced"));
	        	
	        	// Blankness is tested on the rendered text, so markup with no visible content,
	        	// such as "<p> </p>", still hides the view.
	        	Spanned html = Html.fromHtml(XMLfunctions.getValue(e, "text_1"));
	        	if (html.toString().trim().length() == 0) {
	        	    itemText1.setVisibility(View.GONE);
	        	} else {
	        		itemText1.setText(html);
	        	}
	        	
	        	// An empty image name hides the view; otherwise the name is resolved at runtime
	        	// against the drawable resources of this package.
	        	if (XMLfunctions.getValue(e, "img_1").length() == 0) {
	        	    itemImg1.setVisibility(View.GONE);        
	        	} else {
	        		itemImg1.setImageResource(getResources().getIdentifier("drawable/" + XMLfunctions.getValue(e, "img_1"), "drawable", getPackageName()));
	        	}
	        	
	        	html = Html.fromHtml(XMLfunctions.getValue(e, "text_2"));
	        	if (html.toString().trim().length() == 0) {
	        	    itemText2.setVisibility(View.GONE);
	        	} else {
	        		itemText2.setText(html);
	        	}
	        	
	        	if (XMLfunctions.getValue(e, "img_2").length() == 0) {
	        	    itemImg2.setVisibility(View.GONE);        
	        	} else {
	        		itemImg2.setImageResource(getResources().getIdentifier("drawable/" + XMLfunctions.getValue(e, "img_2"), "drawable", getPackageName()));
	        	}
	        	
	        	html = Html.fromHtml(XMLfunctions.getValue(e, "text_3"));
	        	if (html.toString().trim().length() == 0) {
	        	    itemText3.setVisibility(View.GONE);
	        	} else {
	        		itemText3.setText(html);
	        	}
	        	
	        	if (XMLfunctions.getValue(e, "img_3").length() == 0) {
	        	    itemImg3.setVisibility(View.GONE);        
	        	} else {
	        		itemImg3.setImageResource(getResources().getIdentifier("drawable/" + XMLfunctions.getValue(e, "img_3"), "drawable", getPackageName()));
	        	}
	        	
	        	html = Html.fromHtml(XMLfunctions.getValue(e, "text_4"));
	        	if (html.toString().trim().length() == 0) {
	        	    itemText4.setVisibility(View.GONE);
	        	} else {
	        		itemText4.setText(html);
	        	}
	        	
	        	if (XMLfunctions.getValue(e, "img_4").length() == 0) {
	        	    itemImg4.setVisibility(View.GONE);        
	        	} else {
	        		itemImg4.setImageResource(getResources().getIdentifier("drawable/" + XMLfunctions.getValue(e, "img_4"), "drawable", getPackageName()));
	        	}
	        	
	        	// The fifth text block has no image paired with it.
	        	html = Html.fromHtml(XMLfunctions.getValue(e, "text_5"));
	        	if (html.toString().trim().length() == 0) {
	        	    itemText5.setVisibility(View.GONE);
	        	} else {
	        		itemText5.setText(html);
	        	}
	        	
	        	found = true;
	        	// Stops at the first matching id, so later items with the same id are ignored.
	        	break;
	        }
	    }
	    
	    // An id with no matching item closes the screen at once instead of showing empty views.
	    if (!found) {
	    	finish();
	    }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true makes the inflated menu visible.
		getMenuInflater().inflate(R.menu.options_inner, menu);
		return true;
	}
    
    @Override
    public void apply(View v){
    	// The ratio is looked up at the index held in the first preference entry, with 2.0 as the
    	// third argument; the base size is read in pixels.
    	double sizeRatio = Common.getArrayValue(PreferencesActivity.PREF_FONT_SIZE_RATIOS, PreferencesActivity.preferencesSet.get(0).intValue(), 2.0);
    	double smallSize = getResources().getDimensionPixelSize(R.dimen.text_small_size);
        // Pixel units are used because smallSize is already in pixels; for example, a ratio of 1.5
        // with a 20 px base gives 30 px text.
        itemText1.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(sizeRatio * smallSize));
        itemText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(sizeRatio * smallSize));
        itemText3.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(sizeRatio * smallSize));
        itemText4.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(sizeRatio * smallSize));
        itemText5.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(sizeRatio * smallSize));
    }
}
