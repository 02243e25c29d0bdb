/*
 * Starts the app without accepting the licence agreement and prints the main screen's time, day
 * and date, each tab's title and, if an alert dialog is up, its title, message and visible
 * buttons. It asserts nothing, so the output is a text view of the first screen.
 */
package com.prinenia.vanatimepiece;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TabWidget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * The README's start: launches MainActivity as the launcher does, on the phone that Robolectric
 * plays, lets its first tick run and prints what the screen shows. Its name keeps it out of
 * `mvn test`.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() {
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		// Unlike startMain, no dialog button is pressed, so on a first launch the agreement is
		// still showing for the dialog part to print.
		AppTestBase.idle(100);

		View screen = main.getWindow().getDecorView();
		System.out.println("Time: " + AppTestBase.text(screen, R.id.text_vana_time));
		System.out.println("Day:  " + AppTestBase.text(screen, R.id.text_vana_day));
		System.out.println("Date: " + AppTestBase.text(screen, R.id.text_vana_date));
		TabWidget tabs = main.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++) {
			System.out.println("Tab:  " + AppTestBase.text(tabs.getChildTabViewAt(i), android.R.id.title));
		}

		Dialog dialog = ShadowDialog.getLatestDialog();
		// The latest dialog may be null or already dismissed; either way nothing is printed for
		// it.
		if (dialog instanceof AlertDialog && dialog.isShowing()) {
			ShadowAlertDialog shadow = (ShadowAlertDialog) shadowOf(dialog);
			System.out.println("Dialog: " + shadow.getTitle());
			System.out.println(shadow.getMessage());
			for (int which : new int[] { AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL }) {
				// Buttons the builder never set stay hidden and are not printed.
				Button button = ((AlertDialog) dialog).getButton(which);
				if (button.getVisibility() == View.VISIBLE) {
					System.out.println("[" + button.getText() + "]");
				}
			}
		}
	}
}
