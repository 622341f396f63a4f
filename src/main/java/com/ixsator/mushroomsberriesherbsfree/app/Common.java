/*
 * Static helpers whose only state is the open-screen counter. Every dialog builder here themes its
 * builder through a ContextThemeWrapper with the same dialog style. The selector and text dialogs
 * return nothing: they report the user's answer later, through callbacks on AbstractActivity, when
 * a button or row is tapped. The rest are small functions over arrays, text, numbers, raw
 * resources, bitmaps and the device configuration, plus package lookups through the package
 * manager.
 */
package com.ixsator.mushroomsberriesherbsfree.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.app.AlertDialog;
import android.support.v7.internal.view.ContextThemeWrapper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.EditText;

import com.ixsator.mushroomsberriesherbsfree.AbstractActivity;
import com.ixsator.mushroomsberriesherbsfree.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;

/**
 * Helpers shared by the screens: dialogs, array and text utilities, resources and device checks.
 */
public class Common {

	/**
	 * Open screens; AbstractActivity raises it in onCreate and lowers it in onDestroy.
	 */
	public static int OPEN_ACTIVITIES_COUNT = 0;

	/**
	 * Asks whether to leave the app; yes finishes the screen, no closes the dialog.
	 */
	public static void openExitDialog(final Activity activity) {
		AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyDialog));
		adb.setTitle(R.string.app_name);
		adb.setMessage(R.string.exit_text);
		adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				activity.finish();
			}
		});
		adb.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		adb.show();
	}

	/**
	 * Plain message. A button resource of 0 means the second button is never added, so the null
	 * listener is never used.
	 */
	public static void openInfoDialog(Activity activity, int titleResId, int textResId) {
		openInfoDialog(activity, titleResId, textResId, 0, null);
	}

	/**
	 * A message with an OK button; a button resource above 0 adds a second button with the
	 * listener.
	 */
	public static void openInfoDialog(Activity activity, int titleResId, int textResId, int buttonResId,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyDialog));
		adb.setTitle(titleResId);
		adb.setMessage(textResId);
		adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		// Resource ids are positive, so 0 serves as the marker for no second button.
		if (buttonResId > 0) {
			adb.setPositiveButton(buttonResId, listener);
		}
		adb.show();
	}

	/**
	 * Lists the options under the title; a tap closes the dialog and reports the index to
	 * onSelectorDialogClicked with the title as the key.
	 */
	public static void openSelectorDialog(final AbstractActivity activity, View view, String[] options,
			final int titleResId) {
		AlertDialog.Builder adb = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyDialog));
		adb.setTitle(titleResId);
		adb.setItems(options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The index is zero-based into options. Passing the title back lets one
				// onSelectorDialogClicked tell several selectors apart.
				activity.onSelectorDialogClicked(titleResId, which);
			}
		});
		// A null listener on the negative button just dismisses the dialog.
		adb.setNegativeButton(R.string.close, null);
		adb.show();
	}

	/**
	 * An edit box holding the text; save reports the edited text to onTextDialogChanged.
	 */
	public static void openTextDialog(final AbstractActivity activity, String text, int titleResId) {
		ContextThemeWrapper ctw = new ContextThemeWrapper(activity, R.style.MyDialog);
		// The edit box is built on the themed context so it takes the dialog style.
		final EditText editText = new EditText(ctw);
		editText.setText(text);
		AlertDialog.Builder adb = new AlertDialog.Builder(ctw);
		adb.setTitle(titleResId);
		adb.setView(editText);
		adb.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The text is read when save is tapped, so it carries the user's edits. Cancel
				// calls nothing, so onTextDialogChanged runs only on save.
				activity.onTextDialogChanged(editText.getText().toString());
			}
		});
		adb.setNegativeButton(R.string.cancel, null);
		adb.show();
	}

	public static <T> T getArrayValue(T[] array, int index, T defaultValue) {
		// A null array or an index outside 0..length-1 gives the default: {"a","b"} with index 2
		// and default "x" gives "x".
		return isArrayIndexInBounds(array, index) ? array[index] : defaultValue;
	}

	public static boolean isArrayIndexInBounds(Object[] array, int index) {
		return array != null && index >= 0 && index < array.length;
	}

	public static String implodeArray(String[] parts, String glue) {
		// The glue goes only between parts: {"a","b","c"} with ", " gives "a, b, c".
		return TextUtils.join(glue, parts);
	}

	public static String ucfirst(String text) {
		// An empty string comes back as it is. Otherwise only the first character is upper-cased,
		// so "morel" becomes "Morel". A null text throws NullPointerException.
		return text.isEmpty() ? text : text.substring(0, 1).toUpperCase() + text.substring(1);
	}

	public static double round(double value, int places, int roundingMode) {
		// BigDecimal.valueOf starts from the double's shortest decimal string, so 2.675 with 2
		// places and BigDecimal.ROUND_HALF_UP gives 2.68. The exact binary value, 2.67499…, would
		// give 2.67.
		return BigDecimal.valueOf(value).setScale(places, roundingMode).doubleValue();
	}

	public static String readRawTextFile(Context context, int resId) {
		StringBuilder text = new StringBuilder();
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					context.getResources().openRawResource(resId), "UTF-8"));
			String line;
			// Every line gets a trailing newline, the last one included, so the text always ends
			// in '\n' unless the file is empty. An IOException gives null instead of partial text.
			while ((line = reader.readLine()) != null) {
				text.append(line).append('\n');
			}
			reader.close();
		} catch (IOException e) {
			return null;
		}
		return text.toString();
	}

	/**
	 * Decodes with the largest power-of-two sample size that keeps the bitmap at least reqWidth
	 * wide and, when reqHeight is above 0, at least reqHeight high.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first pass only fills outWidth and outHeight, without decoding pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);

		int inSampleSize = 1;
		// For a 2000 by 1500 image with reqWidth 400 and reqHeight 0: 2000/2 = 1000 and 2000/4 =
		// 500 pass, 2000/8 = 250 fails, so the sample size is 4, about 500 wide. A reqWidth of 0
		// or less keeps the sample size at 1.
		while (reqWidth > 0 && options.outWidth / (inSampleSize * 2) >= reqWidth
				&& (reqHeight <= 0 || options.outHeight / (inSampleSize * 2) >= reqHeight)) {
			inSampleSize *= 2;
		}
		options.inSampleSize = inSampleSize;
		// The second pass decodes the pixels at the chosen sample size.
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	public static int getScreenWidth(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Pixel width of the default display in its current orientation.
		return metrics.widthPixels;
	}

	public static boolean isTablet(Context context) {
		// Masks out the size bits of screenLayout. Large and extra-large both compare at or above
		// large, so both count.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				>= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * Colour resource of the action bar for a list type: 1 mushrooms, 2 berries, 3 herbs, 5 memo.
	 */
	public static int getActionBarBackgroundColor(Context context, int type) {
		switch (type) {
		case 1:
			return R.color.actionbar_1;
		case 2:
			return R.color.actionbar_2;
		case 3:
			return R.color.actionbar_3;
		case 5:
			return R.color.actionbar_5;
		// Any other type falls back to the default colour.
		default:
			return R.color.blue_1;
		}
	}

	public static boolean isGooglePlayServicesAvailable(Context context) {
		return isPackageInstalled(context, "com.google.android.gms");
	}

	public static boolean isGoogleMapsInstalled(Context context) {
		return isPackageInstalled(context, "com.google.android.apps.maps");
	}

	private static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// getApplicationInfo throws NameNotFoundException for a package that is not installed,
			// and that is turned into false.
			context.getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
