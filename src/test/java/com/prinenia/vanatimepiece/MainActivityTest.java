/*
 * Checks the main activity and its menus on Robolectric: the clock fields and four tabs, the clock
 * refresh, the licence agreement's accept, refuse and back paths, the about dialog, the settings
 * screen's offset handling and that built resources keep the ids of R.java. Most tests start
 * through startMain, which accepts the agreement, while the refusal test builds the activity
 * directly so that the dialog is still unanswered. Settings are opened from the main menu and
 * built from the intent that menu click started.
 */
package com.prinenia.vanatimepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Scanner;

public class MainActivityTest extends AppTestBase {

	@Test
	public void mainScreenShowsTimeDayDateAndFourTabsAndTicksOn() {
		long before = System.currentTimeMillis();
		MainActivity main = startMain();
		long after = System.currentTimeMillis();
		View screen = main.getWindow().getDecorView();

		// The clock may tick between the two readings, so either time passes.
		assertTrue(Arrays.asList(VanaTime.getTime(before), VanaTime.getTime(after))
				.contains(text(screen, R.id.text_vana_time)));
		assertEquals(app.getString(DAY_NAMES[VanaTime.getDay(after)]), text(screen, R.id.text_vana_day));
		assertEquals(VanaTime.getDate(after).toString(), text(screen, R.id.text_vana_date));

		TabWidget tabs = main.getTabHost().getTabWidget();
		assertEquals(4, tabs.getTabCount());
		// The fourth tab, index 3, is the guild tab.
		assertEquals(app.getString(R.string.tab_guild_info), text(tabs.getChildTabViewAt(3), android.R.id.title));

		((TextView) main.findViewById(R.id.text_vana_time)).setText("");
		// Emptying the field and idling 480 ms shows that the refresh writes the time again within
		// that span.
		idle(480);
		assertNotEquals("", text(screen, R.id.text_vana_time));
	}

	@Test
	public void acceptedAgreementIsNotShownAgain() {
		startMain();
		AlertDialog accepted = ShadowAlertDialog.getLatestAlertDialog();

		// The agreement was accepted above, so this launch shows no dialog and the latest one
		// stays the accepted one.
		MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(accepted, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(again.isFinishing());
	}

	@Test
	public void refusingOrBackingOutOfTheAgreementClosesTheApp() {
		// Built without startMain, the agreement has not been accepted and is showing.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());
		press(eula, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());

		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Backing out triggers the cancel listener, which also finishes the activity.
		ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
		idle(10);
		assertTrue(main.isFinishing());
		// Neither path stored an acceptance: no true value exists in the preferences.
		assertFalse(app.getSharedPreferences(MainActivity.MAIN_PREF, 0).getAll().containsValue(true));
	}

	@Test
	public void aboutShowsTheAboutTextAndTheAgreementAgain() throws Exception {
		MainActivity main = startMain();
		assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menu_about));

		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.info_title), shadowOf(about).getTitle());
		try (InputStream in = app.getAssets().open("ABOUT")) {
			// The "\\A" delimiter makes the scanner return the whole asset as one token.
			assertEquals(new Scanner(in).useDelimiter("\\A").next(), shadowOf(about).getMessage().toString());
		}
		assertEquals(app.getString(R.string.info_cancel), about.getButton(AlertDialog.BUTTON_NEGATIVE).getText());

		// The neutral button shows the agreement again even though it was accepted.
		press(about, AlertDialog.BUTTON_NEUTRAL);
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(eula.isShowing());
		assertEquals(app.getString(R.string.eula_title), shadowOf(eula).getTitle());
	}

	private SettingsActivity openSettings(MainActivity main) {
		assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menu_settings));
		Intent intent = nextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
	}

	@Test
	public void settingsDoneStoresTheOffsetAndMovesTheClock() {
		MainActivity main = startMain();
		SettingsActivity settings = openSettings(main);
		EditText offset = settings.findViewById(R.id.text_offset);
		assertEquals("0", offset.getText().toString());

		// Five Vana'diel hours ahead.
		offset.setText("720000");
		// The expected time is read before Done and again after the idle, since the clock may tick
		// in between.
		String before = VanaTime.getTime(System.currentTimeMillis() + 720000);
		settings.findViewById(R.id.settings_done).performClick();
		idle(480);
		String after = VanaTime.getTime(System.currentTimeMillis());

		// The offset is stored as a long in milliseconds under PREF_OFFSET.
		assertEquals(720000, app.getSharedPreferences(MainActivity.MAIN_PREF, 0).getLong(MainActivity.PREF_OFFSET, -1));
		assertEquals("Saved", ShadowToast.getTextOfLatestToast());
		assertTrue(settings.isFinishing());
		assertTrue(Arrays.asList(before, after).contains(text(main.getWindow().getDecorView(), R.id.text_vana_time)));
	}

	@Test
	public void settingsEmptyFieldStoresZeroWhileCancelOrNoNumberKeepsTheOffset() {
		MainActivity main = startMain();
		SharedPreferences prefs = app.getSharedPreferences(MainActivity.MAIN_PREF, 0);
		// A known offset of 5000 makes any overwrite visible.
		prefs.edit().putLong(MainActivity.PREF_OFFSET, 5000).commit();

		SettingsActivity settings = openSettings(main);
		((EditText) settings.findViewById(R.id.text_offset)).setText("-1");
		// Cancel discards the typed "-1" and keeps 5000.
		settings.findViewById(R.id.settings_cancel).performClick();
		assertTrue(settings.isFinishing());
		assertEquals(5000, prefs.getLong(MainActivity.PREF_OFFSET, -1));

		settings = openSettings(main);
		((EditText) settings.findViewById(R.id.text_offset)).setText("-");
		// "-" is no number: Done neither saves nor closes the screen.
		settings.findViewById(R.id.settings_done).performClick();
		assertFalse(settings.isFinishing());
		assertEquals(5000, prefs.getLong(MainActivity.PREF_OFFSET, -1));

		((EditText) settings.findViewById(R.id.text_offset)).setText("");
		// An empty field is stored as an offset of 0.
		settings.findViewById(R.id.settings_done).performClick();
		assertEquals(0, prefs.getLong(MainActivity.PREF_OFFSET, -1));
	}

	/** Every resource that res/ defines has the id that the committed R.java gives it. */
	@Test
	public void compiledResourcesKeepTheIdsOfRJava() throws Exception {
		int found = 0;
		for (Class<?> type : R.class.getClasses()) {
			for (Field field : type.getFields()) {
				// getIdentifier gives 0 for names that res/ does not define, and those fields are
				// skipped.
				int id = app.getResources().getIdentifier(field.getName(), type.getSimpleName(), app.getPackageName());
				if (id != 0) {
					assertEquals(type.getSimpleName() + "/" + field.getName(), field.getInt(null), id);
					found++;
				}
			}
		}
		// Requires a real number of matches so that a lookup finding nothing cannot pass.
		assertTrue(found > 150);
	}
}
