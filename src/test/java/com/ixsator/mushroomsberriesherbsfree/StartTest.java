/*
 * Tests the first start. launchSplashSawWarning launches SplashActivity with the launcher intent
 * and holds back its background task. It then runs that task on a separate thread and handles
 * main-looper messages one at a time, to catch the init warning. assertData recounts items,
 * harvest periods, filters and parameters from the raw XML files and compares them with the row
 * counts in mbh_db. The upgrade tests first build an old database with the migration classes and
 * set its version, so the splash must bring it to version 5.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ixsator.mushroomsberriesherbsfree.database.EntityManager;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.Version20130310;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.Version20150604;
import com.ixsator.mushroomsberriesherbsfree.database.migrations.Version20160731;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class StartTest extends AppTestCase {

	@Test
	public void freshInstallShowsWarningFillsDatabaseAndOpensMainMenu() throws Exception {
		assertTrue(launchSplashSawWarning());
		assertData();
	}

	@Test
	public void version3DatabaseIsUpgradedBy4And5Only() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getDatabasePath("mbh_db").getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mbh_db"), null);
		EntityManager old = new EntityManager(context);
		// Builds the version 3 schema and data by running the three migrations directly. The file
		// is then set to user version 3 so the splash starts from there.
		new Version20130310().execute(old, db);
		new Version20150604().execute(old, db);
		new Version20160731().execute(old, db);
		db.setVersion(3);
		db.close();
		assertTrue(launchSplashSawWarning());
		assertData();
		// a started install runs no migration again and shows no warning
		freshProcess();
		assertFalse(launchSplashSawWarning());
		assertData();
	}

	@Test
	public void version1DatabaseWithoutAnItemOfTheFileIsUpgraded() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		context.getDatabasePath("mbh_db").getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("mbh_db"), null);
		new Version20130310().execute(new EntityManager(context), db);
		db.setVersion(1);
		// One item of category 1 is deleted and every title changed. Afterwards category 1 has 11
		// rows, against 12 in the raw file, so the deleted item is not added back, yet no title is
		// left as 'old'.
		db.execSQL("DELETE FROM item WHERE category_id=1 AND item_id=2");
		db.execSQL("UPDATE item SET title='old'");
		db.close();
		assertTrue(launchSplashSawWarning());
		db = SQLiteDatabase.openDatabase(context.getDatabasePath("mbh_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(5, db.getVersion());
		assertEquals(11, count(db, "item WHERE category_id=1"));
		assertEquals(0, count(db, "item WHERE title='old'"));
		db.close();
	}

	/** Launches as the launcher does; true when the init warning showed while the data loaded. */
	private boolean launchSplashSawWarning() throws Exception {
		// the data task starts once the screen is up, so no message is handled inside setup()
		final List<Runnable> held = new ArrayList<>();
		// Every AsyncTask execute is captured in held instead of run, so the data task can be
		// started at a chosen point.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		Activity splash = Robolectric.buildActivity(SplashActivity.class, RuntimeEnvironment.getApplication()
				.getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()))
				.setup().get();
		TextView warning = splash.findViewById(R.id.init_warning);
		String text = splash.getString(R.string.init_warning);
		boolean seen = false;
		// Runs the first held task on a real thread, so the main looper can be stepped here while
		// it works.
		new Thread(held.get(0)).start();
		long deadline = System.currentTimeMillis() + 60000;
		// SplashActivity.dataLoader turning null ends the wait, which is capped at 60 seconds.
		while (SplashActivity.dataLoader != null && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			// one message at a time, so a warning shown and hidden within one wait is still seen
			while (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				// The warning counts as seen only while it is visible and shows exactly the
				// init_warning text.
				seen |= warning.getVisibility() == View.VISIBLE && text.contentEquals(warning.getText());
			}
		}
		// After loading, the warning is hidden again and the splash is finishing. open then moves
		// on to the MainActivity that was started.
		assertEquals(View.GONE, warning.getVisibility());
		assertTrue(splash.isFinishing());
		open(splash, MainActivity.class);
		return seen;
	}

	private static void assertData() throws Exception {
		Set<String> items = new HashSet<>();
		int harvests = 0;
		for (int type = 1; type <= 3; type++) {
			NodeList nl = raw("type_" + type, "item");
			// type_1 has 12 items and types 2 and 3 have four each, which gives the 20 items
			// checked below.
			assertEquals(type == 1 ? 12 : 4, nl.getLength());
			for (int i = 0; i < nl.getLength(); i++) {
				// Items are keyed as category:id, the same form that filter and parameter rows are
				// matched against.
				items.add(type + ":" + text(nl.item(i), "id"));
				for (String tag : new String[] { "start", "poor", "mass", "end" }) {
					String periods = text(nl.item(i), tag);
					// Each of the four tags holds a comma-separated list of periods, counted as
					// one harvest row each. For example, "3,4" counts 2 and an empty tag counts 0.
					harvests += periods.isEmpty() ? 0 : periods.split(",").length;
				}
			}
		}
		int filters = 0;
		NodeList nl = raw("type_filter", "filter");
		for (int i = 0; i < nl.getLength(); i++) {
			// Filter rows whose category:item is not among the raw items are left out of the
			// count.
			if (items.contains(text(nl.item(i), "category") + ":" + text(nl.item(i), "item"))) {
				for (String v : text(nl.item(i), "values").split("\\s*,\\s*")) {
					// Values are split on commas with any surrounding spaces. Empty pieces are
					// skipped, so an empty values tag, which splits to one empty string, adds 0.
					filters += v.isEmpty() ? 0 : 1;
				}
			}
		}
		int parameters = 0;
		nl = raw("type_parameter", "parameter");
		for (int i = 0; i < nl.getLength(); i++) {
			String category = text(nl.item(i), "category");
			if (items.contains(category + ":" + text(nl.item(i), "item"))) {
				// Unlike filters, every piece here counts, even an empty one, unless the link
				// check below drops it.
				for (String v : text(nl.item(i), "values").split("\\s*,\\s*")) {
					// name 1 links another item of the category: links to missing items are dropped
					parameters += !"1".equals(text(nl.item(i), "name")) || items.contains(category + ":" + v) ? 1 : 0;
				}
			}
		}
		SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication()
				.getDatabasePath("mbh_db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(5, db.getVersion());
		assertEquals(20, items.size());
		// The expected counts come from the XML files, so only the 20 items and the per-type sizes
		// are fixed numbers here.
		assertEquals(items.size(), count(db, "item"));
		assertEquals(harvests, count(db, "harvest"));
		assertEquals(filters, count(db, "item_filter"));
		assertEquals(parameters, count(db, "item_parameter"));
		db.close();
	}

	private static int count(SQLiteDatabase db, String table) {
		// The table argument is pasted into the query, so callers can pass a table followed by a
		// WHERE clause.
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + table, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	private static NodeList raw(String name, String tag) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new File("src/main/res/raw/" + name + ".xml")).getElementsByTagName(tag);
	}

	private static String text(org.w3c.dom.Node node, String tag) {
		NodeList nl = ((Element) node).getElementsByTagName(tag);
		// A missing tag reads as an empty string. Otherwise the text of the first match is
		// returned, trimmed.
		return nl.getLength() == 0 ? "" : nl.item(0).getTextContent().trim();
	}
}
