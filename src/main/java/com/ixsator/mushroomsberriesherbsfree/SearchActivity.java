/*
 * Provides a search screen with sixteen tap-to-choose filters and a keyword box, runs a background
 * search and hands its results to the list screen. Each filter row opens a dialog listing that
 * filter's option string resources. The tapped position is stored in the static filterWhere map
 * under the filter's number, and every row is redrawn from that map. Search shows dialog 0, whose
 * creation starts a SearchThread with the keywords, the map and a handler. That handler then
 * toasts "not found" or opens ListActivity with searchResults. Choices live in static state, so
 * they outlive this activity until Reset or clearFilter empties them.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;
import com.ixsator.mushroomsberriesherbsfree.app.ListItems;
import com.ixsator.mushroomsberriesherbsfree.app.SearchThread;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps the per-filter option lists and current choices in static fields and the views and search
 * objects per instance; listeners, dialog callbacks and the handler all read and write them on the
 * UI thread.
 */
public class SearchActivity extends AbstractActivity {

	/**
	 * Option lists for each filter, indexed by dialog position: index 0 is always the not-selected
	 * string and index n is filter_<k>_<n>. Being static, each list is built once, by the first
	 * initOptions call, and later activity instances reuse it.
	 */
	private static ArrayList<Integer> filter1options;
	private static ArrayList<Integer> filter2options;
	private static ArrayList<Integer> filter3options;
	private static ArrayList<Integer> filter4options;
	private static ArrayList<Integer> filter5options;
	private static ArrayList<Integer> filter6options;
	private static ArrayList<Integer> filter7options;
	private static ArrayList<Integer> filter8options;
	private static ArrayList<Integer> filter9options;
	private static ArrayList<Integer> filter10options;
	private static ArrayList<Integer> filter11options;
	private static ArrayList<Integer> filter12options;
	private static ArrayList<Integer> filter13options;
	private static ArrayList<Integer> filter14options;
	private static ArrayList<Integer> filter15options;
	private static ArrayList<Integer> filter16options;

	/**
	 * Clickable rows, one per filter, whose text updateViews rewrites as the label followed by the
	 * bold current choice.
	 */
	private TextView filter1;
	private TextView filter2;
	private TextView filter3;
	private TextView filter4;
	private TextView filter5;
	private TextView filter6;
	private TextView filter7;
	private TextView filter8;
	private TextView filter9;
	private TextView filter10;
	private TextView filter11;
	private TextView filter12;
	private TextView filter13;
	private TextView filter14;
	private TextView filter15;
	private TextView filter16;
	/**
	 * Keyword input; the Search button trims it only to decide whether anything was typed.
	 */
	EditText mKeywords;
	/**
	 * Progress spinner that onCreateDialog returns as dialog 0 while the search thread runs.
	 */
	ProgressDialog mSearchProgressDialog;
	SearchThread mSearchThread;
	/**
	 * Option list of the filter whose dialog is open. Each filter row assigns it just before
	 * calling openSelectItemDialog, and ListAdapter reads it on every call, so that order must be
	 * kept.
	 */
	private ArrayList<Integer> options;

	/**
	 * Passed whole as the search_results extra; the handler only reads it when the search message
	 * arrives.
	 */
	public ArrayList<Integer> searchResults = new ArrayList<Integer>();

	/**
	 * Current choices, mapping filter number 1 to 16 to the selected option position. Only
	 * positions above 0 are stored, so a missing key means not selected and an empty map means no
	 * filter is active. Being static, the choices survive leaving and reopening this screen.
	 */
	private static HashMap<Integer, Integer> filterWhere;

	/**
	 * Created with no explicit Looper, so it binds to the thread that constructs the activity, the
	 * UI thread, and handleMessage may touch views and start activities. Any message counts as the
	 * search being finished; its fields are never read.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (searchResults.isEmpty()) {
				Toast.makeText(SearchActivity.this, R.string.toast_notfound, Toast.LENGTH_LONG).show();
			} else {
				Intent intent = new Intent(SearchActivity.this, ListActivity.class);
				// ArrayList is Serializable, so this goes through the Serializable overload of
				// putExtra.
				intent.putExtra("search_results", searchResults);
				startActivity(intent);
			}
			// Removing instead of dismissing drops the cached dialog 0, so the next showDialog(0)
			// calls onCreateDialog again and starts a new SearchThread; a cached dialog would only
			// reappear without searching.
			removeDialog(0);
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.search);
		Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);

		// initOptions has to run first, because updateViews dereferences the TextViews and option
		// lists it sets up.
		initOptions();
		updateViews();

		PreferencesActivity.applySettings(this);

		mKeywords = (EditText) findViewById(R.id.keywords);
		Button btnOK = (Button) findViewById(R.id.search);
		Button btnReset = (Button) findViewById(R.id.reset);

		// Each filter row points options at its own list and passes its title resource and number;
		// the title is what onSelectorDialogClicked later uses to tell which filter was chosen.
		filter1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter1options;
				openSelectItemDialog(R.string.filter_1, 1);
			}
		});

		filter2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter2options;
				openSelectItemDialog(R.string.filter_2, 2);
			}
		});

		filter3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter3options;
				openSelectItemDialog(R.string.filter_3, 3);
			}
		});

		filter4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter4options;
				openSelectItemDialog(R.string.filter_4, 4);
			}
		});

		filter5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter5options;
				openSelectItemDialog(R.string.filter_5, 5);
			}
		});

		filter6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter6options;
				openSelectItemDialog(R.string.filter_6, 6);
			}
		});

		filter7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter7options;
				openSelectItemDialog(R.string.filter_7, 7);
			}
		});

		filter8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter8options;
				openSelectItemDialog(R.string.filter_8, 8);
			}
		});

		filter9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter9options;
				openSelectItemDialog(R.string.filter_9, 9);
			}
		});

		filter10.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter10options;
				openSelectItemDialog(R.string.filter_10, 10);
			}
		});

		filter11.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter11options;
				openSelectItemDialog(R.string.filter_11, 11);
			}
		});

		filter12.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter12options;
				openSelectItemDialog(R.string.filter_12, 12);
			}
		});

		filter13.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter13options;
				openSelectItemDialog(R.string.filter_13, 13);
			}
		});

		filter14.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter14options;
				openSelectItemDialog(R.string.filter_14, 14);
			}
		});

		filter15.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter15options;
				openSelectItemDialog(R.string.filter_15, 15);
			}
		});

		filter16.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				options = filter16options;
				openSelectItemDialog(R.string.filter_16, 16);
			}
		});

		btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// A search needs either non-blank keywords or at least one filter. Example:
				// keywords of three spaces with filterWhere {3=2} still searches, while the same
				// keywords with an empty map only show the toast.
				if (mKeywords.getText().toString().trim().length() <= 0 && filterWhere.isEmpty()) {
					Toast.makeText(SearchActivity.this, R.string.toast_emptykeywords, Toast.LENGTH_LONG).show();
				} else {
					// Showing dialog 0 is what starts the search, through onCreateDialog.
					showDialog(0);
				}
			}
		});

		btnReset.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Clears every stored filter choice in the shared map but leaves the keyword text
				// unchanged.
				filterWhere.clear();
				updateViews();
			}
		});
	}

	/**
	 * Binds the sixteen filter rows and, only while still null, builds the static option lists and
	 * the filterWhere map. Each list's length fixes the valid positions for its filter; filter 2
	 * accepts 0 to 2 and filter 12 accepts 0 to 21.
	 */
	private void initOptions() {
		filter1 = (TextView) findViewById(R.id.search_filter_1);
		filter2 = (TextView) findViewById(R.id.search_filter_2);
		filter3 = (TextView) findViewById(R.id.search_filter_3);
		filter4 = (TextView) findViewById(R.id.search_filter_4);
		filter5 = (TextView) findViewById(R.id.search_filter_5);
		filter6 = (TextView) findViewById(R.id.search_filter_6);
		filter7 = (TextView) findViewById(R.id.search_filter_7);
		filter8 = (TextView) findViewById(R.id.search_filter_8);
		filter9 = (TextView) findViewById(R.id.search_filter_9);
		filter10 = (TextView) findViewById(R.id.search_filter_10);
		filter11 = (TextView) findViewById(R.id.search_filter_11);
		filter12 = (TextView) findViewById(R.id.search_filter_12);
		filter13 = (TextView) findViewById(R.id.search_filter_13);
		filter14 = (TextView) findViewById(R.id.search_filter_14);
		filter15 = (TextView) findViewById(R.id.search_filter_15);
		filter16 = (TextView) findViewById(R.id.search_filter_16);

		// The list index is the stored position, so insertion order defines what each stored value
		// means. Index 0 must stay the not-selected entry, because position 0 is never kept in
		// filterWhere and always maps to it.
		if (filter1options == null) {
			filter1options = new ArrayList<Integer>();
			filter1options.add(0, R.string.filter_not_selected);
			filter1options.add(1, R.string.filter_1_1);
			filter1options.add(2, R.string.filter_1_2);
			filter1options.add(3, R.string.filter_1_3);
			filter1options.add(4, R.string.filter_1_4);
			filter1options.add(5, R.string.filter_1_5);
			filter1options.add(6, R.string.filter_1_6);
			filter1options.add(7, R.string.filter_1_7);
			filter1options.add(8, R.string.filter_1_8);
			filter1options.add(9, R.string.filter_1_9);
			filter1options.add(10, R.string.filter_1_10);
			filter1options.add(11, R.string.filter_1_11);
			filter1options.add(12, R.string.filter_1_12);
		}

		if (filter2options == null) {
			filter2options = new ArrayList<Integer>();
			filter2options.add(0, R.string.filter_not_selected);
			filter2options.add(1, R.string.filter_2_1);
			filter2options.add(2, R.string.filter_2_2);
		}

		if (filter3options == null) {
			filter3options = new ArrayList<Integer>();
			filter3options.add(0, R.string.filter_not_selected);
			filter3options.add(1, R.string.filter_3_1);
			filter3options.add(2, R.string.filter_3_2);
			filter3options.add(3, R.string.filter_3_3);
			filter3options.add(4, R.string.filter_3_4);
			filter3options.add(5, R.string.filter_3_5);
			filter3options.add(6, R.string.filter_3_6);
			filter3options.add(7, R.string.filter_3_7);
			filter3options.add(8, R.string.filter_3_8);
			filter3options.add(9, R.string.filter_3_9);
			filter3options.add(10, R.string.filter_3_10);
			filter3options.add(11, R.string.filter_3_11);
			filter3options.add(12, R.string.filter_3_12);
			filter3options.add(13, R.string.filter_3_13);
			filter3options.add(14, R.string.filter_3_14);
			filter3options.add(15, R.string.filter_3_15);
			filter3options.add(16, R.string.filter_3_16);
			filter3options.add(17, R.string.filter_3_17);
		}

		if (filter4options == null) {
			filter4options = new ArrayList<Integer>();
			filter4options.add(0, R.string.filter_not_selected);
			filter4options.add(1, R.string.filter_4_1);
			filter4options.add(2, R.string.filter_4_2);
			filter4options.add(3, R.string.filter_4_3);
			filter4options.add(4, R.string.filter_4_4);
			filter4options.add(5, R.string.filter_4_5);
			filter4options.add(6, R.string.filter_4_6);
			filter4options.add(7, R.string.filter_4_7);
			filter4options.add(8, R.string.filter_4_8);
			filter4options.add(9, R.string.filter_4_9);
			filter4options.add(10, R.string.filter_4_10);
			filter4options.add(11, R.string.filter_4_11);
			filter4options.add(12, R.string.filter_4_12);
			filter4options.add(13, R.string.filter_4_13);
			filter4options.add(14, R.string.filter_4_14);
			filter4options.add(15, R.string.filter_4_15);
			filter4options.add(16, R.string.filter_4_16);
			filter4options.add(17, R.string.filter_4_17);
			filter4options.add(18, R.string.filter_4_18);
			filter4options.add(19, R.string.filter_4_19);
		}

		if (filter5options == null) {
			filter5options = new ArrayList<Integer>();
			filter5options.add(0, R.string.filter_not_selected);
			filter5options.add(1, R.string.filter_5_1);
			filter5options.add(2, R.string.filter_5_2);
			filter5options.add(3, R.string.filter_5_3);
			filter5options.add(4, R.string.filter_5_4);
		}

		if (filter6options == null) {
			filter6options = new ArrayList<Integer>();
			filter6options.add(0, R.string.filter_not_selected);
			filter6options.add(1, R.string.filter_6_1);
			filter6options.add(2, R.string.filter_6_2);
			filter6options.add(3, R.string.filter_6_3);
			filter6options.add(4, R.string.filter_6_4);
			filter6options.add(5, R.string.filter_6_5);
			filter6options.add(6, R.string.filter_6_6);
			filter6options.add(7, R.string.filter_6_7);
			filter6options.add(8, R.string.filter_6_8);
			filter6options.add(9, R.string.filter_6_9);
			filter6options.add(10, R.string.filter_6_10);
			filter6options.add(11, R.string.filter_6_11);
			filter6options.add(12, R.string.filter_6_12);
		}

		if (filter7options == null) {
			filter7options = new ArrayList<Integer>();
			filter7options.add(0, R.string.filter_not_selected);
			filter7options.add(1, R.string.filter_7_1);
			filter7options.add(2, R.string.filter_7_2);
			filter7options.add(3, R.string.filter_7_3);
			filter7options.add(4, R.string.filter_7_4);
			filter7options.add(5, R.string.filter_7_5);
			filter7options.add(6, R.string.filter_7_6);
			filter7options.add(7, R.string.filter_7_7);
			filter7options.add(8, R.string.filter_7_8);
			filter7options.add(9, R.string.filter_7_9);
		}

		if (filter8options == null) {
			filter8options = new ArrayList<Integer>();
			filter8options.add(0, R.string.filter_not_selected);
			filter8options.add(1, R.string.filter_8_1);
			filter8options.add(2, R.string.filter_8_2);
			filter8options.add(3, R.string.filter_8_3);
			filter8options.add(4, R.string.filter_8_4);
			filter8options.add(5, R.string.filter_8_5);
			filter8options.add(6, R.string.filter_8_6);
			filter8options.add(7, R.string.filter_8_7);
			filter8options.add(8, R.string.filter_8_8);
			filter8options.add(9, R.string.filter_8_9);
			filter8options.add(10, R.string.filter_8_10);
			filter8options.add(11, R.string.filter_8_11);
			filter8options.add(12, R.string.filter_8_12);
			filter8options.add(13, R.string.filter_8_13);
		}

		if (filter9options == null) {
			filter9options = new ArrayList<Integer>();
			filter9options.add(0, R.string.filter_not_selected);
			filter9options.add(1, R.string.filter_9_1);
			filter9options.add(2, R.string.filter_9_2);
			filter9options.add(3, R.string.filter_9_3);
			filter9options.add(4, R.string.filter_9_4);
			filter9options.add(5, R.string.filter_9_5);
		}

		if (filter10options == null) {
			filter10options = new ArrayList<Integer>();
			filter10options.add(0, R.string.filter_not_selected);
			filter10options.add(1, R.string.filter_10_1);
			filter10options.add(2, R.string.filter_10_2);
			filter10options.add(3, R.string.filter_10_3);
			filter10options.add(4, R.string.filter_10_4);
			filter10options.add(5, R.string.filter_10_5);
			filter10options.add(6, R.string.filter_10_6);
			filter10options.add(7, R.string.filter_10_7);
			filter10options.add(8, R.string.filter_10_8);
			filter10options.add(9, R.string.filter_10_9);
			filter10options.add(10, R.string.filter_10_10);
		}

		if (filter11options == null) {
			filter11options = new ArrayList<Integer>();
			filter11options.add(0, R.string.filter_not_selected);
			filter11options.add(1, R.string.filter_11_1);
			filter11options.add(2, R.string.filter_11_2);
		}

		if (filter12options == null) {
			filter12options = new ArrayList<Integer>();
			filter12options.add(0, R.string.filter_not_selected);
			filter12options.add(1, R.string.filter_12_1);
			filter12options.add(2, R.string.filter_12_2);
			filter12options.add(3, R.string.filter_12_3);
			filter12options.add(4, R.string.filter_12_4);
			filter12options.add(5, R.string.filter_12_5);
			filter12options.add(6, R.string.filter_12_6);
			filter12options.add(7, R.string.filter_12_7);
			filter12options.add(8, R.string.filter_12_8);
			filter12options.add(9, R.string.filter_12_9);
			filter12options.add(10, R.string.filter_12_10);
			filter12options.add(11, R.string.filter_12_11);
			filter12options.add(12, R.string.filter_12_12);
			filter12options.add(13, R.string.filter_12_13);
			filter12options.add(14, R.string.filter_12_14);
			filter12options.add(15, R.string.filter_12_15);
			filter12options.add(16, R.string.filter_12_16);
			filter12options.add(17, R.string.filter_12_17);
			filter12options.add(18, R.string.filter_12_18);
			filter12options.add(19, R.string.filter_12_19);
			filter12options.add(20, R.string.filter_12_20);
			filter12options.add(21, R.string.filter_12_21);
		}

		if (filter13options == null) {
			filter13options = new ArrayList<Integer>();
			filter13options.add(0, R.string.filter_not_selected);
			filter13options.add(1, R.string.filter_13_1);
			filter13options.add(2, R.string.filter_13_2);
		}

		if (filter14options == null) {
			filter14options = new ArrayList<Integer>();
			filter14options.add(0, R.string.filter_not_selected);
			filter14options.add(1, R.string.filter_14_1);
			filter14options.add(2, R.string.filter_14_2);
			filter14options.add(3, R.string.filter_14_3);
			filter14options.add(4, R.string.filter_14_4);
			filter14options.add(5, R.string.filter_14_5);
			filter14options.add(6, R.string.filter_14_6);
			filter14options.add(7, R.string.filter_14_7);
			filter14options.add(8, R.string.filter_14_8);
			filter14options.add(9, R.string.filter_14_9);
			filter14options.add(10, R.string.filter_14_10);
			filter14options.add(11, R.string.filter_14_11);
			filter14options.add(12, R.string.filter_14_12);
			filter14options.add(13, R.string.filter_14_13);
			filter14options.add(14, R.string.filter_14_14);
			filter14options.add(15, R.string.filter_14_15);
		}

		if (filter15options == null) {
			filter15options = new ArrayList<Integer>();
			filter15options.add(0, R.string.filter_not_selected);
			filter15options.add(1, R.string.filter_15_1);
			filter15options.add(2, R.string.filter_15_2);
			filter15options.add(3, R.string.filter_15_3);
			filter15options.add(4, R.string.filter_15_4);
			filter15options.add(5, R.string.filter_15_5);
			filter15options.add(6, R.string.filter_15_6);
			filter15options.add(7, R.string.filter_15_7);
			filter15options.add(8, R.string.filter_15_8);
			filter15options.add(9, R.string.filter_15_9);
			filter15options.add(10, R.string.filter_15_10);
			filter15options.add(11, R.string.filter_15_11);
			filter15options.add(12, R.string.filter_15_12);
			filter15options.add(13, R.string.filter_15_13);
			filter15options.add(14, R.string.filter_15_14);
			filter15options.add(15, R.string.filter_15_15);
			filter15options.add(16, R.string.filter_15_16);
			filter15options.add(17, R.string.filter_15_17);
			filter15options.add(18, R.string.filter_15_18);
			filter15options.add(19, R.string.filter_15_19);
		}

		if (filter16options == null) {
			filter16options = new ArrayList<Integer>();
			filter16options.add(0, R.string.filter_not_selected);
			filter16options.add(1, R.string.filter_16_1);
			filter16options.add(2, R.string.filter_16_2);
			filter16options.add(3, R.string.filter_16_3);
			filter16options.add(4, R.string.filter_16_4);
			filter16options.add(5, R.string.filter_16_5);
			filter16options.add(6, R.string.filter_16_6);
			filter16options.add(7, R.string.filter_16_7);
			filter16options.add(8, R.string.filter_16_8);
			filter16options.add(9, R.string.filter_16_9);
			filter16options.add(10, R.string.filter_16_10);
			filter16options.add(11, R.string.filter_16_11);
			filter16options.add(12, R.string.filter_16_12);
			filter16options.add(13, R.string.filter_16_13);
		}

		// Created once and shared, so a new instance starts with the choices made in earlier ones.
		if (filterWhere == null) {
			filterWhere = new HashMap<Integer, Integer>();
		}
	}

	/**
	 * Static so other code can drop all stored choices without an instance; it does nothing if
	 * initOptions has never created the map.
	 */
	public static void clearFilter() {
		if (filterWhere != null) {
			filterWhere.clear();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.options_simple, menu);
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every return to the foreground, passing null and this activity to
		// ListItems.setItems.
		ListItems.setItems(null, this);
	}

	/**
	 * Handles a choice from the selector dialog: the title resource selects the filter number and
	 * resultID is the option position, with 0 meaning reset. Example: tapping position 3 in the
	 * filter_4 dialog stores {4=3}, and Reset in that dialog removes key 4. An unknown title
	 * changes nothing but still redraws.
	 */
	@Override
	public void onSelectorDialogClicked(final int titleResId, final int resultID) {

		switch (titleResId) {

		case R.string.filter_1:
			updateFilterWhere(1, resultID);
			break;

		case R.string.filter_2:
			updateFilterWhere(2, resultID);
			break;

		case R.string.filter_3:
			updateFilterWhere(3, resultID);
			break;

		case R.string.filter_4:
			updateFilterWhere(4, resultID);
			break;

		case R.string.filter_5:
			updateFilterWhere(5, resultID);
			break;

		case R.string.filter_6:
			updateFilterWhere(6, resultID);
			break;

		case R.string.filter_7:
			updateFilterWhere(7, resultID);
			break;

		case R.string.filter_8:
			updateFilterWhere(8, resultID);
			break;

		case R.string.filter_9:
			updateFilterWhere(9, resultID);
			break;

		case R.string.filter_10:
			updateFilterWhere(10, resultID);
			break;

		case R.string.filter_11:
			updateFilterWhere(11, resultID);
			break;

		case R.string.filter_12:
			updateFilterWhere(12, resultID);
			break;

		case R.string.filter_13:
			updateFilterWhere(13, resultID);
			break;

		case R.string.filter_14:
			updateFilterWhere(14, resultID);
			break;

		case R.string.filter_15:
			updateFilterWhere(15, resultID);
			break;

		case R.string.filter_16:
			updateFilterWhere(16, resultID);
			break;

		default:
			break;
		}

		// Redraws all sixteen rows so the changed one shows its new choice.
		updateViews();
	}

	/**
	 * A positive position overwrites any earlier choice for the filter; 0 or less removes the key,
	 * keeping the rule that the map holds only real selections.
	 */
	private void updateFilterWhere(final int filterId, final int resultID) {
		if (resultID > 0) {
			filterWhere.put(filterId, resultID);
		} else if (filterWhere.containsKey(filterId)) {
			filterWhere.remove(filterId);
		}
	}

	/**
	 * Returns 0 for filters with no stored choice, which is the not-selected index in every option
	 * list, so callers can index a list with the result directly.
	 */
	private int getFilterWhereValue(final int filterId) {
		if (filterWhere.containsKey(filterId)) {
			return filterWhere.get(filterId);
		} else {
			return 0;
		}
	}

	/**
	 * Each row shows its label, a colon, and its current choice in bold, found by position in that
	 * filter's list. Example: with {2=1}, row 2 shows the filter_2 label with the filter_2_1 text
	 * in bold, while every other row shows the not-selected text.
	 */
	private void updateViews() {
		filter1.setText(Html.fromHtml(getString(R.string.filter_1) + " : " + "<b>" + getString(filter1options.get(getFilterWhereValue(1))) + "</b>"));
		filter2.setText(Html.fromHtml(getString(R.string.filter_2) + " : " + "<b>" + getString(filter2options.get(getFilterWhereValue(2))) + "</b>"));
		filter3.setText(Html.fromHtml(getString(R.string.filter_3) + " : " + "<b>" + getString(filter3options.get(getFilterWhereValue(3))) + "</b>"));
		filter4.setText(Html.fromHtml(getString(R.string.filter_4) + " : " + "<b>" + getString(filter4options.get(getFilterWhereValue(4))) + "</b>"));
		filter5.setText(Html.fromHtml(getString(R.string.filter_5) + " : " + "<b>" + getString(filter5options.get(getFilterWhereValue(5))) + "</b>"));
		filter6.setText(Html.fromHtml(getString(R.string.filter_6) + " : " + "<b>" + getString(filter6options.get(getFilterWhereValue(6))) + "</b>"));
		filter7.setText(Html.fromHtml(getString(R.string.filter_7) + " : " + "<b>" + getString(filter7options.get(getFilterWhereValue(7))) + "</b>"));
		filter8.setText(Html.fromHtml(getString(R.string.filter_8) + " : " + "<b>" + getString(filter8options.get(getFilterWhereValue(8))) + "</b>"));
		filter9.setText(Html.fromHtml(getString(R.string.filter_9) + " : " + "<b>" + getString(filter9options.get(getFilterWhereValue(9))) + "</b>"));
		filter10.setText(Html.fromHtml(getString(R.string.filter_10) + " : " + "<b>" + getString(filter10options.get(getFilterWhereValue(10))) + "</b>"));
		filter11.setText(Html.fromHtml(getString(R.string.filter_11) + " : " + "<b>" + getString(filter11options.get(getFilterWhereValue(11))) + "</b>"));
		filter12.setText(Html.fromHtml(getString(R.string.filter_12) + " : " + "<b>" + getString(filter12options.get(getFilterWhereValue(12))) + "</b>"));
		filter13.setText(Html.fromHtml(getString(R.string.filter_13) + " : " + "<b>" + getString(filter13options.get(getFilterWhereValue(13))) + "</b>"));
		filter14.setText(Html.fromHtml(getString(R.string.filter_14) + " : " + "<b>" + getString(filter14options.get(getFilterWhereValue(14))) + "</b>"));
		filter15.setText(Html.fromHtml(getString(R.string.filter_15) + " : " + "<b>" + getString(filter15options.get(getFilterWhereValue(15))) + "</b>"));
		filter16.setText(Html.fromHtml(getString(R.string.filter_16) + " : " + "<b>" + getString(filter16options.get(getFilterWhereValue(16))) + "</b>"));
	}

	/**
	 * showDialog(0) calls this only when no dialog 0 is cached. Creating the dialog also starts
	 * the search with the untrimmed keyword text, passing the filter map only when it has entries;
	 * the thread reports back through handler.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			mSearchProgressDialog = new ProgressDialog(this);
			mSearchProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mSearchProgressDialog.setMessage(getString(R.string.progressbar_searching));
			mSearchThread = new SearchThread(handler, this, em);
			mSearchThread.setKeywords(mKeywords.getText().toString());
			if (!filterWhere.isEmpty()) {
				mSearchThread.setFilter(filterWhere);
			}
			mSearchThread.start();
			dialog = mSearchProgressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}

	/**
	 * Builds and shows a themed list dialog for one filter. The adapter draws whatever options the
	 * caller just assigned, filterId decides the bold row and the row images, and callerResId is
	 * handed back to onSelectorDialogClicked.
	 */
	private void openSelectItemDialog(final int callerResId, final int filterId) {
		final Context ctx = new ContextThemeWrapper(this, R.style.MyDialog);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		View layout = inflater.inflate(R.layout.list_dialog, (ViewGroup) findViewById(R.id.dialog_root));
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setView(layout);
		builder.setTitle(getString(callerResId));

		builder.setNeutralButton(R.string.reset, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Reset reports position 0, which removes this filter's choice.
				onSelectorDialogClicked(callerResId, 0);
			}
		});

		builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int id) {
				// Close cancels the dialog without changing any choice.
				dialog.cancel();
			}
		});

		final ListView listView = (ListView) layout.findViewById(R.id.listview);
		listView.setAdapter(new ListAdapter(layout.getContext(), filterId));

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				// The row position is the option index that gets stored for this filter.
				onSelectorDialogClicked(callerResId, position);
				// selectorDialog is read at click time, after builder.create() below has assigned
				// it.
				selectorDialog.dismiss();
			}
		});

		// Kept in a field so the item listener can dismiss it; each new selector dialog replaces
		// the reference.
		selectorDialog = builder.create();
		selectorDialog.show();
	}

	private AlertDialog selectorDialog;

	/**
	 * Holds a row's views in the row's tag so a recycled row skips findViewById.
	 */
	private static class ViewHolder {
		int position;
		TextView title;
		ImageView img;
	}

	/**
	 * Adapts the outer options field to dialog rows. Count and items come from that shared field
	 * and not from filterId, so the adapter shows whichever list was last assigned.
	 */
	private class ListAdapter extends BaseAdapter {

		private final Context context;
		private int filterId;

		public ListAdapter(final Context context, final int filterId) {
			this.context = context;
			this.filterId = filterId;
		}

		@Override
		public int getCount() {
			return options.size();
		}

		@Override
		public Integer getItem(final int position) {
			return options.get(position);
		}

		@Override
		public long getItemId(final int position) {
			// The id is just the position, which is also the value stored as the choice.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// getItem yields a string resource id, which is resolved to text here.
			final String title = getString(getItem(position));
			// Row text size is this ratio times the medium text dimension in pixels. Example: a
			// ratio of 1.5 with a 20 px dimension gives 30 px.
			final double ratio = Common.getArrayValue(PreferencesActivity.PREF_FONT_SIZE_RATIOS, PreferencesActivity.preferencesSet.get(0), 2.0);
			final double mediumTextSize = getResources().getDimensionPixelSize(R.dimen.text_medium_size);
			ViewHolder holder;

			// A new row is inflated only when there is no recycled view; otherwise the holder in
			// its tag is reused. That is why text, size, weight and image are all set below on
			// every call, replacing values left by the recycled row.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(context).inflate(R.layout.list_filter_item, parent, false);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.img = (ImageView) convertView.findViewById(R.id.img);
				holder.position = position;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.title.setText(title);
			holder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (ratio * mediumTextSize));
			// The current choice is bold; with no stored choice getFilterWhereValue gives 0, so
			// the not-selected row is the bold one.
			holder.title.setTypeface(null, position == getFilterWhereValue(filterId) ? Typeface.BOLD : Typeface.NORMAL);

			// Drawables are looked up by name: filter_<filterId>_<position>
			String img = "filter_not_selected";
			// Row 0 always uses the shared not-selected image, whatever the filter.
			if (position > 0) {
				img = "filter_" + filterId + "_" + position;
			}
			// getIdentifier resolves the name at run time and returns 0 when no drawable has that
			// name. Example: row 3 of filter 7 looks up filter_7_3.
			holder.img.setImageResource(getResources().getIdentifier(img, "drawable", getPackageName()));
			return convertView;
		}
	}
}
