/*
 * Checks the four list tabs after the app is started and the agreement accepted: moon phases, the
 * day calendar, travel routes and guild hours. Each expected value is computed from VanaTime for
 * the current moment and compared with a row view the tab's adapter builds.
 */
package com.prinenia.vanatimepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListActivity;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;

public class TabsTest extends AppTestBase {

	private static View row(ListActivity tab, int position) {
		// Builds a fresh row from the adapter, so rows off screen can be checked too.
		return tab.getListAdapter().getView(position, null, tab.getListView());
	}

	@Test
	public void moonTabShowsTheCurrentPhaseAndSeventyTwoPhases() {
		MoonPhaseActivity moon = openTab(startMain(), "moonphase");
		long now = System.currentTimeMillis();
		String phase = moon.getString(PHASE_NAMES[VanaTime.getMoonPhase(now)]);

		assertEquals(phase, text(moon.getWindow().getDecorView(), R.id.text_moon_phase));
		assertEquals(VanaTime.getMoonPercentage(now) + "%", text(moon.getWindow().getDecorView(), R.id.text_moon_percentage));
		assertEquals(72, moon.getListAdapter().getCount());
		assertEquals(phase, text(row(moon, 0), R.id.text_moon_name));
		// Row 71 is 71 phases on; (phase + 71) % 12 is the phase just before the current one, e.g.
		// phase 0 gives 11.
		assertEquals(moon.getString(PHASE_NAMES[(VanaTime.getMoonPhase(now) + 71) % 12]), text(row(moon, 71), R.id.text_moon_name));
	}

	@Test
	public void dayCalendarShowsAHundredDaysFromToday() {
		DayCalendarActivity days = openTab(startMain(), "daycalendar");
		int today = VanaTime.getDay(System.currentTimeMillis());

		assertEquals(100, days.getListAdapter().getCount());
		assertEquals(days.getString(DAY_NAMES[today]), text(row(days, 0), R.id.text_day_name));
		// The week has eight days, so tomorrow wraps with % 8, e.g. day 7 gives 0.
		assertEquals(days.getString(DAY_NAMES[(today + 1) % 8]), text(row(days, 1), R.id.text_day_name));
		// No alarm is set, so the alarm icon is invisible.
		assertEquals(View.INVISIBLE, row(days, 1).findViewById(R.id.image_day_alarm).getVisibility());
	}

	@Test
	public void travelTabCountsDownTenRoutes() {
		RouteActivity routes = openTab(startMain(), "route");

		assertEquals(10, routes.getListAdapter().getCount());
		View bastokToJeuno = row(routes, 2);
		assertEquals(routes.getString(R.string.loc_bastok), text(bastokToJeuno, R.id.text_route_from));
		assertEquals(routes.getString(R.string.loc_Jeuno), text(bastokToJeuno, R.id.text_route_to));
		// The departure countdown reads like "3h 05m 09s".
		assertTrue(text(bastokToJeuno, R.id.text_departure).matches("\\d+h \\d\\dm \\d\\ds"));
		// The first route's arrival is always less than an hour away.
		assertTrue(text(row(routes, 0), R.id.text_arrival).matches("0h \\d\\dm \\d\\ds"));
	}

	@Test
	public void guildTabShowsNineGuildsOpenOrClosedWithCountdown() {
		GuildActivity guilds = openTab(startMain(), "guild");
		ListAdapter adapter = guilds.getListAdapter();
		assertEquals(9, adapter.getCount());

		long now = System.currentTimeMillis();
		View cooking = row(guilds, 8);
		// The expected state comes from VanaTime with the same figures as row 8's guild and
		// decides the status text, its colour and the countdown's leading word.
		boolean open = VanaTime.isGuildOpen(now, 5, 20, 7);
		TextView status = cooking.findViewById(R.id.text_guild_status);
		assertEquals(guilds.getString(R.string.guild_cooking), text(cooking, R.id.text_guild_name));
		assertEquals(guilds.getString(open ? R.string.guild_opened : R.string.guild_closed), status.getText().toString());
		assertEquals(guilds.getResources().getColor(open ? R.color.opened : R.color.closed), status.getCurrentTextColor());
		assertTrue(text(cooking, R.id.text_guild_timer).startsWith(guilds.getString(open ? R.string.guild_close : R.string.guild_opens)));
	}
}
