/*
 * Shows an item's images full screen in a swipeable pager. It reads id, category and start
 * position from the intent, collects the item's drawable ids by name, and opens the pager at that
 * position. Each page change is written to the static pos and to ItemActivity's two static image
 * indexes, so the item screen later reopens on the same image.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.ixsator.mushroomsberriesherbsfree.app.FullScreenImageAdapter;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;

import java.util.ArrayList;
import java.util.List;

public class FullScreenImageActivity extends AbstractActivity {

	private FullScreenImageAdapter itemImgAdapter;
	private ViewPager itemImgPager;
	private List<Integer> images;
	
	private int id;
	private int category;
	/**
	 * Static, so the last viewed page is shared across instances of this screen.
	 */
	private static int pos = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.full_screen_image);
		
		Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);
		PreferencesActivity.applySettings(this);
		Intent intent = getIntent();
		
		id = intent.getIntExtra("id", 0);
		category = intent.getIntExtra("category", 0);
		pos = intent.getIntExtra("pos", 0);
		
		// finish does not end onCreate, so the pager below is still built when id or category is
		// not positive.
		if (!(id > 0 && category > 0)) {
			finish(); 
		}
		
		images = getImages();
		itemImgPager = (ViewPager) findViewById(R.id.itemImgPager);
		if (this.getSupportActionBar() != null) {
			getSupportActionBar().hide();
		}
		itemImgAdapter = new FullScreenImageAdapter(this, images);
		itemImgPager.setAdapter(itemImgAdapter);
		itemImgPager.setCurrentItem(pos);
		
		itemImgPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				ItemActivity.itemImagePos = ItemActivity.itemImagePosPrevious = pos = position;
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
	}

	// Collects the main image and all numbered extra images of the item
	public List<Integer> getImages() {
		// For category 3 and id 12 the names tried are item_3_12, then item_3_12_1, item_3_12_2
		// and so on. The loop stops at the first numbered name that getIdentifier resolves to 0.
		// The first name is added without a check.
		List<Integer> images = new ArrayList<Integer>();
		try {
			images.add(getResources().getIdentifier("drawable/item_" + category + "_" + id, 
					"drawable", getPackageName()));
			int resCnt = 1;
			while (true) {
				int res = getResources().getIdentifier("drawable/item_" + category + "_" + id + "_" + resCnt++, 
						"drawable", getPackageName());
				if (res > 0) {
					images.add(res);
				} else 
					break;
			}
		} catch (Exception e) {
			
		}
		
		return images;
	}
}
