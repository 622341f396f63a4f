/*
 * Checks the ad banner on the main menu and on the help screen. It must be visible when
 * PreferencesTest.install has registered the package before startApp, and gone without that call.
 */
package com.ixsator.mushroomsberriesherbsfree;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import org.junit.Test;

public class BannerTest extends AppTestCase {

	@Test
	public void bannerShowsWithPlayServices() throws Exception {
		PreferencesTest.install("com.google.android.gms");
		MainActivity main = startApp();
		assertEquals(View.VISIBLE, main.findViewById(R.id.ad_view).getVisibility());
		// The help item starts HelpActivity, and open runs it so its own banner can be read.
		shadowOf(main).clickMenuItem(R.id.ic_menu_help);
		assertEquals(View.VISIBLE, open(main, HelpActivity.class).get().findViewById(R.id.ad_view).getVisibility());
	}

	@Test
	public void bannerStaysHiddenWithoutPlayServices() throws Exception {
		MainActivity main = startApp();
		assertEquals(View.GONE, main.findViewById(R.id.ad_view).getVisibility());
		shadowOf(main).clickMenuItem(R.id.ic_menu_help);
		assertEquals(View.GONE, open(main, HelpActivity.class).get().findViewById(R.id.ad_view).getVisibility());
	}
}
