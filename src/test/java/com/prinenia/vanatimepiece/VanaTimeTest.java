/*
 * Checks VanaTime's clock, date, weekday, moon, countdown, route and guild rules against fixed
 * real instants. Every expected value is built from the unit constants below, so each assertion is
 * a hand trace of those sizes. The offset test stores a preference in the app the base class
 * supplies, and VanaTime reads it back from there.
 */
package com.prinenia.vanatimepiece;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The time rules, at instants worked out by hand from the two bases: 2002-06-23 15:00:00 GMT is
 * the start of Lightsday 0898-02-01, and 2004-01-25 02:31:12 GMT lies four days into a full moon.
 */
public class VanaTimeTest extends AppTestBase {
	/**
	 * Real epoch milliseconds of the basis instant named above; MOON is the same kind of value.
	 */
	private static final long BASIS = 1024844400000L;
	private static final long MOON = 1074997872000L;
	/**
	 * Real milliseconds per game day, so HOUR is DAY / 24 and MINUTE is HOUR / 60.
	 */
	private static final long DAY = 3456000L;
	private static final long HOUR = 144000L;
	private static final long MINUTE = 2400L;

	@Test
	public void timeDateAndDayFollowTheBasis() {
		assertEquals("00:00", VanaTime.getTime(BASIS));
		assertEquals("0898-02-01", VanaTime.getDate(BASIS).toString());
		assertEquals(6, VanaTime.getDay(BASIS));

		// 3 days past a Lightsday (6) wraps the eight-day week to (6 + 3) % 8 = 1, and the extra
		// second is too small to move the minute.
		long later = BASIS + 3 * DAY + 13 * HOUR + 7 * MINUTE + 1000;
		assertEquals("13:07", VanaTime.getTime(later));
		assertEquals("0898-02-04", VanaTime.getDate(later).toString());
		assertEquals(1, VanaTime.getDay(later));

		assertEquals("0898-02-30", VanaTime.getDate(BASIS + 29 * DAY).toString());
		assertEquals("0898-03-01", VanaTime.getDate(BASIS + 30 * DAY).toString());
		// Months are 30 days and a year has twelve of them, so the 11 months after month 2 take
		// 330 days.
		assertEquals("0899-01-01", VanaTime.getDate(BASIS + 330 * DAY).toString());
		// One millisecond short of a day still reads 23:59, so the clock truncates and never
		// rounds up.
		assertEquals("23:59", VanaTime.getTime(BASIS + DAY - 1));
	}

	@Test
	public void storedOffsetIsAppliedOnce() {
		app.getSharedPreferences(MainActivity.MAIN_PREF, 0).edit().putLong(MainActivity.PREF_OFFSET, HOUR).commit();
		// Calling this twice must leave a one-hour shift, not two.
		VanaTime.updateBasisDate(app);
		VanaTime.updateBasisDate(app);

		assertEquals("01:00", VanaTime.getTime(BASIS));
		// The offset moves the phase boundary an hour earlier in real time.
		assertEquals(1, VanaTime.getMoonPhase(MOON + 3 * DAY - HOUR));
	}

	@Test
	public void moonPhasesLastSevenDaysInATwelvePhaseCycle() {
		assertEquals(0, VanaTime.getMoonPhase(MOON));
		assertEquals(0, VanaTime.getMoonPhase(MOON + 3 * DAY - 1));
		assertEquals(1, VanaTime.getMoonPhase(MOON + 3 * DAY));
		// Each phase is 7 days, starting 4 days before MOON, so 79 + 4 = 83 days is phase 83 / 7 =
		// 11, and 84 days wraps back to 0.
		assertEquals(11, VanaTime.getMoonPhase(MOON + 79 * DAY));
		assertEquals(0, VanaTime.getMoonPhase(MOON + 80 * DAY));

		// The second argument counts phases ahead of the one holding the given time.
		assertEquals(MOON - 4 * DAY, VanaTime.getMoonPhaseStart(MOON, 0));
		assertEquals(MOON + 3 * DAY, VanaTime.getMoonPhaseStart(MOON, 1));
		assertEquals(MOON + 3 * DAY, VanaTime.getMoonPhaseStart(MOON + 3 * DAY, 0));

		assertEquals(100, VanaTime.getMoonPercentage(MOON));
		// The percentage falls linearly over the 42 days from full to new, 50 points every 21
		// days.
		assertEquals(50, VanaTime.getMoonPercentage(MOON + 21 * DAY));
		assertEquals(0, VanaTime.getMoonPercentage(MOON + 42 * DAY));
		assertEquals(50, VanaTime.getMoonPercentage(MOON + 63 * DAY));
	}

	@Test
	public void timeUntilDayCountsToTheNextSuchDay() {
		assertEquals(DAY, VanaTime.getTimeUntilDay(BASIS, 7));
		assertEquals(2 * DAY, VanaTime.getTimeUntilDay(BASIS, 0));
		// A target equal to the current weekday means next week's, never zero.
		assertEquals(8 * DAY, VanaTime.getTimeUntilDay(BASIS, 6));
		assertEquals(DAY - 1000, VanaTime.getTimeUntilDay(BASIS + 1000, 7));
	}

	@Test
	public void routesDepartOnTheirScheduleAndArriveBeforeIt() {
		// Selbina to Mhaura leaves every third of a day; its boat is in 1.5 hours before.
		assertEquals(1152000, VanaTime.getRouteDeparture(BASIS, 0, 1));
		assertEquals(936000, VanaTime.getRouteArrival(BASIS, 0, 1));
		assertEquals(152000, VanaTime.getRouteDeparture(BASIS + 1000000, 0, 1));
		// The boat is already in at this time, so the arrival reads 0 rather than a wait.
		assertEquals(0, VanaTime.getRouteArrival(BASIS + 1000000, 0, 1));

		// Bastok to Jeuno leaves at 168000 ms into the day, then every six hours.
		assertEquals(168000, VanaTime.getRouteDeparture(BASIS, 2, 6));
		assertEquals(24000, VanaTime.getRouteArrival(BASIS, 2, 6));
		// The next departure is 168000 + 864000 = 1032000 ms into the day, and 1032000 - 200000
		// leaves 832000.
		assertEquals(832000, VanaTime.getRouteDeparture(BASIS + 200000, 2, 6));
		assertEquals(688000, VanaTime.getRouteArrival(BASIS + 200000, 2, 6));
	}

	@Test
	public void guildsKeepTheirHoursAndHolidays() {
		// Alchemy: 8:00 to 23:00, closed on Lightsday (6); BASIS starts a Lightsday.
		long darksday = BASIS + DAY;
		assertFalse(VanaTime.isGuildOpen(darksday + 8 * HOUR, 8, 23, 6));
		// Opening is exclusive: exactly 8:00 is still closed.
		assertTrue(VanaTime.isGuildOpen(darksday + 8 * HOUR + 1, 8, 23, 6));
		assertEquals(6 * HOUR, VanaTime.getGuildCountdown(darksday + 2 * HOUR, 8, 23, 6));

		assertFalse(VanaTime.isGuildOpen(BASIS + 10 * HOUR, 8, 23, 6));
		// 14 hours remain of the Lightsday holiday, plus 8 into Darksday, giving 22 hours.
		assertEquals(DAY - 2 * HOUR, VanaTime.getGuildCountdown(BASIS + 10 * HOUR, 8, 23, 6));

		long lightningday = BASIS + 7 * DAY;
		assertTrue(VanaTime.isGuildOpen(lightningday + 10 * HOUR, 8, 23, 6));
		// A negative countdown is the time left until closing.
		assertEquals(-13 * HOUR, VanaTime.getGuildCountdown(lightningday + 10 * HOUR, 8, 23, 6));
		// The day after Lightningday is the Lightsday holiday, so the wait runs to Darksday 8:00.
		assertEquals(2 * DAY - 23 * HOUR - HOUR / 2 + 8 * HOUR,
				VanaTime.getGuildCountdown(lightningday + 23 * HOUR + HOUR / 2, 8, 23, 6));
		// Closed on Firesday (0), the day after Darksday (7), the week's last.
		assertEquals(2 * DAY - 23 * HOUR - HOUR / 2 + 8 * HOUR,
				VanaTime.getGuildCountdown(darksday + 23 * HOUR + HOUR / 2, 8, 23, 0));
	}
}
