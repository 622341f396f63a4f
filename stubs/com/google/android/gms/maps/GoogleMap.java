/* Stand-in for Google Play services' GoogleMap: draws nothing, keeps what the app sets on it. */
package com.google.android.gms.maps;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	private final UiSettings uiSettings = new UiSettings();
	private final List<Marker> markers = new ArrayList<Marker>();
	private int nextMarkerId = 0;
	private boolean myLocationEnabled;
	private int mapType;
	private OnMarkerClickListener onMarkerClickListener;
	private OnMapClickListener onMapClickListener;
	private LocationSource locationSource;
	private Location myLocation;
	private LatLng cameraTarget;

	private final LocationSource.OnLocationChangedListener locationListener =
			new LocationSource.OnLocationChangedListener() {
		@Override
		public void onLocationChanged(Location location) {
			myLocation = location;
		}
	};

	GoogleMap() {
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	/**
	 * The stub never calls either click listener, whereas the real map calls them when the user
	 * taps a marker or the map.
	 */
	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		onMarkerClickListener = listener;
	}

	public void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	public void setLocationSource(LocationSource source) {
		if (locationSource != null) {
			locationSource.deactivate();
		}
		locationSource = source;
		if (source != null) {
			source.activate(locationListener);
		}
	}

	/**
	 * Takes the target at once, with no animation.
	 */
	public void animateCamera(CameraUpdate update) {
		cameraTarget = update.getTarget();
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker("m" + nextMarkerId++, options, markers);
		markers.add(marker);
		return marker;
	}
}
