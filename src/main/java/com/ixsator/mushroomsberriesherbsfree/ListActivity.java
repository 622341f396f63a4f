/*
 * Shows the items of one category, or of a search, as a list or a grid, with filters for top
 * items, strict match, edibility and sort order. onCreate restores the saved filter flags into
 * static fields, picks the layout and then runs prepareItems, addElements and createList in that
 * order. prepareItems saves the filter and fetches entities, addElements turns them into string
 * maps in listItem, and createList binds an adapter over listItem. Each menu toggle changes a
 * static flag and reruns the same chain; a filter that yields nothing is reverted with a toast.
 * Tapping a row opens ItemActivity with the row position.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;
import com.ixsator.mushroomsberriesherbsfree.app.ListItems;
import com.ixsator.mushroomsberriesherbsfree.database.Entity;
import com.ixsator.mushroomsberriesherbsfree.database.Item;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class ListActivity extends AbstractActivity {

	private GridView gridView;
	private ListView listView;
	private List<Entity> items;
	private ArrayList<HashMap<String, String>> listItem;
	/**
	 * Parallel to EDIBILITY_OPTIONS: dialog index i selects edibility EDIBILITY_IDS[i], so index 0
	 * ("all") gives 0 and index 2 gives 5.
	 */
	private static Integer[] EDIBILITY_IDS;
	private static String[] EDIBILITY_OPTIONS;
	/**
	 * The filter flags are static, so they are shared by every instance of this screen and are
	 * overwritten from saved data on each onCreate.
	 */
	private static boolean isTop = false;
	private static boolean isStrict = false;
	private static int edibility = 0;
	private static boolean asortAsc = true;
	private static boolean isGrid = false;
	private MenuItem edibilityMenuItem;
	private int type = 0;
	private ArrayList<Integer> searchResults;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final HashMap<String, Object> filterData = ListItems.loadFilterData(this);

		// Unboxing requires that filterData holds all five keys with non-null values; a missing
		// one throws NullPointerException here.
		isTop = (Boolean) filterData.get("isTop");
		isStrict = (Boolean) filterData.get("isStrict");
		edibility = (Integer) filterData.get("edibility");
		asortAsc = (Boolean) filterData.get("asortAsc");
		isGrid = (Boolean) filterData.get("isGrid");

		// The layout must be set before prepareItems, which looks up gridview or listview in the
		// current content view.
		setContentView(isGrid ? R.layout.list_grid : R.layout.list);

		Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);
		PreferencesActivity.applySettings(this);

		// Only type 0 (search) replaces this empty list with the intent extra; menu code later
		// uses its emptiness to choose normal or inversed icons.
		this.searchResults = new ArrayList<Integer>();
		final Intent intent = getIntent();
		this.type = intent.getIntExtra("type", 0);

		if (this.type == 0) {
			this.searchResults = intent.getIntegerArrayListExtra("search_results");
		}
		if (this.type > 0) {
			// The title string is resolved by name, so type 3 looks up string "menu_3"; the action
			// bar colour is also chosen per type.
			setTitle(this.getResources().getString(getResources().getIdentifier("string/menu_" + this.type, "string", this.getPackageName())));
			if (this.getSupportActionBar() != null) {
				this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(this.getResources().getColor(Common.getActionBarBackgroundColor(this, this.type))));
			}
		} else {
			setTitle(this.getResources().getString(getResources().getIdentifier("string/name_searchresults", "string", this.getPackageName())));
		}

		prepareItems();

		// addElements only appends, so a fresh list is needed before every fill.
		listItem = new ArrayList<HashMap<String, String>>();

		addElements();
		createList();

	}

	@Override
	public void onResume() {

		super.onResume();

		// Check if restore needed
		if (activityTimestamp < PreferencesActivity.currentTimestamp) {
			// Rebuilding the adapters makes changed preferences (font ratio, status icons) take
			// effect; resetting the timestamp stops the rebuild on later resumes until preferences
			// change again.
			createList();
			activityTimestamp = new Date().getTime();
		}

		// Clear static state of the item screen
		ItemActivity.clearStaticInitials();

	}

	@Override
	protected void onDestroy() {

		items = null;
		// Clears the entities held by ListItems along with this screen's own reference.
		ListItems.setItems(null, null);

		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		// Built once and then kept statically, so the labels are resolved on the first menu
		// creation only.
		if (EDIBILITY_OPTIONS == null) {
			EDIBILITY_OPTIONS = new String[] { getString(R.string.menu_context_edibility_all), getString(R.string.menu_context_edibility_6), getString(R.string.menu_context_edibility_5), getString(R.string.menu_context_edibility_4), getString(R.string.menu_context_edibility_3), getString(R.string.menu_context_edibility_2), getString(R.string.menu_context_edibility_1) };
		}
		if (EDIBILITY_IDS == null) {
			EDIBILITY_IDS = new Integer[] { 0, 6, 5, 4, 3, 2, 1 };
		}

		getMenuInflater().inflate(R.menu.options_list, menu);

		// The top-items toggle is shown only for type 1 when there are no search results.
		if (this.type == 1 && this.searchResults.isEmpty()) {
			if (isTop) {
				// Menu items are addressed by position 0 to 4, so the order in options_list must
				// stay top, bag, edibility, sort, view.
				menu.getItem(0).setIcon(R.drawable.ic_star_circle_selected);
			}
		} else {
			menu.getItem(0).setVisible(false);
		}

		if (isStrict) {
			menu.getItem(1).setIcon(this.searchResults.isEmpty() ? R.drawable.ic_basket_selected : R.drawable.ic_basket_selected_inversed);
		}

		// Kept so onSelectorDialogClicked can change this icon after the dialog closes.
		edibilityMenuItem = menu.getItem(2);
		updateEdibilityMenuItemIcon();

		if (!asortAsc) {
			menu.getItem(3).setIcon(this.searchResults.isEmpty() ? R.drawable.ic_alphabetical_desc : R.drawable.ic_alphabetical_desc_inversed);
		}

		if (isGrid) {
			menu.getItem(4).setIcon(R.drawable.ic_view_grid).setTitle(R.string.menu_context_view_list);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		boolean result = false;

		switch (item.getItemId()) {

		case R.id.ic_menu_top:
			// Toggle, refetch and, if nothing matches, show a toast, restore the flag and refetch
			// again so both the saved filter and items match the old state; the early return skips
			// super and leaves the shown list untouched.
			isTop = !isTop;
			prepareItems();
			if (items.isEmpty()) {
				Toast.makeText(ListActivity.this, R.string.toast_notfound, Toast.LENGTH_SHORT).show();
				isTop = false;
				prepareItems();
				return result;
			}
			item.setIcon(isTop ? R.drawable.ic_star_circle_selected : R.drawable.ic_star_circle);
			listItem = new ArrayList<HashMap<String, String>>();
			addElements();
			createList();
			break;

		case R.id.ic_menu_bag:
			isStrict = !isStrict;
			prepareItems();
			if (items.isEmpty()) {
				Toast.makeText(ListActivity.this, R.string.toast_notfound, Toast.LENGTH_SHORT).show();
				isStrict = false;
				prepareItems();
				return result;
			}
			// The selected basket icon has an inversed variant for search results; the unselected
			// one does not.
			item.setIcon(isStrict ? (this.searchResults.isEmpty() ? R.drawable.ic_basket_selected : R.drawable.ic_basket_selected_inversed) : R.drawable.ic_basket);
			listItem = new ArrayList<HashMap<String, String>>();
			addElements();
			createList();
			break;

		case R.id.ic_menu_edibility:
			// The choice arrives later through onSelectorDialogClicked, keyed by this title
			// resource id.
			Common.openSelectorDialog(this, null, EDIBILITY_OPTIONS, R.string.menu_context_edibility);
			break;

		case R.id.ic_menu_asort:
			// Sorting only reorders items, so no empty-result check is needed here.
			asortAsc = !asortAsc;
			item.setIcon(asortAsc ? (this.searchResults.isEmpty() ? R.drawable.ic_alphabetical_asc : R.drawable.ic_alphabetical_asc_inversed) : (this.searchResults.isEmpty() ? R.drawable.ic_alphabetical_desc : R.drawable.ic_alphabetical_desc_inversed));
			prepareItems();
			listItem = new ArrayList<HashMap<String, String>>();
			addElements();
			createList();
			break;

		case R.id.ic_menu_view:
			isGrid = !isGrid;
			item.setIcon(isGrid ? R.drawable.ic_view_grid : R.drawable.ic_view_list).setTitle(isGrid ? R.string.menu_context_view_list : R.string.menu_context_view_tiles);
			// A new content view replaces the old one, so settings must be reapplied and
			// prepareItems must run after setContentView to find the new gridview or listview.
			final View view = getLayoutInflater().inflate(isGrid ? R.layout.list_grid : R.layout.list, null, false);
			view.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
			setContentView(view);
			PreferencesActivity.applySettings(this);
			prepareItems();
			listItem = new ArrayList<HashMap<String, String>>();
			addElements();
			createList();
			break;
		}

		// Reached for every case except the reverts above.
		result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	public void onSelectorDialogClicked(final int titleResId, final int selectedItem) {

		if (titleResId == R.string.menu_context_edibility) {
			final int edibilityPrev = edibility;
			// Same revert rule as the toggles: the previous edibility is kept if the new one
			// matches nothing, and the icon changes only on success.
			edibility = EDIBILITY_IDS[selectedItem];
			prepareItems();
			if (items.isEmpty()) {
				Toast.makeText(ListActivity.this, R.string.toast_notfound, Toast.LENGTH_SHORT).show();
				edibility = edibilityPrev;
				prepareItems();
			} else {
				updateEdibilityMenuItemIcon();
				listItem = new ArrayList<HashMap<String, String>>();
				addElements();
				createList();
			}
		}
	}

	/**
	 * Edibility 1 to 6 each get their own icon; 0 (all) and any other value show the none icon.
	 * Needs edibilityMenuItem, so it is valid only after onCreateOptionsMenu.
	 */
	private void updateEdibilityMenuItemIcon() {

		switch (edibility) {
		case 1:
			edibilityMenuItem.setIcon(R.drawable.ic_image_filter_1);
			break;
		case 2:
			edibilityMenuItem.setIcon(R.drawable.ic_image_filter_2);
			break;
		case 3:
			edibilityMenuItem.setIcon(R.drawable.ic_image_filter_3);
			break;
		case 4:
			edibilityMenuItem.setIcon(R.drawable.ic_image_filter_4);
			break;
		case 5:
			edibilityMenuItem.setIcon(R.drawable.ic_image_filter_5);
			break;
		case 6:
			edibilityMenuItem.setIcon(R.drawable.ic_image_filter_6);
			break;
		default:
			edibilityMenuItem.setIcon(R.drawable.ic_image_filter_none);
			break;
		}

	}

	protected void createList() {

		final AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent = new Intent(ListActivity.this, ItemActivity.class);
				// position indexes listItem, which can be shorter than items when addElements
				// skipped duplicates.
				intent.putExtra("position", position);
				startActivity(intent);
			}
		};

		// Only the view for the current mode was looked up in prepareItems, so only that field is
		// used.
		if (isGrid) {

			gridView.setAdapter(new GridAdapter(getBaseContext()));
			gridView.setOnItemClickListener(listener);

		} else {

			listView.setAdapter(new ListAdapter(getBaseContext()));
			listView.setOnItemClickListener(listener);

		}

	}

	/**
	 * Finds the view for the current mode, then persists the filter before fetching; every fetch,
	 * reverts included, saves its state, so the next onCreate restores the last fetched filter.
	 */
	protected void prepareItems() {

		if (isGrid) {
			gridView = (GridView) findViewById(R.id.gridview);
		} else {
			listView = (ListView) findViewById(R.id.listview);
		}

		ListItems.saveFilterData(this, type, edibility, isTop, isStrict, asortAsc, isGrid, searchResults);

		items = ListItems.getItems(this, true);

	}

	protected void addElements() {

		int itemId = 0;
		int itemHarvestType = 0;

		for (final Entity entity : items) {

			final Item item = (Item) entity;

			// Skip consecutive duplicates of the same item and harvest type
			if (itemId != 0 && item.getId() == itemId && itemHarvestType != 0 && item.getHarvestType() == itemHarvestType) {
				continue;
			}
			itemId = item.getId();
			itemHarvestType = item.getHarvestType();

			final HashMap<String, String> map = new HashMap<String, String>();
			map.put("id", String.valueOf(item.getId()));
			map.put("edibility", String.valueOf(item.getEdibilityId()));
			map.put("title", item.getTitle());
			map.put("title_advanced", item.getTitleAdvanced());
			map.put("harvest_type", String.valueOf(item.getHarvestType()));

			// Drawables are found by name, e.g. category 2 and item 5 give "item_2_5" and
			// "item_2_5_thumb"; the numeric ids are stored as strings. Any exception leaves these
			// keys out of the map.
			try {
				map.put("img", String.valueOf(getResources().getIdentifier("drawable/item_" + item.getCategoryId() + "_" + item.getItemId(), "drawable", getPackageName())));
				map.put("img_thumb", String.valueOf(getResources().getIdentifier("drawable/item_" + item.getCategoryId() + "_" + item.getItemId() + "_thumb", "drawable", getPackageName())));
			} catch (final Exception e) {
			}

			listItem.add(map);

		}

	}

	/**
	 * Cached in each row view's tag so recycled rows skip findViewById; position is recorded only
	 * when the row is first inflated.
	 */
	private static class ViewHolder {

		int position;
		TextView edibility;
		TextView title;
		TextView titleAdvanced;
		ImageView img;
		TextView mType;
		ImageView mStatus;

	}

	private class ListAdapter extends BaseAdapter {
		private final Context context;

		public ListAdapter(final Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public HashMap getItem(final int position) {
			return listItem.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;
			HashMap data = getItem(position);
			// The font ratio is taken from PREF_FONT_SIZE_RATIOS using the first preference value,
			// with 2.0 passed as the default.
			double ratio = Common.getArrayValue(PreferencesActivity.PREF_FONT_SIZE_RATIOS, PreferencesActivity.preferencesSet.get(0).intValue(), 2.0);
			double smallTextSize = getResources().getDimensionPixelSize(R.dimen.text_small_size);
			double mediumTextSize = getResources().getDimensionPixelSize(R.dimen.text_medium_size);

			if (convertView == null) {

				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.titleAdvanced = (TextView) convertView.findViewById(R.id.title_advanced);
				holder.edibility = (TextView) convertView.findViewById(R.id.edibility);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.mType = (TextView) convertView.findViewById(R.id.mtype);
				holder.mStatus = (ImageView) convertView.findViewById(R.id.mstatus);
				holder.position = position;
				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();

			}

			holder.title.setText(String.valueOf(data.get("title")));
			holder.titleAdvanced.setText(String.valueOf(data.get("title_advanced")));
			holder.edibility.setText(String.valueOf(data.get("edibility")));
			holder.mType.setText(String.valueOf(data.get("harvest_type")));
			holder.img.setImageResource(getResources().getIdentifier(String.valueOf(data.get("img_thumb")), "drawable", getPackageName()));
			// The background is chosen by edibility, so edibility 3 uses "edibility_img_3".
			holder.img.setBackgroundResource(getResources().getIdentifier("drawable/edibility_img_" + holder.edibility.getText(), "drawable", getPackageName()));

			// Magic - mushrooms
			if (PreferencesActivity.preferencesSet.get(2).intValue() == 1) {
				if (holder.mType.getText().toString().equals("1")) {
					holder.mStatus.setBackgroundResource(R.drawable.mstart);
				} else if (holder.mType.getText().toString().equals("2")) {
					holder.mStatus.setBackgroundResource(R.drawable.mpoor);
				} else if (holder.mType.getText().toString().equals("3")) {
					holder.mStatus.setBackgroundResource(R.drawable.mmass);
				} else if (holder.mType.getText().toString().equals("4")) {
					holder.mStatus.setBackgroundResource(R.drawable.mend);
				} else {
					holder.mStatus.setBackgroundResource(R.drawable.mno);
				}
			}

			// Sizes are in pixels: ratio 1.5 with a 20px medium dimension gives a 30px title.
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ratio * mediumTextSize));
			holder.titleAdvanced.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ratio * smallTextSize));

			return convertView;
		}

	}

	private class GridAdapter extends BaseAdapter {
		private final Context context;

		public GridAdapter(final Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return listItem.size();
		}

		@Override
		public HashMap getItem(final int position) {
			return listItem.get(position);
		}

		@Override
		public long getItemId(final int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			ViewHolder holder;

			HashMap data = getItem(position);

			double ratio = Common.getArrayValue(PreferencesActivity.PREF_FONT_SIZE_RATIOS, PreferencesActivity.preferencesSet.get(0).intValue(), 2.0);
			double smallTextSize = getResources().getDimensionPixelSize(R.dimen.text_small_size);

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.list_grid_item, parent, false);

				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.edibility = (TextView) convertView.findViewById(R.id.edibility);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.mType = (TextView) convertView.findViewById(R.id.mtype);
				holder.mStatus = (ImageView) convertView.findViewById(R.id.mstatus);
				holder.position = position;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(String.valueOf(data.get("title")));
			holder.edibility.setText(String.valueOf(data.get("edibility")));
			holder.mType.setText(String.valueOf(data.get("harvest_type")));

			// Decodes the full image rather than the thumbnail, sampled to a quarter of the screen
			// width in portrait and a sixth otherwise; 1080px portrait gives a target of 270px.
			holder.img.setImageBitmap(Common.decodeSampledBitmapFromResource(getResources(), getResources().getIdentifier(String.valueOf(data.get("img")), "drawable", getPackageName()), (Common.getScreenWidth(ListActivity.this) / (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 4 : 6)), 0));
			holder.img.setBackgroundResource(getResources().getIdentifier("drawable/edibility_img_" + holder.edibility.getText(), "drawable", getPackageName()));

			// Magic - mushrooms
			if (PreferencesActivity.preferencesSet.get(2).intValue() == 1) {
				if (holder.mType.getText().toString().equals("1")) {
					holder.mStatus.setBackgroundResource(R.drawable.mstart);
				} else if (holder.mType.getText().toString().equals("2")) {
					holder.mStatus.setBackgroundResource(R.drawable.mpoor);
				} else if (holder.mType.getText().toString().equals("3")) {
					holder.mStatus.setBackgroundResource(R.drawable.mmass);
				} else if (holder.mType.getText().toString().equals("4")) {
					holder.mStatus.setBackgroundResource(R.drawable.mend);
				} else {
					holder.mStatus.setBackgroundResource(R.drawable.mno);
				}
			}

			// Grid tiles use the small size for the title, scaled by the same ratio as the list.
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ratio * smallTextSize));
			return convertView;
		}

	}

}
