/*
 * Adds a widget, checks that it schedules a repeating redraw alarm for its id, fires that alarm
 * and compares the drawn text and icon with VanaTime, then deletes the widget and expects the
 * alarm to be cancelled. The redraw interval is one game minute, 3456000 / 24 / 60 = 2400 ms.
 */
package com.prinenia.vanatimepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.Arrays;

public class WidgetTest extends AppTestBase {
	/**
	 * Indexed by VanaTime.getDay, Firesday 0 through Darksday 7.
	 */
	private static final int[] DAY_ICONS = { R.drawable.ic_firesday, R.drawable.ic_earthsday,
			R.drawable.ic_watersday, R.drawable.ic_windsday, R.drawable.ic_iceday,
			R.drawable.ic_lightningday, R.drawable.ic_lightsday, R.drawable.ic_darksday };

	@Test
	public void widgetRedrawsEveryTwoPointFourSecondsUntilDeleted() {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Adding a widget sends APPWIDGET_UPDATE with the widget ids, as the home screen does.
		int id = widgets.createWidget(VanaWidgetProvider.class, R.layout.widget);

		ShadowAlarmManager manager = alarms(app);
		ShadowAlarmManager.ScheduledAlarm update = manager.peekNextScheduledAlarm();
		// 2400 ms matches the MINUTE constant in VanaTimeTest, so the clock face changes on each
		// redraw.
		assertEquals(2400, update.interval);
		assertEquals(AlarmManager.ELAPSED_REALTIME, update.type);
		// The pending intent carries the widget id, so each widget gets its own alarm.
		assertEquals(id, shadowOf(update.operation).getSavedIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

		long before = System.currentTimeMillis();
		manager.fireAlarm(update);
		idle(10);
		long after = System.currentTimeMillis();
		View widget = widgets.getViewFor(id);
		// The game minute can turn between the two reads, so either one is accepted.
		assertTrue(Arrays.asList(VanaTime.getTime(before), VanaTime.getTime(after)).contains(text(widget, R.id.widget_text_vana_time)));
		assertEquals(VanaTime.getDate(after).toString(), text(widget, R.id.widget_text_vana_date));
		ImageView day = widget.findViewById(R.id.widget_image_vana_day);
		assertEquals(DAY_ICONS[VanaTime.getDay(after)], shadowOf(day.getDrawable()).getCreatedFromResId());

		app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
				.setClass(app, VanaWidgetProvider.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		idle(10);
		// Deleting the widget must remove its alarm, or the redraws would keep firing.
		assertNull(manager.peekNextScheduledAlarm());
	}
}
