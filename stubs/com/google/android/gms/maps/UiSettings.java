/* Stand-in for Google Play services' UiSettings: keeps a map's control settings. */
package com.google.android.gms.maps;

/**
 * Settings only stored here; no map gestures or controls change, unlike the real class.
 */
public class UiSettings {

	private boolean allGesturesEnabled;
	private boolean compassEnabled;
	private boolean myLocationButtonEnabled;
	private boolean indoorLevelPickerEnabled;
	private boolean mapToolbarEnabled;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setIndoorLevelPickerEnabled(boolean enabled) {
		indoorLevelPickerEnabled = enabled;
	}

	public void setMapToolbarEnabled(boolean enabled) {
		mapToolbarEnabled = enabled;
	}
}
