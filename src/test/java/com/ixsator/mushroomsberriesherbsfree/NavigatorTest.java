/*
 * Drives the navigator screen, LocationActivity, through the shadow location manager and the map
 * fragment. It checks which provider and update profile are registered as providers switch and
 * locations arrive. It also covers saving pins from the current position or a tapped spot, showing
 * stored pins as markers with an info dialog, and the compass and share menu items. Each test
 * opens the navigator through navigator(), which first sets the providers and last known position
 * and destroys the previous navigator. Map state, listeners and the activity's static fields are
 * reached by reflection on their field names, and pins are written and read through em(...).
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ixsator.mushroomsberriesherbsfree.database.Entity;
import com.ixsator.mushroomsberriesherbsfree.database.Item;
import com.ixsator.mushroomsberriesherbsfree.database.ItemRepository;
import com.ixsator.mushroomsberriesherbsfree.database.MapPoint;
import com.ixsator.mushroomsberriesherbsfree.database.MapPointRepository;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.List;

/**
 * The navigator: provider choice and profiles, pins on the map stand-in, pin info, menu.
 */
public class NavigatorTest extends AppTestCase {

	/**
	 * Short names for the two providers whose on or off state the tests switch.
	 */
	private static final String GPS = LocationManager.GPS_PROVIDER;
	private static final String NET = LocationManager.NETWORK_PROVIDER;

	/**
	 * Shared between helpers within one test. main is started when first needed and then reused,
	 * and nav holds the open navigator so navigator() can destroy it before opening another.
	 */
	private MainActivity main;
	private ActivityController<LocationActivity> nav;

	@Test
	public void userSavesPinAndSeesHowFarItIs() throws Exception {
		LocationActivity a = navigator(true, true, at(NET, 53.9, 27.56));
		shadowOf(a).clickMenuItem(R.id.ic_menu_location);
		// The location menu item opens the new-pin dialog, and the pin is saved at the current
		// position.
		save(dialog(), "Car");
		// The new location lies 0.00765 degrees further east and pulls the camera there. At
		// latitude 53.9 a degree of longitude is about 65.73 km, so the saved pin is then about
		// 502.9 m away.
		lm().simulateLocation(at(NET, 53.9, 27.56765));
		idle();
		assertEquals(27.56765, ((LatLng) ReflectionHelpers.getField(map(a), "cameraTarget")).longitude, 1e-9);
		AlertDialog info = tapMarker(a, markers(a).get(0));
		assertEquals("Car", text(info, R.id.alertTitle));
		// The info text ends with the distance in metres to one decimal. The message argument
		// shows the full text if the check fails.
		assertTrue(text(info, R.id.text), text(info, R.id.text).endsWith(": 502.9 m"));
	}

	@Test
	public void firstOpenWithGpsOffOffersLocationSettings() throws Exception {
		// GPS off, network on and no last location, so the first open offers location settings
		// with both the GPS and Wi-Fi lines.
		LocationActivity a = navigator(false, true, null);
		AlertDialog alert = dialog();
		assertEquals(View.VISIBLE, alert.findViewById(R.id.gps).getVisibility());
		assertEquals(View.VISIBLE, alert.findViewById(R.id.wifi).getVisibility());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The positive button starts the system location source settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
		// Shown once per process; with Wi-Fi connected its line stays hidden.
		ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		// A second open must add no dialog, because the first-run flag is static. Only after the
		// flag is set back by reflection does the dialog return, now without the Wi-Fi line
		// because Wi-Fi reports connected.
		int shown = ShadowDialog.getShownDialogs().size();
		navigator(false, true, null);
		assertEquals(shown, ShadowDialog.getShownDialogs().size());
		ReflectionHelpers.setStaticField(LocationActivity.class, "isFirstRun", true);
		navigator(false, true, null);
		assertEquals(View.VISIBLE, dialog().findViewById(R.id.gps).getVisibility());
		assertEquals(View.GONE, dialog().findViewById(R.id.wifi).getVisibility());
	}

	@Test
	public void providerFollowsWhatIsSwitchedOn() throws Exception {
		// Coarse profile with both on: network; when it goes off, passive even though GPS is on, and
		// network coming back changes nothing.
		LocationActivity a = navigator(true, true, null);
		// Strings read "provider interval-ms/distance-m", as built by registered.
		assertEquals("network 20000/20.0", registered(a));
		lm().setProviderEnabled(NET, false);
		idle();
		assertEquals("passive 20000/20.0", registered(a));
		lm().setProviderEnabled(NET, true);
		idle();
		assertEquals("passive 20000/20.0", registered(a));
		// Fine profile: GPS; GPS off moves it to network, GPS on again brings it back.
		fixAfter(a, 16);
		assertEquals("gps 10000/10.0", fixAfter(a, 5));
		lm().setProviderEnabled(GPS, false);
		idle();
		assertEquals("network 10000/10.0", registered(a));
		lm().setProviderEnabled(GPS, true);
		idle();
		assertEquals("gps 10000/10.0", registered(a));
		// Both off: passive.
		a = navigator(false, false, null);
		assertEquals("passive 20000/20.0", registered(a));
	}

	@Test
	public void fixesStepTheProfileByTheirIntervalAndTheSetting() throws Exception {
		LocationActivity a = navigator(true, true, null);
		// Setting "medium": a fast fix steps finer up to profile 1, a late one coarser.
		assertEquals("network 20000/20.0", fixAfter(a, 16));
		assertEquals("gps 10000/10.0", fixAfter(a, 5));
		assertEquals("gps 10000/10.0", fixAfter(a, 5));
		assertEquals("network 20000/20.0", fixAfter(a, 16));
		// "High": the third fix in a row below the setting steps finer even when late.
		PreferencesActivity.preferencesSet.set(3, 2);
		assertEquals("network 20000/20.0", fixAfter(a, 16));
		assertEquals("network 20000/20.0", fixAfter(a, 16));
		assertEquals("gps 10000/10.0", fixAfter(a, 16));
		// After three late locations have stepped up to 10000/10, a fast one reaches the finest
		// profile, 5000/5.
		assertEquals("gps 5000/5.0", fixAfter(a, 5));
		// "Low": a profile above the setting drops to it, and fast fixes no longer step finer.
		PreferencesActivity.preferencesSet.set(3, 0);
		// Under "Low" the 5000/5 profile drops straight to 20000/20 and stays there on fast
		// locations.
		assertEquals("network 20000/20.0", fixAfter(a, 5));
		assertEquals("network 20000/20.0", fixAfter(a, 5));
	}

	@Test
	public void positionFromProviderIsWhereMenuPinAndShareGo() throws Exception {
		LocationActivity a = navigator(true, true, at(NET, 53.9, 27.56));
		// The pin and the share text must use this newer location, not the last known one the
		// navigator opened with.
		lm().simulateLocation(at(NET, 53.95, 27.6));
		idle();
		shadowOf(a).clickMenuItem(R.id.ic_menu_location);
		save(dialog(), "Here");
		MapPoint p = (MapPoint) points(a).get(0);
		assertEquals(53.95, p.getLatitude(), 1e-9);
		assertEquals(27.6, p.getLongitude(), 1e-9);
		shadowOf(a).clickMenuItem(R.id.ic_menu_share);
		Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		// The share intent is wrapped in a chooser, so the send intent is read from its
		// EXTRA_INTENT.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("53.95, 27.6."));
	}

	@Test
	public void savedPinsShowAsMarkersWithTheirInfo() throws Exception {
		main = startApp();
		Item deathCap = item("Death cap");
		// Stores one pin linked to an item with icon 5 and one bare pin with item 0, icon 0 and
		// empty texts. Both exist before the navigator opens, so they must be loaded as markers at
		// start.
		pin(deathCap.getId(), 5, "Bad spot", "Under oaks", 53.9138, 27.56);
		pin(0, 0, "", "", 53.90765, 27.56);
		LocationActivity a = navigator(true, true, at(NET, 53.9, 27.56));
		List<Marker> markers = markers(a);
		assertEquals(2, markers.size());
		Marker linked = markers.get(0);
		assertEquals("Bad spot", linked.getTitle());
		assertEquals("Under oaks", linked.getSnippet());
		assertEquals(R.drawable.pin5, icon(linked));
		// icon returns 0 here because the bare pin's marker has no icon descriptor.
		assertEquals(0, icon(markers.get(1)));

		AlertDialog info = tapMarker(a, linked);
		assertEquals("Bad spot", text(info, R.id.alertTitle));
		// From 53.9 to 53.9138 on the same meridian is about 1536 m, shown as "1.5 km". The bare
		// pin at 53.90765 is about 851.5 m away and stays in metres.
		assertEquals("Under oaks\n\nDistance: 1.5 km", text(info, R.id.text).trim());
		assertEquals("Death cap", text(info, R.id.title));
		// Tapping the item row starts ItemActivity with the item's database id as its "id" extra.
		info.findViewById(R.id.container_list_item).performClick();
		Intent item = shadowOf(a).getNextStartedActivity();
		assertEquals(ItemActivity.class.getName(), item.getComponent().getClassName());
		assertEquals(deathCap.getId(), item.getIntExtra("id", 0));

		info = tapMarker(a, markers.get(1));
		assertEquals(a.getString(R.string.navigator_unknown_pin), text(info, R.id.alertTitle));
		assertEquals("Distance: 851.5 m", text(info, R.id.text));
		assertEquals(View.GONE, info.findViewById(R.id.container_list_item).getVisibility());
		// The negative button deletes the pin. markers still refers to the list read earlier, so
		// its size of 1 shows the marker was removed from that same list.
		info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(1, points(a).size());
		assertEquals(1, markers.size());
		assertEquals("Bad spot", ((MapPoint) points(a).get(0)).getName());
	}

	@Test
	public void newPointTakesPinItemAndPositionOrTappedSpot() throws Exception {
		LocationActivity a = navigator(true, true, at(NET, 53.9, 27.56));
		shadowOf(a).clickMenuItem(R.id.ic_menu_location);
		AlertDialog create = dialog();
		// The pin button lists 12 icons. Row 6 picks pin7, which is saved as icon 7.
		create.findViewById(R.id.pin).performClick();
		ListView pins = (ListView) dialog().findViewById(R.id.listview);
		assertEquals(12, pins.getAdapter().getCount());
		shadowOf(pins).performItemClick(6);
		assertEquals(R.drawable.pin7, shadowOf(((ImageButton) create.findViewById(R.id.pin)).getDrawable()).getCreatedFromResId());
		TextView item = (TextView) create.findViewById(R.id.item);
		pickItem(item, "Honey fungus");
		assertEquals("Honey fungus", item.getText().toString());
		assertEquals(a.getResources().getColor(R.color.edibility2), item.getCurrentTextColor());
		// Clicking the item field again and pressing neutral in its list clears the item, so the
		// field shows the "other" text.
		item.performClick();
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		idle();
		assertEquals(a.getString(R.string.navigator_point_other), item.getText().toString());
		// Picking another item recolours the field by edibility, here edibility6.
		pickItem(item, "Fly agaric");
		assertEquals(a.getResources().getColor(R.color.edibility6), item.getCurrentTextColor());
		((EditText) create.findViewById(R.id.description)).setText(" by the birch ");
		// With an empty name the point takes the item's title, the description is trimmed, and the
		// position comes from the last known location.
		save(create, "");
		MapPoint p = (MapPoint) points(a).get(0);
		assertEquals(7, p.getIcon());
		assertEquals(item("Fly agaric").getId(), p.getItemId());
		assertEquals("Fly agaric", p.getName());
		assertEquals("by the birch", p.getDescription());
		assertEquals(53.9, p.getLatitude(), 1e-9);
		assertEquals(27.56, p.getLongitude(), 1e-9);
		assertEquals("Fly agaric", markers(a).get(0).getTitle());
		assertEquals(R.drawable.pin7, icon(markers(a).get(0)));

		// The click listener is pulled from the map by reflection and called as a tap. It opens
		// the new-pin dialog for the tapped coordinates.
		GoogleMap.OnMapClickListener tap = ReflectionHelpers.getField(map(a), "onMapClickListener");
		tap.onMapClick(new LatLng(54.1, 28.2));
		save(dialog(), "Tapped");
		p = (MapPoint) points(a).get(1);
		assertEquals("Tapped", p.getName());
		assertEquals(54.1, p.getLatitude(), 1e-9);
		assertEquals(28.2, markers(a).get(1).getPosition().longitude, 1e-9);
	}

	@Test
	public void withoutPositionOnlyMapTapSaves() throws Exception {
		main = startApp();
		pin(0, 1, "Old", "", 53.91, 27.56);
		LocationActivity a = navigator(true, true, null);
		// With no position known, the distance reads "unknown".
		assertTrue(text(tapMarker(a, markers(a).get(0)), R.id.text).endsWith(": unknown"));
		shadowOf(a).clickMenuItem(R.id.ic_menu_share);
		// Sharing with no position shows the error dialog and starts nothing. Saving from the menu
		// fails the same way and stores no point, so only a map tap, which carries its own
		// coordinates, can save.
		assertError(a);
		assertNull(shadowOf(a).getNextStartedActivity());
		shadowOf(a).clickMenuItem(R.id.ic_menu_location);
		save(dialog(), "Nowhere");
		assertError(a);
		assertEquals(1, points(a).size());
		GoogleMap.OnMapClickListener tap = ReflectionHelpers.getField(map(a), "onMapClickListener");
		tap.onMapClick(new LatLng(54.1, 28.2));
		save(dialog(), "Tapped");
		assertEquals(54.1, ((MapPoint) points(a).get(1)).getLatitude(), 1e-9);
		assertEquals(2, markers(a).size());
	}

	@Test
	@Config(shadows = MapReadyAfterOnCreate.class, instrumentedPackages = "com.google.android.gms.maps")
	public void mapReadyOnlyAtResumeShowsAndKeepsPins() throws Exception {
		main = startApp();
		pin(0, 1, "Old", "", 53.91, 27.56);
		// The counter is reset so the activity's first getMap call gets null. Later calls,
		// including this test's own map(a), get the real map.
		MapReadyAfterOnCreate.calls = 0;
		LocationActivity a = navigator(true, true, at(NET, 53.9, 27.56));
		assertEquals("Old", markers(a).get(0).getTitle());
		shadowOf(a).clickMenuItem(R.id.ic_menu_location);
		// A pin saved after the map became ready must join the markers loaded late, as the second
		// marker.
		save(dialog(), "New");
		assertEquals(2, points(a).size());
		assertEquals("New", markers(a).get(1).getTitle());
	}

	/** The map fragment gives no map at its first call, as while the map is still loading. */
	@Implements(SupportMapFragment.class)
	public static class MapReadyAfterOnCreate {
		/**
		 * Static, so it counts getMap calls across activities and must be reset before each use.
		 */
		static int calls;
		@RealObject
		private SupportMapFragment fragment;

		@Implementation
		protected GoogleMap getMap() {
			// Returns null only on the first call, and the fragment's own map field after that.
			return calls++ == 0 ? null : (GoogleMap) ReflectionHelpers.getField(fragment, "map");
		}
	}

	@Test
	public void compassSwitchesUpdatesAndShareSendsPosition() throws Exception {
		LocationActivity a = navigator(true, true, at(NET, 53.9, 27.56));
		// A MenuBuilder is built and filled by the activity so the compass item and its icon can
		// be read and selected.
		Menu menu = new MenuBuilder(a);
		a.onCreateOptionsMenu(menu);
		MenuItem compass = menu.findItem(R.id.ic_menu_compass);
		// One selection switches location off: the map's location layer is off, the icon becomes
		// crosshairs, and no listener is registered.
		a.onOptionsItemSelected(compass);
		assertFalse((Boolean) ReflectionHelpers.getField(map(a), "myLocationEnabled"));
		assertEquals(R.drawable.ic_crosshairs, shadowOf(compass.getIcon()).getCreatedFromResId());
		assertIgnoresFixes(a);
		// Off stays off after a pause and resume, and after closing and reopening the navigator.
		nav.pause().resume();
		assertIgnoresFixes(a);
		a = navigator(true, true, at(NET, 53.9, 27.56));
		assertIgnoresFixes(a);
		assertFalse((Boolean) ReflectionHelpers.getField(map(a), "myLocationEnabled"));
		Menu rebuilt = new MenuBuilder(a);
		a.onCreateOptionsMenu(rebuilt);
		compass = rebuilt.findItem(R.id.ic_menu_compass);
		assertEquals(R.drawable.ic_crosshairs, shadowOf(compass.getIcon()).getCreatedFromResId());
		// Selecting again switches location back on. Network is registered, the layer returns, and
		// the icon becomes crosshairs_gps, which survives a pause and resume.
		a.onOptionsItemSelected(compass);
		assertEquals("network 20000/20.0", registered(a));
		assertTrue((Boolean) ReflectionHelpers.getField(map(a), "myLocationEnabled"));
		assertEquals(R.drawable.ic_crosshairs_gps, shadowOf(compass.getIcon()).getCreatedFromResId());
		nav.pause().resume();
		assertEquals("network 20000/20.0", registered(a));

		shadowOf(a).clickMenuItem(R.id.ic_menu_share);
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The share text carries the last known position, 53.9, 27.56.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("My position: 53.9, 27.56."));
	}

	/** With location off nothing is registered, and a fix moves neither the camera nor the position. */
	private static void assertIgnoresFixes(LocationActivity a) {
		// An empty listener list shows nothing is registered with any provider.
		assertTrue(lm().getLocationUpdateListeners().isEmpty());
		LatLng camera = ReflectionHelpers.getField(map(a), "cameraTarget");
		lm().simulateLocation(at(NET, 54.5, 28.1));
		idle();
		assertEquals(camera, ReflectionHelpers.getField(map(a), "cameraTarget"));
		// The static longitude must still hold 27.56 from the opening position, not the 28.1 just
		// simulated.
		assertEquals(27.56, (Double) ReflectionHelpers.getStaticField(LocationActivity.class, "longitude"), 1e-9);
		// The simulated fix became the last known one; the earlier one is put back.
		lm().setLastKnownLocation(NET, at(NET, 53.9, 27.56));
	}

	/** Switches the providers, sets the last known position and opens the navigator from the main menu. */
	private LocationActivity navigator(boolean gps, boolean net, Location last) throws Exception {
		// Provider states and the last network location are set before opening so they are in
		// place when the navigator starts. A null last location leaves it with no position.
		lm().setProviderEnabled(GPS, gps);
		lm().setProviderEnabled(NET, net);
		lm().setLastKnownLocation(NET, last);
		if (main == null) {
			main = startApp();
		}
		if (nav != null) {
			// The earlier navigator is destroyed first, so two navigators are never alive at once.
			nav.pause().stop().destroy();
		}
		main.findViewById(R.id.button_navigator).performClick();
		nav = open(main, LocationActivity.class);
		idle();
		return nav.get();
	}

	private static ShadowLocationManager lm() {
		return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
	}

	private static Location at(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Each location is stamped with the current time.
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The provider the navigator uses now, with the time and distance it registered there. */
	private static String registered(LocationActivity a) {
		String provider = ReflectionHelpers.getField(a, "provider");
		// Only the first request registered for the current provider is read.
		List<ShadowLocationManager.RoboLocationRequest> requests = lm().getLegacyLocationRequests(provider);
		LocationRequest request = requests.get(0).getLocationRequest();
		return provider + " " + request.getMinUpdateIntervalMillis() + "/" + request.getMinUpdateDistanceMeters();
	}

	/** Hands the registered listener a fix as if the one before came the given seconds earlier. */
	private static String fixAfter(LocationActivity a, int seconds) {
		// Setting lastUpdateTime to now minus the given seconds makes the activity see that gap;
		// 16 gives a stamp 16000 ms old. onLocationChanged is then called directly, not through
		// the location manager.
		ReflectionHelpers.setStaticField(LocationActivity.class, "lastUpdateTime", System.currentTimeMillis() - seconds * 1000L);
		a.onLocationChanged(at(NET, 53.9, 27.56));
		return registered(a);
	}

	private static GoogleMap map(LocationActivity a) {
		// The map is looked up from the fragment on every call, so it always reflects the current
		// activity.
		return ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	private static List<Marker> markers(LocationActivity a) {
		return ReflectionHelpers.getField(map(a), "markers");
	}

	private static int icon(Marker marker) {
		Object icon = ReflectionHelpers.getField(marker, "icon");
		// A marker without an icon descriptor gives 0, and otherwise the descriptor's resourceId.
		return icon == null ? 0 : (Integer) ReflectionHelpers.getField(icon, "resourceId");
	}

	private static AlertDialog tapMarker(LocationActivity a, Marker marker) {
		GoogleMap.OnMarkerClickListener listener = ReflectionHelpers.getField(map(a), "onMarkerClickListener");
		// The listener must report the tap as handled, and the info dialog is then the latest
		// dialog.
		assertTrue(listener.onMarkerClick(marker));
		return dialog();
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void save(AlertDialog create, String name) {
		((EditText) create.findViewById(R.id.name)).setText(name);
		// idle runs the posted work so the point is stored before the caller checks it.
		create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	private static void pickItem(TextView itemField, String title) {
		itemField.performClick();
		ListView list = (ListView) dialog().findViewById(R.id.listview);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Rows are maps with a "title" key. A title that is not offered raises AssertionError.
			if (title.equals(((HashMap<String, String>) list.getAdapter().getItem(i)).get("title"))) {
				shadowOf(list).performItemClick(i);
				return;
			}
		}
		throw new AssertionError(title + " not offered");
	}

	private static void assertError(Activity a) {
		// The latest dialog must carry the error title and the point alert message.
		assertEquals(a.getString(R.string.error_title), text(dialog(), R.id.alertTitle));
		assertEquals(a.getString(R.string.navigator_point_alert_text), text(dialog(), android.R.id.message));
	}

	private Item item(String title) {
		// Scans every stored item for an exact title match. It needs main already set, so callers
		// start the app or the navigator first.
		for (Entity entity : em(main).findAll(ItemRepository.getInstance())) {
			if (title.equals(((Item) entity).getTitle())) {
				return (Item) entity;
			}
		}
		throw new AssertionError(title);
	}

	private void pin(int itemId, int icon, String name, String description, double latitude, double longitude) {
		// An itemId of 0 leaves the pin unlinked, like the bare pins above that show the
		// unknown-pin title and no item row.
		em(main).persist(new MapPoint().setItemId(itemId).setIcon(icon).setName(name).setDescription(description)
				.setLatitude(latitude).setLongitude(longitude));
	}

	private static List<Entity> points(Activity a) {
		// Tests index this list with get(0) and get(1) and so rely on it coming back in storage
		// order.
		return em(a).findAll(MapPointRepository.getInstance());
	}
}
