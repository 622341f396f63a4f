/* Stand-in for Google Play services' Marker: a pin on a map, kept in that map's list of markers. */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final String id;
	private final String title;
	private final String snippet;
	private final LatLng position;
	private final BitmapDescriptor icon;
	private final List<Marker> markers;

	/* Made by the map's addMarker; markers is the map's list, which remove() takes this off. */
	public Marker(String id, MarkerOptions options, List<Marker> markers) {
		this.id = id;
		this.title = options.title;
		this.snippet = options.snippet;
		this.position = options.position;
		this.icon = options.icon;
		this.markers = markers;
	}

	public String getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public LatLng getPosition() {
		return position;
	}

	public void remove() {
		markers.remove(this);
	}
}
