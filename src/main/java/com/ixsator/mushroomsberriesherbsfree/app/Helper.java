package com.ixsator.mushroomsberriesherbsfree.app;

import android.app.Activity;

public class Helper {

	/**
	 * Plays the enter and exit animations of the screen change.
	 */
	public static void overridePendingTransition(Activity activity, int enterAnim, int exitAnim) {
		activity.overridePendingTransition(enterAnim, exitAnim);
	}
}
