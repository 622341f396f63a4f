package com.ixsator.mushroomsberriesherbsfree;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;

/**
 * The app's start on its host: launcher intent, database preparation, main menu. It prints what
 * the main menu shows. Run it with the README's start command.
 */
public class StartExample extends AppTestCase {

	@Test
	public void start() throws Exception {
		MainActivity main = startApp();
		System.out.println("Screen: " + main.getClass().getSimpleName());
		System.out.println("Title: " + main.getTitle());
		printButtons(main.findViewById(R.id.root));
	}

	private static void printButtons(View view) {
		if (view instanceof Button && view.getVisibility() == View.VISIBLE) {
			System.out.println("Button: " + ((Button) view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printButtons(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
