/* Stand-in for Google Play services' CameraUpdate: the position a camera move goes to. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

	private final LatLng target;

	CameraUpdate(LatLng target) {
		this.target = target;
	}

	LatLng getTarget() {
		return target;
	}
}
