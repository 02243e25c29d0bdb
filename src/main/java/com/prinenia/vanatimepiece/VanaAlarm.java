/*
 * Models one alarm, identified by its type and start time, that is stored through DatabaseAdapter
 * and scheduled with AlarmManager. The static lookups read either an in-memory map, once
 * cacheAlarms has filled it, or the database directly. Reading every alarm from the database also
 * deletes rows whose fire time has passed. start writes an alarm to the scheduler and the
 * database, while remove and cancel take it out again, and each of these updates the map when
 * caching is on. Two alarms with the same type and start share one uid, so the later one replaces
 * the earlier.
 */
package com.prinenia.vanatimepiece;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class VanaAlarm {
    /**
     * Weekday alarms use index 0 to 7 and moon phase alarms use index 0 to 11, as getNameResource
     * maps them.
     */
    public final static int TYPE_WEEKDAY = 0;
    public final static int TYPE_MOON_PHASE = 100;

    /**
     * Keys for the extras that restart puts on the broadcast intent.
     */
    public final static String ALARM_TYPE = "alarm_type";
    public final static String ALARM_START = "alarm_start";
    public final static String ALARM_DEFAULT = "alarm_default";
    public final static String ALARM_RINGTONE = "alarm_ringtone";
    public final static String ALARM_VIBRATE = "alarm_vibrate";

    /**
     * Weekday or phase number; it becomes part of the intent URI and the request code.
     */
    private int mIndex;
    private long mStart;
    /**
     * Offset from mStart in game hours, 144000 ms each; the constructor for plain rows sets it to
     * 0.
     */
    private long mHour;
    private String mNote;
    /**
     * True only when built by the four-argument constructor, which sets no ringtone or vibrate
     * value.
     */
    private boolean mDefault;
    private String mRingtone;
    private boolean mVibrate;
    private int mType;

    /**
     * Keyed by getUid; it is read only while mCached is true.
     */
    private static Map<Long, VanaAlarm> mAlarms;
    private static boolean mCached = false;

    /**
     * Loads every stored alarm that is still to come into the map and turns the cache on.
     */
    public static void cacheAlarms(DatabaseAdapter dba)
    {
        // With the cache off, getAllAlarms reads the database and drops expired rows.
        mCached = false;
        // Building a new map, rather than adding to the old one, drops entries whose rows no
        // longer exist.
        mAlarms = new HashMap<Long, VanaAlarm>();

        for (VanaAlarm alarm : getAllAlarms(dba))
            mAlarms.put(alarm.getUid(), alarm);

        // Set only after the loop, so that getAllAlarms above reads the database and not the
        // half-built map.
        mCached = true;
    }

    /**
     * Returns null when no row or cache entry matches the type and start.
     */
    public static VanaAlarm getAlarm(DatabaseAdapter dba, int type, long start)
    {
        VanaAlarm alarm;

        if (mCached)
        {
            alarm = mAlarms.get(DatabaseAdapter.makeUid(type, start));
        }
        else
        {
            Cursor c = dba.getAlarm(type, start);

            if (c.getCount() > 0)
            {
                c.moveToFirst();

                // A plain row gets the short constructor, which leaves the hour at 0 and uses the
                // default sound.
                if (c.getInt(c.getColumnIndex("plain")) == 1)
                    alarm = new VanaAlarm(c.getInt(c.getColumnIndex("type")),
                                          c.getInt(c.getColumnIndex("item")),
                                          c.getString(c.getColumnIndex("note")),
                                          c.getLong(c.getColumnIndex("start")));
                else
                    alarm = new VanaAlarm(c.getInt(c.getColumnIndex("type")),
                                          c.getInt(c.getColumnIndex("item")),
                                          c.getString(c.getColumnIndex("note")),
                                          c.getLong(c.getColumnIndex("start")),
                                          c.getLong(c.getColumnIndex("hour")),
                                          c.getString(c.getColumnIndex("ringtone")),
                                          c.getInt(c.getColumnIndex("vibrate")) != 0);

                c.close();
            }
            else
            {
                c.close();
                alarm = null;
            }
        }

        return alarm;
    }

    /**
     * With the cache on it returns a new list holding the map's values, so changing the list
     * leaves the map alone.
     */
    public static List<VanaAlarm> getAllAlarms(DatabaseAdapter dba)
    {
        List<VanaAlarm> list;

        if (mCached)
        {
            list = new LinkedList<VanaAlarm>(mAlarms.values());
        }
        else
        {
            list = new LinkedList<VanaAlarm>();

            VanaAlarm alarm;

            // Read once, so every row is checked against the same instant.
            long now = System.currentTimeMillis();

            Cursor c = dba.getAllAlarms();

            if (c.getCount() > 0)
            {
                c.moveToFirst();

                // The count check above means a first row exists; a row with start S and hour 5
                // counts as expired once now passes S + 720000.
                do
                {
                    if (c.getInt(c.getColumnIndex("plain")) == 1)
                        alarm = new VanaAlarm(c.getInt(c.getColumnIndex("type")),
                                              c.getInt(c.getColumnIndex("item")),
                                              c.getString(c.getColumnIndex("note")),
                                              c.getLong(c.getColumnIndex("start")));
                    else
                        alarm = new VanaAlarm(c.getInt(c.getColumnIndex("type")),
                                              c.getInt(c.getColumnIndex("item")),
                                              c.getString(c.getColumnIndex("note")),
                                              c.getLong(c.getColumnIndex("start")),
                                              c.getLong(c.getColumnIndex("hour")),
                                              c.getString(c.getColumnIndex("ringtone")),
                                              c.getInt(c.getColumnIndex("vibrate")) != 0);

                    // Expired alarms are dropped from the database
                    if (alarm.mStart + (alarm.mHour * 144000L) < now)
                        alarm.remove(dba);
                    else
                        list.add(alarm);
                } while (c.moveToNext());

                c.close();
            }
            else
                c.close();
        }

        return list;
    }

    public VanaAlarm(int type, int index, String note, long start)
    {
        mType = type;
        mIndex = index;
        mNote = note;
        mStart = start;
        mHour = 0;
        mDefault = true;
    }

    /**
     * Builds an alarm with its own hour offset, ringtone and vibrate setting, and marks it as not
     * default.
     */
    public VanaAlarm(int type, int index, String note, long start, long hour, String ringtone, boolean vibrate)
    {
        mType = type;
        mIndex = index;
        mNote = note;
        mStart = start;
        mRingtone = ringtone;
        mVibrate = vibrate;
        mDefault = false;
        mHour = hour;
    }

    /**
     * Matches on type and start only, so an alarm with a different index or note still counts as
     * existing.
     */
    public boolean exists(DatabaseAdapter dba)
    {
        boolean exists;

        if (mCached)
            exists = mAlarms.get(DatabaseAdapter.makeUid(mType, mStart)) != null;
        else
            exists = dba.doesAlarmExist(mType, mStart);

        return exists;
    }

    public int getType()
    {
        return mType;
    }

    public int getIndex()
    {
        return mIndex;
    }

    public long getStart()
    {
        return mStart;
    }

    public String getNote()
    {
        return mNote;
    }

    public long getHour()
    {
        return mHour;
    }

    /**
     * Key shared by the cache and the database lookups.
     */
    public long getUid()
    {
        return DatabaseAdapter.makeUid(mType, mStart);
    }

    /**
     * Only weekday alarms add the hour offset: with start 0, hour 2 and a time of 200000, 288000 >
     * 200000 gives true.
     */
    public boolean isStillTime(long time)
    {
        return mStart + (mType == TYPE_WEEKDAY ? mHour * 144000L : 0) > time;
    }

    /**
     * Any type or index that is not listed falls through to the firesday string.
     */
    public int getNameResource()
    {
        if (mType == TYPE_WEEKDAY)
        {
            switch (mIndex)
            {
                case 0:
                    return R.string.vana_firesday;

                case 1:
                    return R.string.vana_earthsday;

                case 2:
                    return R.string.vana_watersday;

                case 3:
                    return R.string.vana_windsday;

                case 4:
                    return R.string.vana_iceday;

                case 5:
                    return R.string.vana_lightningday;

                case 6:
                    return R.string.vana_lightsday;

                case 7:
                    return R.string.vana_darksday;
            }
        }
        else if (mType == TYPE_MOON_PHASE)
        {
            switch (mIndex)
            {
                case 0:
                    return R.string.phase_full_moon;

                case 1:
                    return R.string.phase_waning_gibbous;

                case 2:
                    return R.string.phase_waning_gibbous2;

                case 3:
                    return R.string.phase_last_quarter;

                case 4:
                    return R.string.phase_waning_crescent;

                case 5:
                    return R.string.phase_waning_crescent2;

                case 6:
                    return R.string.phase_new_moon;

                case 7:
                    return R.string.phase_waxing_crescent;

                case 8:
                    return R.string.phase_waxing_crescent2;

                case 9:
                    return R.string.phase_first_quarter;

                case 10:
                    return R.string.phase_waxing_gibbous;

                case 11:
                    return R.string.phase_waxing_gibbous2;
            }
        }

        return R.string.vana_firesday;
    }

    /**
     * Deletes the row first, then drops the cache entry if the cache is on.
     */
    public void remove(DatabaseAdapter dba)
    {
        dba.deleteAlarm(mType, mStart);

        Cursor c = dba.getAlarm(mType, mStart);

        c.close();

        if (mCached)
            mAlarms.remove(DatabaseAdapter.makeUid(mType, mStart));
    }

    /**
     * The alarm is scheduled first; then any row with the same type and start is deleted before
     * the insert, so that one row remains per key.
     */
    public void start(Context context, DatabaseAdapter dba)
    {
        restart(context);

        dba.deleteAlarm(mType, mStart);
        dba.insertAlarm(mType, mIndex, mNote, mStart, mHour, mDefault, mRingtone, mVibrate);

        if (mCached)
        {
            // The put alone would replace the entry; the remove before it keeps the map in step
            // with the delete and insert above.
            mAlarms.remove(DatabaseAdapter.makeUid(mType, mStart));
            mAlarms.put(DatabaseAdapter.makeUid(mType, mStart), this);
        }
    }

    /**
     * PendingIntent matching ignores extras, so type, index and start go in the data URI to tell
     * alarms apart.
     */
    private Intent createIntent(Context context)
    {
        StringBuffer uri = new StringBuffer();
        uri.append("alarm://vanatimepiece/");
        uri.append(mType).append("/");
        uri.append(mIndex).append("/");
        uri.append(mStart).append("/");

        return new Intent("android.intent.action.NOTIFY", Uri.parse(uri.toString()), context, AlarmReceiver.class);
    }

    public void restart(Context context)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = createIntent(context);

        intent.putExtra(ALARM_TYPE, mType);
        intent.putExtra(ALARM_START, mStart);
        intent.putExtra(ALARM_DEFAULT, mDefault);
        intent.putExtra(ALARM_VIBRATE, mVibrate);

        intent.putExtra(ALARM_RINGTONE, mRingtone);

        // Request code is type plus index; together with the data URI, it decides which earlier
        // PendingIntent this one matches.
        PendingIntent sender = PendingIntent.getBroadcast(context, mType + mIndex, intent, 0);

        // With start S, a weekday alarm with hour 3 fires at S + 432000, while a moon phase alarm
        // fires at S.
        long fire = mStart + (mType == TYPE_WEEKDAY ? mHour * 144000L : 0);

        // RTC uses wall-clock time and does not wake the device; the alarm is delivered when the
        // device next wakes.
        am.set(AlarmManager.RTC, fire, sender);
    }

    /**
     * Removes the database row and cache entry, then cancels the scheduled broadcast if one is
     * pending.
     */
    public void cancel(Context context, DatabaseAdapter dba)
    {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = createIntent(context);

        remove(dba);

        // FLAG_NO_CREATE returns null rather than creating an intent when no matching
        // PendingIntent exists, so nothing is cancelled in that case.
        PendingIntent sender = PendingIntent.getBroadcast(context, mType + mIndex, intent, PendingIntent.FLAG_NO_CREATE);

        if (sender != null)
        {
            am.cancel(sender);
            sender.cancel();
        }
    }
}
