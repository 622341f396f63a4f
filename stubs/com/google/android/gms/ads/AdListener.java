/* Stand-in for Google Play services' AdListener: callbacks an AdView sends about its ad. */
package com.google.android.gms.ads;

public class AdListener {

	public void onAdLoaded() {
	}
}
