/*
 * Drives the alarm features through the app's screens on Robolectric: adding and deleting from the
 * moon and day tabs, the SetAlarm editor's result, the alarm list, firing, rebooting, expiry and
 * the in-memory cache. Each test opens its own database adapter, acts through the helpers of
 * AppTestBase, then checks the rows in the database, the schedule kept by the shadow AlarmManager,
 * toasts and posted notifications. The editor's result reaches the day tab through deliverResult
 * on the main activity, because the tab host receives the result for its tab.
 */
package com.prinenia.vanatimepiece;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.ListPreference;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AlarmTest extends AppTestBase {
	/**
	 * One Vana'diel hour in earth milliseconds, the unit that an alarm's hour is added to its
	 * start in; hour 5 fires at start + 720000.
	 */
	private static final long HOUR = 144000L;
	/**
	 * Request code under which deliverResult hands the editor's result to the day tab.
	 */
	private static final int SET_ALARM_EXTRA = 1214;

	private DatabaseAdapter db;

	@Before
	public void openDatabase() {
		// A fresh adapter for each test, opened before any VanaAlarm call that takes it.
		db = new DatabaseAdapter(app).open();
	}

	/** Taps the preference at a position of the editor's list, as a finger on its row does. */
	private static void tapPreference(SetAlarm editor, int position) {
		// The position also serves as the row id, and no row view is needed; the idle lets the
		// dialog or started activity that the tap posts come up.
		editor.getListView().performItemClick(null, position, position);
		idle(10);
	}

	private static void pickHour(SetAlarm editor, int hour) {
		// Position 2 of the editor's list is the hour; 0 opens the ringtone picker and 1 is the
		// vibrate switch.
		tapPreference(editor, 2);
		// The hour dialog's item index is the hour itself: item 7 gives the summary "7:00" and the
		// hour extra 7.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(hour);
		idle(10);
	}

	private static Intent scheduledIntent(ShadowAlarmManager.ScheduledAlarm alarm) {
		// The saved intent of the scheduled PendingIntent carries the extras the alarm will be
		// delivered with.
		return shadowOf(alarm.operation).getSavedIntent();
	}

	@Test
	public void moonTabAddsTellsAndDeletesAnAlarm() {
		// Row 1 is the phase after the current one, so its start is getMoonPhaseStart(now, 1) and
		// its title index wraps with % 12, e.g. current phase 11 gives 0.
		MoonPhaseActivity moon = openTab(startMain(), "moonphase");
		ListView list = moon.getListView();
		long now = System.currentTimeMillis();
		long start = VanaTime.getMoonPhaseStart(now, 1);

		AlertDialog menu = longPress(list, 1);
		assertEquals(app.getString(PHASE_NAMES[(VanaTime.getMoonPhase(now) + 1) % 12]), shadowOf(menu).getTitle());
		choose(menu, R.string.add_alarm);

		assertTrue(db.doesAlarmExist(VanaAlarm.TYPE_MOON_PHASE, start));
		// A moon alarm is scheduled for the phase start itself, with no hour added.
		assertEquals(start, alarms(moon.getBaseContext()).peekNextScheduledAlarm().triggerAtTime);
		assertEquals(View.VISIBLE, list.getAdapter().getView(1, null, list).findViewById(R.id.image_moon_alarm).getVisibility());
		// Tapping a row toasts the alarm's time while one is set, and "No Alarm Set" once it is
		// deleted.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The alarm is set for "));

		choose(longPress(list, 1), R.string.label_delete);
		assertFalse(db.doesAlarmExist(VanaAlarm.TYPE_MOON_PHASE, start));
		// Deleting also removes the alarm from the AlarmManager, leaving nothing scheduled.
		assertNull(alarms(moon.getBaseContext()).peekNextScheduledAlarm());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals("No Alarm Set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void dayTabAddsAnAlarmThroughTheEditorAtThePickedHour() {
		MainActivity main = startMain();
		DayCalendarActivity days = openTab(main, "daycalendar");
		// This menu item opens the editor instead of adding the alarm at once; the day's start
		// travels in the "alarm_start" extra.
		choose(longPress(days.getListView(), 1), R.string.add_alarm_plus);
		Intent request = nextStartedActivity();
		long start = request.getLongExtra("alarm_start", 0);
		assertEquals(SetAlarm.class.getName(), request.getComponent().getClassName());

		// The editor is built from the very intent the tab started, so it sees the tab's extras.
		SetAlarm editor = Robolectric.buildActivity(SetAlarm.class, request).setup().get();
		pickHour(editor, 5);
		editor.findViewById(R.id.alarm_done).performClick();
		deliverResult(main, "daycalendar", SET_ALARM_EXTRA, editor);

		assertEquals(5, VanaAlarm.getAlarm(db, VanaAlarm.TYPE_WEEKDAY, start).getHour());
		ShadowAlarmManager.ScheduledAlarm fires = alarms(days.getBaseContext()).peekNextScheduledAlarm();
		// Hour 5 puts the trigger 5 × 144000 = 720000 ms after the day's start.
		assertEquals(start + 5 * HOUR, fires.triggerAtTime);
		// Without using the picker or the switch, the alarm keeps the defaults: vibrate on and no
		// ringtone.
		assertTrue(scheduledIntent(fires).getBooleanExtra(VanaAlarm.ALARM_VIBRATE, false));
		assertNull(scheduledIntent(fires).getStringExtra(VanaAlarm.ALARM_RINGTONE));
		assertEquals(View.VISIBLE, days.getListAdapter().getView(1, null, days.getListView()).findViewById(R.id.image_day_alarm).getVisibility());
	}

	@Test
	public void todaysAlarmWhoseHourHasPassedIsRefused() {
		MainActivity main = startMain();
		DayCalendarActivity days = openTab(main, "daycalendar");
		// Row 0 is today; its menu offers only the editor route, one item.
		AlertDialog menu = longPress(days.getListView(), 0);
		assertEquals(1, shadowOf(menu).getAdapter().getCount());
		choose(menu, R.string.add_alarm_plus);
		Intent request = nextStartedActivity();

		SetAlarm editor = Robolectric.buildActivity(SetAlarm.class, request).setup().get();
		// Hour 0 of today is the day's start, which already lies behind now, so the alarm is
		// refused and no row is written.
		pickHour(editor, 0);
		editor.findViewById(R.id.alarm_done).performClick();
		deliverResult(main, "daycalendar", SET_ALARM_EXTRA, editor);

		assertEquals("A Flux Capacitor is required for reverse temporal alarms.", ShadowToast.getTextOfLatestToast());
		assertFalse(db.doesAlarmExist(VanaAlarm.TYPE_WEEKDAY, request.getLongExtra("alarm_start", 0)));
	}

	@Test
	public void editorDoneReturnsTheChoicesWithTheCallersExtras() {
		// Arbitrary extras; the editor must hand start, index and current back unchanged.
		Intent request = new Intent(app, SetAlarm.class).putExtra("alarm_type", VanaAlarm.TYPE_WEEKDAY)
				.putExtra("alarm_start", 1234L).putExtra("alarm_index", 3).putExtra("alarm_current", 6);
		SetAlarm editor = Robolectric.buildActivity(SetAlarm.class, request).setup().get();
		// Weekday alarms may pick an hour; moon alarms have the hour preference disabled.
		assertTrue(editor.findPreference("hour").isEnabled());

		tapPreference(editor, 0);
		// The picked URI comes back through the editor's activity result to the AlarmPreference,
		// which holds it and returns it as "alarm_uri".
		Intent picker = nextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri sound = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(editor).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, sound));
		// Turns vibrate off from its default of on, hence the false checked below.
		tapPreference(editor, 1);
		pickHour(editor, 7);
		assertEquals("7:00", ((ListPreference) editor.findPreference("hour")).getSummary());
		editor.findViewById(R.id.alarm_done).performClick();

		assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
		Intent result = shadowOf(editor).getResultIntent();
		assertEquals(1234L, result.getLongExtra("alarm_start", 0));
		assertEquals(3, result.getIntExtra("alarm_index", 0));
		assertEquals(6, result.getIntExtra("alarm_current", 0));
		assertEquals(7, result.getIntExtra("hour", 0));
		assertEquals(sound.toString(), result.getStringExtra("alarm_uri"));
		// The default of true makes a missing extra fail the check.
		assertFalse(result.getBooleanExtra("vibrate", true));
		assertTrue(editor.isFinishing());
	}

	@Test
	public void editorCancelReturnsCanceledAndMoonAlarmsHaveNoHour() {
		Intent request = new Intent(app, SetAlarm.class).putExtra("alarm_type", VanaAlarm.TYPE_MOON_PHASE);
		SetAlarm editor = Robolectric.buildActivity(SetAlarm.class, request).setup().get();
		assertFalse(editor.findPreference("hour").isEnabled());

		editor.findViewById(R.id.alarm_cancel).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
		// Cancel hands back no intent at all, so the caller has nothing to read.
		assertNull(shadowOf(editor).getResultIntent());
		assertTrue(editor.isFinishing());
	}

	private AlarmViewActivity openAlarmList(MainActivity main) {
		assertTrue(shadowOf((Activity) main).clickMenuItem(R.id.menu_view_alarms));
		// The menu item starts the list activity; the idle lets it load its rows.
		AlarmViewActivity view = Robolectric.buildActivity(AlarmViewActivity.class, nextStartedActivity()).setup().get();
		idle(100);
		return view;
	}

	@Test
	public void alarmListShowsTheAlarmsAndDeletesOne() {
		MainActivity main = startMain();
		// With no alarms stored, the empty view shows label_no_alarms.
		assertEquals(app.getString(R.string.label_no_alarms), text(openAlarmList(main).getWindow().getDecorView(), R.id.empty_list));

		// Ten Vana'diel days ahead, so the alarm is still pending when the list loads.
		long start = System.currentTimeMillis() + 10 * VanaTime.vanaDayLength;
		// Index 2 is Watersday in DAY_NAMES, so the row reads "Watersday @ 5:00".
		new VanaAlarm(VanaAlarm.TYPE_WEEKDAY, 2, "", start, 5, null, true).start(app, db);
		AlarmViewActivity view = openAlarmList(main);
		ListView list = view.getListView();
		assertEquals(1, list.getCount());
		assertEquals("Watersday @ 5:00", text(list.getChildAt(0), R.id.text_alarm_type));
		assertTrue(text(list.getChildAt(0), R.id.text_alarm_time).startsWith(app.getString(R.string.label_next)));

		choose(longPress(list, 0), R.string.label_delete);
		assertEquals(0, list.getCount());
		assertFalse(db.doesAlarmExist(VanaAlarm.TYPE_WEEKDAY, start));
	}

	@Test
	public void alarmGoingOffPostsTheNotificationAndRemovesTheAlarm() {
		// Both start in one earth hour, so each needs its own notification.
		long start = (System.currentTimeMillis() / AlarmManager.INTERVAL_HOUR + 240) * AlarmManager.INTERVAL_HOUR;
		// Index 9 is First Quarter in PHASE_NAMES, which names the notification "Alarm for First
		// Quarter:".
		new VanaAlarm(VanaAlarm.TYPE_MOON_PHASE, 9, "", start).start(app, db);
		long dayStart = start + 1;
		new VanaAlarm(VanaAlarm.TYPE_WEEKDAY, 2, "", dayStart, 1, "content://media/x/7", false).start(app, db);

		ShadowAlarmManager manager = alarms(app);
		// Both alarms are fired long before their time; the idle lets the receiver post the
		// notifications.
		manager.fireAlarm(manager.peekNextScheduledAlarm());
		manager.fireAlarm(manager.peekNextScheduledAlarm());
		idle(10);

		// Notifications are keyed by their text, so the checks hold whatever order they were
		// posted in.
		Map<String, Notification> posted = new HashMap<String, Notification>();
		for (Notification notification : shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).getAllNotifications())
			posted.put(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString(), notification);
		Notification moon = posted.get("Alarm for First Quarter:");
		Notification day = posted.get("Alarm for Watersday:");
		assertEquals(app.getString(R.string.app_name), moon.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNotNull(moon.contentIntent);
		// The moon alarm uses the default sound, vibration and lights.
		assertEquals(Notification.DEFAULT_ALL, moon.defaults);
		assertEquals(Uri.parse("content://media/x/7"), day.sound);
		assertArrayEquals(new long[] { 0, 1 }, day.vibrate);

		// Firing removes each alarm from the store.
		assertEquals(0, VanaAlarm.getAllAlarms(db).size());
	}

	@Test
	public void rebootReschedulesFutureAlarmsAndDeletesPastOnes() {
		long now = System.currentTimeMillis();
		long past = now - 3 * VanaTime.vanaDayLength;
		long future = now + 3 * VanaTime.vanaDayLength;
		// One weekday alarm three Vana'diel days in the past and one moon alarm three days ahead.
		db.insertAlarm(VanaAlarm.TYPE_WEEKDAY, 1, "", past, 0, true, null, false);
		db.insertAlarm(VanaAlarm.TYPE_MOON_PHASE, 3, "", future, 0, true, null, false);

		// The boot broadcast makes the app reschedule pending alarms and drop those already past.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(10);

		assertEquals(future, alarms(app).peekNextScheduledAlarm().triggerAtTime);
		assertFalse(db.doesAlarmExist(VanaAlarm.TYPE_WEEKDAY, past));
		assertTrue(db.doesAlarmExist(VanaAlarm.TYPE_MOON_PHASE, future));
	}

	@Test
	public void storeDropsExpiredAlarmsFromTheDatabase() {
		long now = System.currentTimeMillis();
		// Alarms are keyed by the earth hour of their start, so the two starts lie hours apart. The
		// first rang at hour 5; the second began half an hour ago but rings at hour 23.
		long expired = now - 3 * AlarmManager.INTERVAL_HOUR;
		// The first started 3 h ago and rang at start + 5 × 144000 = start + 12 min, so about 2 h
		// 48 min ago; the second rings at start + 23 × 144000 = start + 55.2 min, about 25 min
		// from now.
		db.insertAlarm(VanaAlarm.TYPE_WEEKDAY, 1, "", expired, 5, false, null, true);
		db.insertAlarm(VanaAlarm.TYPE_WEEKDAY, 2, "", now - AlarmManager.INTERVAL_HALF_HOUR, 23, false, null, true);

		// Reading all alarms drops the expired one from the database as well as from the list.
		List<VanaAlarm> alarms = VanaAlarm.getAllAlarms(db);
		assertEquals(1, alarms.size());
		assertEquals(2, alarms.get(0).getIndex());
		assertFalse(db.doesAlarmExist(VanaAlarm.TYPE_WEEKDAY, expired));
	}

	@Test
	public void cacheAgreesWithTheDatabaseAfterStartAndCancel() {
		// Turns the cache on, which freshProcess had turned off, so lookups answer from memory and
		// the test checks they still agree with the rows.
		VanaAlarm.cacheAlarms(db);
		long start = System.currentTimeMillis() + 10 * VanaTime.vanaDayLength;
		VanaAlarm alarm = new VanaAlarm(VanaAlarm.TYPE_MOON_PHASE, 4, "", start);
		alarm.start(app, db);
		// Starting the same alarm twice still leaves a single row.
		alarm.start(app, db);

		assertEquals(alarm, VanaAlarm.getAlarm(db, VanaAlarm.TYPE_MOON_PHASE, start));
		Cursor rows = db.getAllAlarms();
		assertEquals(1, rows.getCount());
		rows.close();

		// Cancel must clear the cache entry, the row and the scheduled alarm together.
		alarm.cancel(app, db);
		assertNull(VanaAlarm.getAlarm(db, VanaAlarm.TYPE_MOON_PHASE, start));
		assertFalse(alarm.exists(db));
		assertFalse(db.doesAlarmExist(VanaAlarm.TYPE_MOON_PHASE, start));
		assertNull(alarms(app).peekNextScheduledAlarm());
	}

	@Test
	public void eachAlarmKeepsItsRowAndScheduleWhateverItsTypeHourAndIndex() {
		VanaAlarm.cacheAlarms(db);
		// The earth hours of the moon and day starts differ only in the bits of the moon type.
		long hour = System.currentTimeMillis() / AlarmManager.INTERVAL_HOUR + 240;
		long moonStart = hour * AlarmManager.INTERVAL_HOUR;
		long dayStart = (hour ^ VanaAlarm.TYPE_MOON_PHASE) * AlarmManager.INTERVAL_HOUR;
		// Moon and day alarms whose keys could meet, plus a second weekday alarm of the same
		// index, must neither overwrite nor cancel each other.
		new VanaAlarm(VanaAlarm.TYPE_MOON_PHASE, 4, "", moonStart).start(app, db);
		VanaAlarm day = new VanaAlarm(VanaAlarm.TYPE_WEEKDAY, 2, "", dayStart);
		day.start(app, db);
		// The same weekday a week later.
		new VanaAlarm(VanaAlarm.TYPE_WEEKDAY, 2, "", dayStart + 8 * VanaTime.vanaDayLength).start(app, db);
		day.cancel(app, db);

		assertTrue(db.doesAlarmExist(VanaAlarm.TYPE_MOON_PHASE, moonStart));
		assertNotNull(VanaAlarm.getAlarm(db, VanaAlarm.TYPE_MOON_PHASE, moonStart));
		// Cancelling the first day alarm leaves the moon alarm and the later day alarm, two,
		// scheduled.
		assertEquals(2, alarms(app).getScheduledAlarms().size());
	}

	@Test
	public void weekdayAlarmsWaitForTheirHourAndMoonAlarmsForTheirStart() {
		// A weekday alarm is pending until start + 5 × 144000 = 1720000, exclusive.
		VanaAlarm weekday = new VanaAlarm(VanaAlarm.TYPE_WEEKDAY, 0, "", 1000000L, 5, null, true);
		assertTrue(weekday.isStillTime(1000000L + 5 * HOUR - 1));
		assertFalse(weekday.isStillTime(1000000L + 5 * HOUR));

		// A moon alarm ignores its hour and is pending only until its start, exclusive.
		VanaAlarm moon = new VanaAlarm(VanaAlarm.TYPE_MOON_PHASE, 0, "", 1000000L, 5, null, true);
		assertTrue(moon.isStillTime(999999L));
		assertFalse(moon.isStillTime(1000000L));
	}
}
