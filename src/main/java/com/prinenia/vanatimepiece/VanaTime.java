/*
 * Converts earth epoch milliseconds into a game clock that runs 25 times faster, and derives from
 * it dates, the eight-day week, twelve moon phases, guild opening hours and route timings. Every
 * calculation is anchored to one of two static epochs, basisDateMillis and moonDateMillis.
 * updateBasisDate recomputes both epochs with an offset stored in preferences; until it is called,
 * the values from the static initializers apply. Game days and hours used for scheduling are
 * measured in earth milliseconds, one game day being vanaDayLength and one game hour 144000 ms,
 * which is 3456000 / 24.
 */
package com.prinenia.vanatimepiece;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class VanaTime
{
    public static long earthDayLength = 86400000; // (1000 * 60 * 60 * 24) 24 hours
    public static long vanaDayLength = 3456000;   // 57.6 minutes, 1/25 of an earth day

    /**
     * Shared output buffer for getTime; each call overwrites it before copying it into a new
     * String.
     */
    private static char[] vanaTimestamp = new char[5];
    private static boolean showSeconds = false;

    private static Calendar basisDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    /**
     * Epoch for the game clock, the weekday and the guild and route cycles.
     */
    private static long basisDateMillis;

    static {
        basisDate.set(2002, Calendar.JUNE, 23, 15, 0, 0);
        basisDate.set(Calendar.MILLISECOND, 0);
        basisDateMillis = basisDate.getTimeInMillis();
    }

    private static Calendar moonDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
    /**
     * Epoch for the moon calculations; phase 0 starts four game days before it.
     */
    private static long moonDateMillis;

    static {
        moonDate.set(2004, Calendar.JANUARY, 25, 2, 31, 12);
        moonDate.set(Calendar.MILLISECOND, 0);
        moonDateMillis = moonDate.getTimeInMillis();
    }
    
    private VanaTime()
    {
        // This class should never be instantiated.
    }
    
    /**
     * Adds a fixed offset of 323310 earth-day lengths to the elapsed time since the basis,
     * multiplied by 25, giving game milliseconds.
     */
    private static long getVanadielMillis(long date)
    {   
        return 323310 * VanaTime.earthDayLength + (date - VanaTime.basisDateMillis) * 25L;
    }
    
    /**
     * At the basis instant the game time is exactly 323310 days: 323310 / 360 = 898 rem 30, so
     * month = 30 / 30 + 1 = 2 and day = 0 + 1 = 1, giving "0898-02-01".
     */
    public static CharSequence getDate(long date)
    {
        long vanaTime = VanaTime.getVanadielMillis(date);
        long vanaYear = vanaTime / (360 * VanaTime.earthDayLength);
        long vanaMonth = (vanaTime % (360 * VanaTime.earthDayLength)) / (30 * VanaTime.earthDayLength) + 1;
        long vanaDay =  (vanaTime % (30 * VanaTime.earthDayLength)) / VanaTime.earthDayLength + 1;
        
        StringBuilder vanaTimestamp = new StringBuilder();
        
        // Pads by a single zero, so a three-digit year becomes four digits.
        if (vanaYear < 1000)
            vanaTimestamp.append('0');
        
        vanaTimestamp.append(vanaYear);
        vanaTimestamp.append('-');
        
        if (vanaMonth < 10)
            vanaTimestamp.append('0');
        
        vanaTimestamp.append(vanaMonth);
        vanaTimestamp.append('-');
        
        if (vanaDay < 10)
            vanaTimestamp.append('0');
        
        vanaTimestamp.append(vanaDay);
        
        return vanaTimestamp;
    }
    
    public static String getTime(long now)
    {
        long vanaTime = VanaTime.getVanadielMillis(now);
        // Game hours and minutes use earth-sized units on the scaled game milliseconds; at the
        // basis instant both are 0, giving "00:00".
        long vanaHour = (vanaTime % VanaTime.earthDayLength) / (60 * 60 * 1000);
        long vanaMinute = (vanaTime % (60 * 60 * 1000)) / (60 * 1000);
        long vanaSecond = (vanaTime % (60 * 1000)) / 1000;

        // Each field is written as two digits by hand, tens then units.
        VanaTime.vanaTimestamp[0] = vanaHour < 10 ? '0' : (char) ('0' + vanaHour / 10);
        VanaTime.vanaTimestamp[1] = (char) ('0' + vanaHour % 10);
        VanaTime.vanaTimestamp[2] = ':';
        VanaTime.vanaTimestamp[3] = vanaMinute < 10 ? '0' : (char) ('0' + vanaMinute / 10);
        VanaTime.vanaTimestamp[4] = (char) ('0' + vanaMinute % 10);
        
        if (showSeconds)
        {
            VanaTime.vanaTimestamp[5] = ':';
            VanaTime.vanaTimestamp[6] = vanaSecond < 10 ? '0' : (char) ('0' + vanaSecond / 10);
            VanaTime.vanaTimestamp[7] = (char) ('0' + vanaSecond % 10);
        }

        return new String(vanaTimestamp);

    }

    /**
     * Returns 0 to 7; at the basis instant 323310 % 8 = 6, so that instant falls on day 6.
     */
    public static int getDay(long date)
    {
        long vanaTime = VanaTime.getVanadielMillis(date);

        return (int) ((vanaTime % (8 * VanaTime.earthDayLength)) / VanaTime.earthDayLength);
    }

    /**
     * One cycle is 84 game days, made of 12 phases of 7 days; the result is the start of the
     * current phase plus index whole phases.
     */
    public static long getMoonPhaseStart(final long now, final long index)
    {
        final long moonBasis = moonDateMillis - (4 * vanaDayLength);
        final long moonCycle = (now - moonBasis) / (12 * 7 * vanaDayLength);
        final long moonPhase = (now - moonBasis - moonCycle * (12 * 7 * vanaDayLength)) / (7 * vanaDayLength);

        return moonBasis + (moonCycle * (12 * 7 * vanaDayLength)) + (moonPhase + index) * (7 * vanaDayLength);
    }

    /**
     * fullMoonBasis is the end of phase 0; the floor division picks the latest such end at or
     * before now, and moon then moves that by whole cycles; the start lies seven game days
     * earlier.
     */
    public static long getFullMoonStartDate(final long now, final int moon)
    {
        final long fullMoonBasis = moonDateMillis + (3 * vanaDayLength);
        final long fullMoonStart = fullMoonBasis + ((now - fullMoonBasis) / (12 * 7 * vanaDayLength) + moon) * (12 * 7) * vanaDayLength;

        return fullMoonStart - 7 * vanaDayLength;
    }

    public static long getFullMoonEndDate(final long now, final int moon)
    {
        final long fullMoonBasis = moonDateMillis + (3 * vanaDayLength);
        final long fullMoonStart = fullMoonBasis + ((now - fullMoonBasis) / (12 * 7 * vanaDayLength) + moon) * (12 * 7) * vanaDayLength;

        return fullMoonStart;
    }

    /**
     * Counting back 49 game days from a phase 0 end lands 42 days after a phase 0 start, which is
     * the start of phase 6.
     */
    public static long getNewMoonStartDate(final long now, final int moon)
    {
        final long fullMoonBasis = moonDateMillis + (3 * vanaDayLength);
        final long fullMoonStart = fullMoonBasis + ((now - fullMoonBasis) / (12 * 7 * vanaDayLength) + moon) * (12 * 7) * vanaDayLength;

        return fullMoonStart - 49 * vanaDayLength;
    }

    /**
     * Counting back 42 game days gives the end of that same phase 6 window, 7 days after its
     * start.
     */
    public static long getNewMoonEndDate(final long now, final int moon)
    {
        final long fullMoonBasis = moonDateMillis + (3 * vanaDayLength);
        final long fullMoonStart = fullMoonBasis + ((now - fullMoonBasis) / (12 * 7 * vanaDayLength) + moon) * (12 * 7) * vanaDayLength;

        return fullMoonStart - 42 * vanaDayLength;
    }

    /**
     * Measured from moonDateMillis itself: 0 game days into the cycle gives 100, 21 days gives 50,
     * and 42 days gives 0.
     */
    public static int getMoonPercentage(long localTime) {
        long daysIntoCycle = ((localTime - moonDateMillis) / vanaDayLength) % 84;
        long diff = 42 - daysIntoCycle;
        double percent =  (diff/ 42.0 * 100);
        percent = Math.abs(percent);
        return(int)percent;
    }
    
    public static int getMoonPhase(long date)
    {
        long moonBasis = moonDateMillis - (4 * vanaDayLength);
        long moonCycle = (date - moonBasis) / (12 * 7 * vanaDayLength);
        long moonPhase = (date - moonBasis - moonCycle * (12 * 7 * vanaDayLength)) / (7 * vanaDayLength);

        return (int) (moonPhase % 12);
    }
    
    /**
     * phaseTime is the time left until the next 7-day phase boundary; the final line multiplies
     * and divides by equal values, so it returns phaseTime.
     */
    public static long getToNextMoonPhase(long date)
    {
        long moonBasis = moonDateMillis - (4 * vanaDayLength);
        long phaseLength = 7 * vanaDayLength;
        
        long phaseTime = phaseLength - ((date - moonBasis) - (date - moonBasis) / phaseLength * phaseLength);
        
        return phaseTime * (7 * vanaDayLength) / phaseLength;
    }

    /**
     * open and close are game hours: with open 8 and close 18, today's window runs from the day
     * start + 1152000 to the day start + 2592000, with both ends counted as closed.
     */
    public static boolean isGuildOpen(long now, long open, long close, int holiday)
    {
        boolean result;

        if (VanaTime.getDay(now) == holiday)
            result = false;
        else
        {
            // Start of the current game day, counted from basisDateMillis.
            long nowClean = now - ((now - basisDateMillis) % vanaDayLength);
            long openTime = nowClean + open * 144000L;
            long closeTime = nowClean + close * 144000L;

            result = (openTime < now && closeTime > now);
        }

        return result;
    }

    /**
     * A positive result is the time until the guild opens; while it is open, the result is
     * negative and its size is the time until it closes.
     */
    public static long getGuildCountdown(long now, long open, long close, int holiday)
    {
        int currentDay = getDay(now);
        long nowClean = now - ((now - basisDateMillis) % vanaDayLength);
        long openTime = nowClean + open * 144000L;
        long closeTime = nowClean + close * 144000L;
        // Past closing, it waits out the rest of today plus the open hours: with open at 8 and now
        // at hour 20, that is 24 - 20 + 8 = 12 game hours, or 1728000 ms.
        long real = openTime >= now ? (openTime - now) :
                    (openTime < now && closeTime > now) ? (-closeTime + now) : vanaDayLength -(now - nowClean) + open * 144000L;

        // On the holiday, unless closing time has passed, it waits for tomorrow's opening; after
        // closing on the day before a holiday, one more game day is added.
        if (currentDay == holiday && closeTime > now)
            real = vanaDayLength -(now - nowClean) + open * 144000L;
        else if ((currentDay + 1) % 8 == holiday && closeTime <= now)
            real = vanaDayLength - (now - nowClean) + open * 144000L + vanaDayLength;

        return real;
    }

    /**
     * Returns the earth milliseconds until the target day begins; asking for the current day gives
     * eight days ahead, less the part of today already gone.
     */
    public static long getTimeUntilDay(long now, int day)
    {
        int currentDay = getDay(now);
        long vanaTime = VanaTime.getVanadielMillis(now);
        long todayStart = (vanaTime / VanaTime.earthDayLength) * VanaTime.earthDayLength;
        long timeLeftToday = vanaTime - todayStart;
        // Dividing by 25 turns game milliseconds into earth milliseconds: from day 2 to day 3,
        // halfway through day 2, this gives 0 + 3456000 - 1728000 = 1728000.
        long timeUntilDay = (((day - currentDay) <= 0 ? (8 + (day - currentDay)) : (day - currentDay)) - 1) * VanaTime.vanaDayLength + VanaTime.vanaDayLength - timeLeftToday / 25L;

        return timeUntilDay;
    }

    /**
     * Routes from 0 or 1 use an 8-game-hour cycle of 1152000 ms; other routes step every 864000 ms
     * from an offset chosen per pair, and a pair with no match starts from 0.
     */
    public static long getRouteArrival(long now, int from, int to)
    {
        long timeArrival;

        if (from != 0 && from != 1)
        {
            long sinceBasis = now - basisDateMillis;
            long intoCycle = sinceBasis % VanaTime.vanaDayLength;
            long departRange = 0;

            if (from == 2 && to == 6 || from == 6 && to == 4)
                departRange = 168000L;
            else if (from == 6 && to == 5 || from == 3 && to == 6)
                departRange = 384000L;
            else if (from == 6 && to == 2 || from == 4 && to == 6)
                departRange = 600000L;
            else if (from == 6 && to == 3)
                departRange = 804000L;
            else if (from == 5 && to == 6)
                departRange = 828000L;

            // Moves forward in 6-game-hour steps until it reaches the first departure at or after
            // now; with an offset of 168000 and intoCycle 500000, it stops at 1032000.
            for (; departRange < intoCycle; departRange += 3 * VanaTime.vanaDayLength / 12);

            // Arrival is taken as one game hour before departure, and a result that has passed is
            // clamped to 0.
            timeArrival = departRange - intoCycle - 144000L;

            if (timeArrival < 0L)
                timeArrival = 0;
        }
        else
        {
            long sinceBasis = now - basisDateMillis;
            long intoCycle = sinceBasis % (VanaTime.vanaDayLength / 3);

            // Here the margin is 1.5 game hours, or 216000 ms, and a result of zero or less is
            // clamped to 0.
            timeArrival = (VanaTime.vanaDayLength / 3) - intoCycle - 216000L;

            if (timeArrival <= 0L)
                timeArrival = 0;
        }

        return timeArrival;
    }

    /**
     * Uses the same cycle and step logic as getRouteArrival, but returns the time until departure
     * without any margin.
     */
    public static long getRouteDeparture(long now, int from, int to)
    {
        long timeDeparture;

        if (from != 0 && from != 1)
        {
            long sinceBasis = now - basisDateMillis;
            long intoCycle = sinceBasis % VanaTime.vanaDayLength;
            long departRange = 0;

            if (from == 2 && to == 6 || from == 6 && to == 4)
                departRange = 168000L;
            else if (from == 6 && to == 5 || from == 3 && to == 6)
                departRange = 384000L;
            else if (from == 6 && to == 2 || from == 4 && to == 6)
                departRange = 600000L;
            else if (from == 6 && to == 3)
                departRange = 804000L;
            else if (from == 5 && to == 6)
                departRange = 828000L;

            for (; departRange < intoCycle; departRange += 3 * VanaTime.vanaDayLength / 12);

            timeDeparture = departRange - intoCycle;
        }
        else
        {
            long sinceBasis = now - basisDateMillis;
            long intoCycle = sinceBasis % (VanaTime.vanaDayLength / 3);

            timeDeparture = (VanaTime.vanaDayLength / 3) - intoCycle;
        }

        return timeDeparture;
    }
    
    /**
     * A positive stored offset moves both epochs earlier, so each derived time runs that many ms
     * ahead, and the game clock 25 times that; every method reads the new values once this
     * returns.
     */
    public static void updateBasisDate(Context context)
    {
        SharedPreferences mPreferences = context.getSharedPreferences(MainActivity.MAIN_PREF, Context.MODE_PRIVATE);
        long mOffset = mPreferences.getLong(MainActivity.PREF_OFFSET, 0);

        basisDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        basisDate.set(2002, Calendar.JUNE, 23, 15, 0, 0);
        basisDate.set(Calendar.MILLISECOND, 0);
        basisDateMillis = basisDate.getTimeInMillis() - mOffset;

        moonDate = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        moonDate.set(2004, Calendar.JANUARY, 25, 2, 31, 12);
        moonDate.set(Calendar.MILLISECOND, 0);
        moonDateMillis = moonDate.getTimeInMillis() - mOffset;
    }
}
