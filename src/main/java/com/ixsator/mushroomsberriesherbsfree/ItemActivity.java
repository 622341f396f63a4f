/*
 * Item detail screen with two layouts: one with a pager of item descriptions and one with only a
 * full-screen image pager. The current item, its list position, its image index and their previous
 * values are static, so they survive recreation such as rotation and are shared with
 * FullScreenImageActivity; clearStaticInitials resets them. onCreate chooses the item either by
 * database id through em or by list position. onResume attaches the description adapter and
 * selects the page, and the page listener tracks positions so that swiping back restores an item's
 * image. Edited notes are saved through em and redrawn on the current page.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.FullScreenImageAdapter;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;
import com.ixsator.mushroomsberriesherbsfree.app.ItemDescViewPagerAdapter;
import com.ixsator.mushroomsberriesherbsfree.app.ListItems;
import com.ixsator.mushroomsberriesherbsfree.database.Entity;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;

import java.util.ArrayList;
import java.util.List;

public class ItemActivity extends AbstractActivity {
	
	/**
	 * The last seen configuration orientation, kept across instances. It starts at 0, which
	 * matches no real orientation, so the first creation also counts as a change.
	 */
	private static int orientation;
	
	private ViewPager itemDescPager = null;
	private ViewPager itemImgPager = null;
	private FullScreenImageAdapter itemImgAdapter;
	private ItemDescViewPagerAdapter itemDescAdapter;
	
	/**
	 * True after a rotation, so the page selection fired while the pager is restored is not
	 * treated as a user swipe.
	 */
	private boolean isOrientationChanged;
	
	private List<Integer> images;
	private List<Entity> items;
	
	/**
	 * Index of the shown item in the list, or -1 when none has been chosen since the last reset.
	 */
	public static int positionId = -1;
	public static Item item = null;
	public static int itemImagePos = 0;
    
    public static int positionIdPrevious = -1;
	public static int itemImagePosPrevious = 0;
	
	/**
	 * Nonzero when the screen was opened by database id. In that case the description pager shows
	 * a one-item list at page 0.
	 */
	private static int itemId = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.item);
		
		Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);
		PreferencesActivity.applySettings(this);
		
		Intent intent = getIntent();
		int id = intent.getIntExtra("id", 0);
		int position = intent.getIntExtra("position", -1);
		items = ListItems.getItems(this);
		
		if (items == null || items.isEmpty()) {
			finish();
			return;
		}
		// By id, the item is loaded again only when the held item differs, and only then is the
		// image index reset to 0.
		if (id > 0) {
			if (item == null || item.getId() != id) {
				item = (Item) em.find(ItemRepository.getInstance(), id);
				itemImagePos = 0;
				itemId = id;
			}
		} else if (positionId < 0 && position >= 0){
			if (positionId != position) {
				item = (Item) items.get(position);
				itemImagePos = 0;
			}
			positionId = position;
		}
		
		// Nothing could be chosen, so the screen closes and returns before any view is touched.
		if (item == null) {
			finish();
			return;
		}
		
		images = getImages(null);
		itemDescPager = (ViewPager) findViewById(R.id.itemDescPager);
		itemImgPager = (ViewPager) findViewById(R.id.itemImgPager);
		
		// The image pager exists only in the image-only layout
		if (itemImgPager != null) {
			if (this.getSupportActionBar() != null) {
				getSupportActionBar().hide();
			}
			itemImgAdapter = new FullScreenImageAdapter(this, images);
			itemImgPager.setAdapter(itemImgAdapter);
			// Reopens on the image last viewed for this item.
			itemImgPager.setCurrentItem(itemImagePos);
			
			itemImgPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				
				@Override
				public void onPageSelected(int position) {
					itemImagePos = position;
					itemImagePosPrevious = position;
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});
		} else {
			// Detects rotation by comparing the current orientation with the one stored by the
			// previous instance.
			if (ItemActivity.orientation != getResources().getConfiguration().orientation) {
				ItemActivity.orientation = getResources().getConfiguration().orientation;
				isOrientationChanged = true;
			}
	    	setTitle(item.getTitle());
	    	if (getSupportActionBar() != null && item.getCategoryId() > 0) {
				getSupportActionBar().setBackgroundDrawable(
						new ColorDrawable(getResources().getColor(Common.getActionBarBackgroundColor(
								this, item.getCategoryId()))));
	    	}
	    	
	    	// Opened by id, the pager gets a one-item list so that page 0 is this item.
	    	if (ItemActivity.itemId > 0) {
	    		items = new ArrayList<Entity>();
	    		items.add(item);
	    	}
	        itemDescPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
	        	@Override
				public void onPageSelected(int position) {
					if (isOrientationChanged) {
						isOrientationChanged = false;
					} else {
						// isLeftRightMovement means the user returned to the page just left. For
						// example, moving from 4 to 5 saves 4's image index as previous and resets
						// the index to 0, leaving previous 4 and current 5. Swiping back to 4
						// matches previous 4, so the two image indexes swap and 4's image comes
						// back.
						boolean isLeftRightMovement = position == positionIdPrevious;
						boolean isPositionChanged = position != positionId;
						
						positionIdPrevious = positionId;
						positionId = position;
						
						// positionId indexes the same list the adapter was given, so it stays in
						// range.
						item = (Item) items.get(positionId);
				    	setTitle(item.getTitle());
				    	
				    	// Swiping back to the previous item restores its image position
				    	int tmpVal;
				    	if (isLeftRightMovement) {
				    		tmpVal = itemImagePosPrevious;
				    		itemImagePosPrevious = itemImagePos;
				    		itemImagePos = tmpVal;
				    	} else {
				    		itemImagePosPrevious = itemImagePos;
				    		if (isPositionChanged) {
				    			itemImagePos = 0;
				    		}
				    	}
				    	
				    	if (getSupportActionBar() != null && item.getCategoryId() > 0) {
							getSupportActionBar().setBackgroundDrawable(
									new ColorDrawable(getResources().getColor(Common.getActionBarBackgroundColor(
											ItemActivity.this, item.getCategoryId()))));
				    	}
					}
				}
				
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				}

				@Override
				public void onPageScrollStateChanged(int state) {
					
				}
			});	
	        
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (itemDescPager != null) {
	        // The adapter is rebuilt on every resume from the current list. The page is 0 when
	        // opened by id, otherwise the stored position.
	        itemDescAdapter = new ItemDescViewPagerAdapter(this, items);		
	        itemDescPager.setAdapter(itemDescAdapter);
	        itemDescPager.setCurrentItem((itemId > 0) ? 0 : positionId);
	        // Restoring the pager has dispatched its selection by now, if there was one (none on page
	        // 0), so the flag must not swallow the user's first swipe.
	        isOrientationChanged = false;
		}
	}
	
	// Collects the main image and all numbered extra images of the item
	public List<Integer> getImages(Item pageItem) {
		// A null pageItem means the static item. For category 2 and item id 7 the names tried are
		// item_2_7, then item_2_7_1 and so on, until a numbered name resolves to 0.
		List<Integer> images = new ArrayList<Integer>();
		Item shownItem = (pageItem == null) ? item : pageItem;
		try {
			images.add(getResources().getIdentifier("drawable/item_" + 
					shownItem.getCategoryId() + "_" + shownItem.getItemId(), "drawable", getPackageName()));
			int resCnt = 1;
			while (true) {
				int res = getResources().getIdentifier("drawable/item_" + 
						shownItem.getCategoryId() + "_" + shownItem.getItemId() + "_" + resCnt++, "drawable", getPackageName());
				if (res > 0) {
					images.add(res);
				} else 
					break;
			}
		} catch (Exception e) {
			
		}

		return images;
	}
	
	/**
	 * With a null view, the current description page is found by its tag. Notes are shown after
	 * the prefix as HTML, or as plain text if parsing throws. The view is hidden when the notes,
	 * not the prefixed string, are empty.
	 */
	public void showNotes(View view, Item pageItem) {
		if (view == null) {
			view = itemDescPager.findViewWithTag("itemDescPager" + itemDescPager.getCurrentItem());
		}
		
		final String notes = (pageItem == null) ? item.getNotes() : pageItem.getNotes();
		TextView itemNotes = (TextView) view.findViewById(R.id.item_notes);
		String s = getString(R.string.notes_prefix) + " " + notes;
		try {
			Spanned htmlAsSpanned = Html.fromHtml(s);
			itemNotes.setText(htmlAsSpanned);
		} catch (Exception e) {
			itemNotes.setText(s);
		}
		if (notes.length() > 0) {
			itemNotes.setVisibility(View.VISIBLE);
		} else {
			itemNotes.setVisibility(View.GONE);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		getMenuInflater().inflate(R.menu.options_item, menu);
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Returns false in the image-only layout, which keeps the options menu from being shown
		// there.
		return (itemImgPager == null) && super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public void apply(View view) {
		
		// With a null view and a description pager, only the current page is resized. Without a
		// pager the whole activity is searched.
		if (view == null && itemDescPager != null) {
			view = itemDescPager.findViewWithTag("itemDescPager" + itemDescPager.getCurrentItem());
		}
		
		// Titles and prologue get ratio times the medium size, and the other text gets ratio times
		// the small size. Each view is null-checked because not every layout has all of them.
		double fontSizeRatio = Common.getArrayValue(PreferencesActivity.PREF_FONT_SIZE_RATIOS, 
				PreferencesActivity.preferencesSet.get(0), 2.0);
		double textSmallSize = getResources().getDimensionPixelSize(R.dimen.text_small_size);
		double textMediumSize = getResources().getDimensionPixelSize(R.dimen.text_medium_size);
		
		TextView textView = (TextView) (null != view ? view.findViewById(R.id.item_title_advanced) : findViewById(R.id.item_title_advanced));
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textMediumSize));
		}
		textView = (TextView) (null != view ? view.findViewById(R.id.item_additional) : findViewById(R.id.item_additional));
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		}
		textView = (TextView) (null != view ? view.findViewById(R.id.item_prologue) : findViewById(R.id.item_prologue));
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textMediumSize));
		}
		textView = (TextView) (null != view ? view.findViewById(R.id.item_text) : findViewById(R.id.item_text));
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		}
		textView = (TextView) (null != view ? view.findViewById(R.id.item_notes) : findViewById(R.id.item_notes));
		if (textView != null) {
			textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (fontSizeRatio * textSmallSize));
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    switch (menuItem.getItemId()) {
	    	case R.id.ic_menu_notes:
	    		// After opening the notes dialog the call still falls through to the base handler,
	    		// so the shared menu items keep working.
	    		Common.openTextDialog(this, item.getNotes(), R.string.notes_title);
	    		break;
	    	default:
	    }
	    return super.onOptionsItemSelected(menuItem);
	}
	
	@Override
	public void onTextDialogChanged(String text) {
		// The trimmed text is saved to the held item through em, then the notes view on the
		// current page is redrawn from that item.
		item.setNotes(text.trim());
		em.update(item);
		showNotes(null, null);
	}
	
	public int getOrientation() {
		return orientation;
	}
	
	/**
	 * Restores every static navigation field to its initial value, so the next open chooses its
	 * item anew instead of reusing the held one.
	 */
	public static void clearStaticInitials() {

		ItemActivity.positionId = -1;
		ItemActivity.item = null;
		ItemActivity.itemImagePos = 0;
		ItemActivity.positionIdPrevious = -1;
		ItemActivity.itemImagePosPrevious = 0;
		ItemActivity.itemId = 0;
	}    
}
