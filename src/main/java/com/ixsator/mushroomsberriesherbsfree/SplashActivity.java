/*
 * Shows the splash screen while a background task opens the writable database once, then closes
 * itself and opens MainActivity. onCreate loads preferences and starts the task through the static
 * dataLoader field, so at most one task is held at a time. The task hands mHandler to the
 * inherited em, and the messages it receives show or hide the warning text. onPostExecute then
 * calls startMain on the UI thread, while onDestroy cancels a running task and clears the field so
 * a later onCreate can start a new one.
 */
package com.ixsator.mushroomsberriesherbsfree;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.database.EntityManagerActivity;

public class SplashActivity extends EntityManagerActivity {

    private TextView statusView;
	static PrepareDataAsyncTask dataLoader = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Must run before setContentView, because Android rejects window features once content has
    	// been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        // load preferences
        PreferencesActivity.loadSettings(this);

        statusView = (TextView) findViewById(R.id.init_warning);
        executePrepareData();
    }

    @Override
    public void onResume(){
    	super.onResume();
		// Setting 4 picks the orientation: 1 gives portrait, any other positive value such as 2
		// gives landscape, and 0 or less leaves it to the system.
		int preferredOrientation = PreferencesActivity.preferencesSet.get(4);
    	if (preferredOrientation > 0) {
    		setRequestedOrientation(preferredOrientation == 1 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    	}
    	else {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    	}
    }

    Handler mHandler = new Handler() {
    	@Override
    	public void handleMessage(Message msg) {
			// obj must be non-null and its text an integer, or parseInt throws; a positive value
			// such as 1 shows the warning, and 0 hides it.
			if (Integer.parseInt(msg.obj.toString()) > 0) {
	    		statusView.setText(R.string.init_warning);
	    		statusView.setVisibility(View.VISIBLE);
			}
			else {
	    		statusView.setVisibility(View.GONE);
	    		statusView.setText(R.string.name_empty);
			}
        }
    };

    private void executePrepareData() {
		// The field is static, so this guard stops a second onCreate from starting another task
		// while one is still held.
		if (dataLoader == null) {
			dataLoader = new PrepareDataAsyncTask(mHandler);
			dataLoader.execute();
		}
    }


    public class PrepareDataAsyncTask extends AsyncTask<Void, Void, Void> {

        private Handler mHandler = null;

        public PrepareDataAsyncTask(Handler handler) {
            mHandler = handler;
        }

        @Override
        protected Void doInBackground(Void... params) {

        	em.sleepOnFirstOpen = true;
            em.setMigrationHandler(mHandler);
            // The database is only opened and closed; what matters is the work getWritableDatabase
            // does on this background thread, not the returned object.
            SQLiteDatabase db = em.getWritableDatabase();
            db.close();
            return null;
        }

        @Override
    	protected void onCancelled() {
            super.onCancelled();
    	}

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
			// Runs on the UI thread, and AsyncTask skips it for a cancelled task.
			startMain(null);
        }
	}


    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (dataLoader != null && dataLoader.getStatus() == AsyncTask.Status.RUNNING) {
    		dataLoader.cancel(true);
    	}
    	dataLoader = null;
    }

	public void startMain(Bundle extras) {
		    finish();
		    // Clearing the static field lets the next splash screen start a fresh task.
		    dataLoader = null;
		    Intent i = new Intent(this, MainActivity.class);
		    startActivity(i);
	}

}
