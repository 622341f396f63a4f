/*
 * Builds the main menu once its layout is set: it plays the fade transition, applies the stored
 * settings, then wires each button to start a screen. The three category buttons all open
 * ListActivity and differ only in the "type" extra. The memo list gets its own type and the
 * navigator gets none. The search button first clears SearchActivity's static filter. The options
 * menu comes from the simple menu resource.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.ixsator.mushroomsberriesherbsfree.app.Helper;

/**
 * Main menu: opens the three category lists, the search, the navigator and the memo.
 */
public class MainActivity extends AbstractActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);
		PreferencesActivity.applySettings(this);

		openOnClick(R.id.button_mushrooms, ListActivity.class, 1);
		openOnClick(R.id.button_berries, ListActivity.class, 2);
		openOnClick(R.id.button_herbs, ListActivity.class, 3);
		openOnClick(R.id.button_navigator, LocationActivity.class, 0);
		openOnClick(R.id.button_memo, ListXMLActivity.class, 5);

		findViewById(R.id.button_search).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every search starts without the filters chosen last time.
				SearchActivity.clearFilter();
				startActivity(new Intent(MainActivity.this, SearchActivity.class));
			}
		});
	}

	/**
	 * Binds a button to start the class. A type of 0 or less puts no "type" key in the intent, as
	 * for the navigator button.
	 */
	private void openOnClick(int buttonId, final Class<?> activityClass, final int type) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, activityClass);
				if (type > 0) {
					intent.putExtra("type", type);
				}
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options_simple, menu);
		return true;
	}
}
