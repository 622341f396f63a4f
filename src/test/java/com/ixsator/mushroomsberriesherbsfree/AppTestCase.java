/*
 * The helpers chain together. startApp runs the launcher screen, waits for its loader, and hands
 * over to the main menu through open. Every later step reuses open to follow a tap to the screen
 * it starts. em reaches the database of a screen that is an EntityManagerActivity. harvestNow and
 * inSeasonNow write harvest rows keyed to today's month and ten-day decade, so season filters
 * match whatever day the tests run on.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.ixsator.mushroomsberriesherbsfree.app.Common;
import com.ixsator.mushroomsberriesherbsfree.app.ListItems;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.EntityManagerActivity;
import com.ixsator.mushroomsberriesherbsfree.database.Harvest;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/**
 * Runs the app under Robolectric: clears the process-wide state the app keeps in static fields, so
 * each test starts like a fresh process, and drives screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	@Before
	public void freshProcess() {
		ReflectionHelpers.setStaticField(EntityManagerActivity.class, "em", null);
		ReflectionHelpers.setStaticField(ListItems.class, "items", null);
		ReflectionHelpers.setStaticField(ListItems.class, "filterData", null);
		ReflectionHelpers.setStaticField(LocationActivity.class, "isFirstRun", true);
		ReflectionHelpers.setStaticField(LocationActivity.class, "isLocationEnabled", true);
		ReflectionHelpers.setStaticField(LocationActivity.class, "isUpdatesRunning", false);
		ReflectionHelpers.setStaticField(LocationActivity.class, "latitude", null);
		ReflectionHelpers.setStaticField(LocationActivity.class, "longitude", null);
		ReflectionHelpers.setStaticField(LocationActivity.class, "navSetIndex", 0);
		ReflectionHelpers.setStaticField(LocationActivity.class, "navSetIncreaseAccuracyCounter", 0);
		ReflectionHelpers.setStaticField(LocationActivity.class, "lastUpdateTime", 0L);
		Common.OPEN_ACTIVITIES_COUNT = 0;
		// Each name is a static field of PreferencesActivity set to null. A misspelled name makes
		// ReflectionHelpers throw instead of being skipped.
		for (String field : new String[] {"preferencesSet", "PREF_FONT_SIZE_OPTIONS", "PREF_THEME_OPTIONS",
				"PREF_COLOR_OPTIONS", "PREF_CALENDAR_OPTIONS", "PREF_NAVIGATOR_OPTIONS", "PREF_MAP_TYPE_OPTIONS",
				"PREF_ORIENTATION_OPTIONS", "PREF_THEME_IDS", "PREF_COLOR_IDS", "PREF_MAP_TYPE_IDS",
				"PREF_FONT_SIZE_RATIOS"}) {
			ReflectionHelpers.setStaticField(PreferencesActivity.class, field, null);
		}
		ItemActivity.clearStaticInitials();
		ReflectionHelpers.setStaticField(ItemActivity.class, "orientation", 0);
		ReflectionHelpers.setStaticField(FullScreenImageActivity.class, "pos", 0);
		SearchActivity.clearFilter();
		// Nulling the loader here means the wait in startApp only sees a loader that the new
		// launcher screen sets.
		SplashActivity.dataLoader = null;
	}

	/**
	 * Launches the app as the launcher does and returns the main menu it ends on.
	 */
	protected static MainActivity startApp() throws Exception {
		// The launch intent comes from the manifest, so the test starts whichever class is
		// declared as the entry screen.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
		// Waits at most 60 seconds for SplashActivity.dataLoader to be null again. Each pass
		// sleeps 20 ms and then runs the main looper's queued tasks. Past the deadline it goes on,
		// and open fails if the main menu was not started.
		long deadline = System.currentTimeMillis() + 60000;
		while (SplashActivity.dataLoader != null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return (MainActivity) open(splash, MainActivity.class).get();
	}

	/**
	 * Starts the screen that the given one asked for, checking that it is of the expected class.
	 */
	protected static <T extends Activity> ActivityController<T> open(Activity from, Class<T> expected) {
		// getNextStartedActivity removes the intent, so each started screen can be opened only
		// once. A missing or different intent fails and names both the expected class and what was
		// started.
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !expected.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + intent);
		}
		// setup runs create, start, post-create, resume and visible.
		return Robolectric.buildActivity(expected, intent).setup();
	}

	protected static EntityManager em(Activity activity) {
		// A screen that is not an EntityManagerActivity fails here with ClassCastException.
		return ((EntityManagerActivity) activity).getEntityManager();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A harvest row of the item (row id) for this month (zero-based) and decade (1: days 1-10,
	 * 2: 11-20, 3: 21-31).
	 */
	protected static Harvest harvestNow(int itemId, int type) {
		Date now = new Date();
		// On 15 March, month is 2 and day 15 is above 10 but at most 20, so the decade is 2.
		return new Harvest().setItemId(itemId).setType(type).setMonth(now.getMonth()).setDecade(now.getDate() <= 10 ? 1 : now.getDate() <= 20 ? 2 : 3);
	}

	/**
	 * Leaves exactly the given items in season now, with the given harvest type.
	 */
	protected static void inSeasonNow(EntityManager em, int type, int... itemIds) {
		Harvest now = harvestNow(0, type);
		// Deletes every item's harvest rows for today's month and decade, so only the given ids
		// are in season today. With no ids, nothing is.
		em.write("DELETE FROM harvest WHERE month=" + now.getMonth() + " AND decade=" + now.getDecade());
		for (int id : itemIds) {
			// The one Harvest object is reused, with its item id changed before each persist.
			em.persist(now.setItemId(id));
		}
	}
}
