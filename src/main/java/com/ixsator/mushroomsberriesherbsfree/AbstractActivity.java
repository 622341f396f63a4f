/*
 * Base class for the app's screens. On creation it hides the window title, shows the action bar's
 * up arrow, increments a shared open-screen counter and registers a receiver that finishes the
 * screen when the package's close-all broadcast arrives; onDestroy reverses the counter and the
 * receiver. A shared options menu handles the about, settings, home, web and help items, and home
 * uses that broadcast to close every registered screen before starting the main screen. onResume
 * reapplies settings and loads a banner ad, which is then paused and destroyed along with the
 * screen. On the main screen, when it is the only one open, back and up open an exit dialog
 * instead of closing it.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.Helper;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManagerActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Date;

public abstract class AbstractActivity extends EntityManagerActivity {

	protected AdView mAdView;
	protected BroadcastReceiver currentFinisher;
	protected long activityTimestamp;

	public void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate because window features must be set before any content
		// is added to the window.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		super.onCreate(savedInstanceState);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}
		// Counts live screens across the app; it is decremented in onDestroy and read by the up
		// and back handlers to detect the last remaining main screen.
		Common.OPEN_ACTIVITIES_COUNT++;
		activityTimestamp = new Date().getTime();
		
		// Finishes this activity when the "close all" broadcast is sent
		final Activity activity = this;
		// The receiver holds this activity and must be unregistered in onDestroy, or the
		// registration outlives the screen.
		currentFinisher = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				activity.finish();
			}
		};
		IntentFilter intentFilter = new IntentFilter();
		// The action is prefixed with the package name so it matches exactly the broadcast sent by
		// the home menu item.
		intentFilter.addAction(getPackageName() + ".ACTION_CLOSE_ALL");
		registerReceiver(currentFinisher, intentFilter);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// For example, with only the main screen open the count is 1, so up asks to exit and
			// returns false instead of finishing.
			if (Common.OPEN_ACTIVITIES_COUNT <= 1 && this instanceof MainActivity) {
				Common.openExitDialog(this);
				return false;
			} else {
				finish();
			}
			break;
		case R.id.ic_menu_about:
			Common.openInfoDialog(this, 
					R.string.about_title, 
					R.string.about_text, 
					R.string.rate, 
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse
									(getString(R.string.link_app)));
							startActivity(browserIntent);
						}
			});
			break;
		case R.id.ic_menu_settings:
			startActivity(new Intent(this, PreferencesActivity.class));
			break;
		case R.id.ic_menu_home:
			// The close-all broadcast finishes every screen that registered the receiver, this one
			// included, and then a new main screen is started on top.
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(getPackageName() + ".ACTION_CLOSE_ALL");
			this.sendBroadcast(broadcastIntent);
			startActivity(new Intent(this, MainActivity.class));
			break;
		case R.id.ic_menu_www:
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.link_borovik_by)));
			startActivity(browserIntent);
			break;
		case R.id.ic_menu_help:
			startActivity(new Intent(this, HelpActivity.class));
			break;
		default:
			return false;
		}
	
	    // True marks the item as handled; ids not listed fall to default and return false so
	    // subclasses and the framework can handle them.
	    return true;
	}
	
	/**
	 * Preference index 4 selects the orientation: 0 or less leaves it to the system, 1 forces
	 * portrait and any larger value forces landscape.
	 */
	protected void fixOrientation() {
		if (PreferencesActivity.preferencesSet.get(4) > 0) {
			if (PreferencesActivity.preferencesSet.get(4) == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {		
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Helper.overridePendingTransition(this, R.anim.fadein, R.anim.fadeout);
		
		// Runs on every resume, not only on creation, so returning from another screen runs it
		// again.
		PreferencesActivity.applySettings(this);
		
		addAd(false);
	}
	
	/**
	 * A load starts only when Play Services are present and either no ad view is held yet or
	 * reload is true. The view is made visible once an ad has loaded. Layouts without an ad view
	 * leave mAdView null, so each later call searches again.
	 */
	protected void addAd(boolean reload) {
		
		if (Common.isGooglePlayServicesAvailable(this) && (mAdView == null || reload)) {
			mAdView = (AdView) findViewById(R.id.ad_view);
			
			if (this.mAdView != null) {
				mAdView.setAdListener(new AdListener() {
				    @Override
				    public void onAdLoaded() {
				        mAdView.setVisibility(View.VISIBLE);
				    }
				});
	    	    
	    	    AdRequest adRequest = new AdRequest.Builder()
	    	    						.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
	    	    						.build();
	    	    mAdView.loadAd(adRequest);
			}
		}
	    
	    // Resumes the held ad view on every call, whether or not a new load was started.
	    if (mAdView != null) {
	    	mAdView.resume();
	    }
	}
	
	@Override
	protected void onPause() {
		// The ad is paused before the activity itself pauses.
		if (this.mAdView != null) {
			mAdView.pause();
	    }
		
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if (this.mAdView != null) {
			mAdView.destroy();
	    }
		// Each counter increment and receiver registration from onCreate is undone here, before
		// the view tree is unbound.
		Common.OPEN_ACTIVITIES_COUNT--;
		unregisterReceiver(currentFinisher);
		
		unbindDrawables(findViewById(R.id.root));
		
		super.onDestroy();
	}
	
	/**
	 * Walks the tree depth first, detaching each background drawable's callback and emptying each
	 * ViewGroup. AdapterView is skipped because it does not support removeAllViews. A null view
	 * returns at once.
	 */
	protected void unbindDrawables(View view) {
		
		if (view == null) {
			return;
		}
		
	    if (view.getBackground() != null) {
	        view.getBackground().setCallback(null);
	    }
	    if (view instanceof ViewGroup && !(view instanceof AdapterView)) {
	        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
	        	unbindDrawables(((ViewGroup) view).getChildAt(i));
	        }
	        ((ViewGroup) view).removeAllViews();
	    }
	}
	
	/**
	 * Hook that applies settings to a view; empty here and overridden by screens that resize their
	 * text.
	 */
	public void apply(View view) {
		
	}
	
	public void onSelectorDialogClicked(int id, int which) {
		
	}
	
	public void onTextDialogChanged(String text) {
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Only the first key-down of a back press is handled. Returning true consumes it, so the
	    // main screen stays while the exit dialog is shown.
	    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
	        if (Common.OPEN_ACTIVITIES_COUNT <= 1 && this instanceof MainActivity) {
	        	Common.openExitDialog(this);
	        } else {
	        	return super.onKeyDown(keyCode, event);
	        }
	    } else {
			return super.onKeyDown(keyCode, event);
		}
	   return true;
	}
}
