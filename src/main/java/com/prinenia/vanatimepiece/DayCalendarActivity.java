/*
 * Shows a list of the next 100 Vana'diel weekdays, each row with a weekday icon and name, a moon
 * phase, real-clock start and end times, and an alarm marker. Every place that handles a row
 * repeats the same arithmetic: the row value plus today's weekday, mod 8, picks the weekday, and
 * VanaTime turns that into a start time. The start time is also the key for the weekday alarm
 * fetched through DatabaseAdapter. The adapter caches formatted times and alarm flags in arrays it
 * shares with the menu handlers, which update those flags after adding or removing an alarm. A
 * Handler redraws the list between onStart and onStop, and the database handle is closed and
 * nulled in onPause, then reopened on demand.
 */
package com.prinenia.vanatimepiece;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class DayCalendarActivity extends ListActivity {

    /**
     * The same count sizes dayStart, dayAlarm, csStart, csEnd and the row list built in
     * createCalendar, so all five must stay equal.
     */
    private static final int linesDayCalendar = 100; // How many days the calendar shows, one per line.
    // Context menu item
    private final int MENU_ITEM_ALARM = 4321; // Add a new alarm
    private final int MENU_ITEM_ALARM_EXTRA = 4521; // Add a new alarm with SetAlarm Activity
    private final int MENU_ITEM_DELETE = 12345; // Delete the selected alarm
    private final int SET_ALARM_EXTRA = 1214; // SetAlarmActivity request code
    private int[] idDayString; // auxiliary array to storage res ids from day string
    private int[] idMoonPhase; // auxiliary array to storage res ids from moon phases
    /**
     * Drawable ids in the same weekday order as idDayString, indexed by the 0..7 weekday computed
     * for each row.
     */
    private int[] idDayIcon;
    /**
     * The start time last formatted for each row, 0 until first drawn; getView compares it to
     * whole-second precision to decide whether the cached texts and alarm flag are stale.
     */
    private long[] dayStart;
    /**
     * Formatted start and end times for each row, refilled only when that row's dayStart changes.
     */
    private CharSequence[] csStart;
    private CharSequence[] csEnd;
    /**
     * Alarm flag for each row: -1 not yet known, 0 no alarm, 1 alarm set; getView queries the
     * database again for -1 and 1 but trusts 0.
     */
    private int[] dayAlarm;
    private Context mContext;
    private Toast mToast;
    private Handler updateVanaTimer = new Handler(); // Handler for the Vana'diel timer;
    /**
     * Null from onPause until onResume or onActivityResult reopens it; getView skips alarm lookups
     * while it is null.
     */
    private DatabaseAdapter mDB;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.day_calendar);

        mContext = getBaseContext(); // Context
        VanaTime.updateBasisDate(mContext);
        mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT); // We need this Toast here
        // Must run before createCalendar, because getView indexes the arrays it fills.
        loadResources();

        // Open the database connection
        mDB = new DatabaseAdapter(mContext);
        // onResume then finds this handle non-null and does not open a second one.
        mDB.open();

        // See the alarms to show in the calendar
        dayStart = new long[linesDayCalendar];
        dayAlarm = new int[linesDayCalendar];

        // Marks each row's start as unset and its alarm as unknown, so the first getView pass
        // formats times and queries alarms for every row.
        for (int i = 0; i < linesDayCalendar; i++) {
            dayStart[i] = 0;
            dayAlarm[i] = -1;
        }
        // Row 0 starts as known to have no alarm, so it is looked up only when its start time
        // changes, never on the unchanged-start recheck path.
        dayAlarm[0] = 0;

        // Character sequence buffers for start and end date
        csStart = new CharSequence[linesDayCalendar];
        csEnd = new CharSequence[linesDayCalendar];

        createCalendar();

        // Long presses on rows build their menus in onCreateContextMenu below.
        getListView().setOnCreateContextMenuListener(this);
    }

    /**
     * Rows hold the values 0..99 in order, so a row's position equals its value; getView relies on
     * this when it indexes dayStart by position and dayAlarm by value.
     */
    private void createCalendar() {
        // Generate the ids for the list
        List<Integer> dayList = new ArrayList<Integer>();
        for (int i = 0; i < linesDayCalendar; i++) {
            dayList.add(i);
        }

        // Stablish the adapters
        DayAdapter adapter = new DayAdapter(this, dayList, R.layout.item_day_calendar);

        setListAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The first redraw runs after 33 ms; the Runnable then reposts itself every 15 seconds
        // until onStop removes it.
        updateVanaTimer.postDelayed(onUpdateCalendarTimer, 33); // update the vana'diel timer
    }

    @Override
    public void onResume() {
        super.onResume();
        // Open the database connection
        if (mDB == null) {
            mDB = new DatabaseAdapter(mContext);

            mDB.open();
        }
    }

    @Override
    public void onPause() {
        // Close the database
        mDB.close();
        // Nulling the handle stops getView from querying and tells onResume to reopen it.
        mDB = null;

        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        updateVanaTimer.removeCallbacks(onUpdateCalendarTimer);
    }

    // Show when the alarm of the clicked day goes off
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        long now = System.currentTimeMillis();

        int startDay = VanaTime.getDay(now);
        int i = (Integer) getListAdapter().getItem(position);
        // Weekday index 0..7: today's weekday advanced by the row value, wrapping after 8; for
        // example, today 6 and row 3 gives 1.
        int currentDay = (startDay + i) % 8;
        // Moves back one day length from now, forward i day lengths, then on to the target
        // weekday. This start is the key the alarm is stored under, so getView and the menu
        // handlers must compute it the same way.
        long start = now + ((i - 1) * VanaTime.vanaDayLength);
        start = start + VanaTime.getTimeUntilDay(start, currentDay);
        VanaAlarm alarm = VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_WEEKDAY, start);


        if (alarm == null) {
            mToast.setDuration(Toast.LENGTH_SHORT);
            mToast.setText("No Alarm Set");
            mToast.show();
        } else {
            StringBuffer message = new StringBuffer();
            message.append("The alarm is set for ");
            // The ringing time is the day's start plus the alarm hour times 144000 ms; for hour 6
            // that is 864000 ms after start.
            message.append(formatDate(start + (alarm.getHour() * 144000L)));

            mToast.setDuration(Toast.LENGTH_LONG);
            mToast.setText(message);
            mToast.show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info;

        try {
            // Menus built without an adapter position get no items.
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {

            return;
        }

        long now = System.currentTimeMillis();

        int startDay = VanaTime.getDay(now);
        int i = (Integer) getListAdapter().getItem(info.position);
        int currentDay = (startDay + i) % 8;
        long start = now + ((i - 1) * VanaTime.vanaDayLength);
        start = start + VanaTime.getTimeUntilDay(start, currentDay);

        // The header shows the weekday's name through its string resource id.
        menu.setHeaderTitle(idDayString[currentDay]);
        VanaAlarm alarm = VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_WEEKDAY, start);

        // With no alarm, the menu offers adding one; with an alarm, it offers only deleting it.
        if (alarm == null) {

            // Row 0 gets no quick add, only the SetAlarm route.
            if (info.position != 0) {
                menu.add(0, MENU_ITEM_ALARM, 0, R.string.add_alarm);
            }

            menu.add(0, MENU_ITEM_ALARM_EXTRA, 0, R.string.add_alarm_plus);
        } else {
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.label_delete);
        }

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean itemSelected = false;
        AdapterView.AdapterContextMenuInfo info;

        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {

            return itemSelected;
        }

        // Locals declared in the MENU_ITEM_ALARM case stay in scope for the whole switch, so the
        // later cases assign them without declaring them again; moving or removing that case
        // breaks compilation.
        switch (item.getItemId()) {
            case MENU_ITEM_ALARM:
                long now = System.currentTimeMillis();

                int startDay = VanaTime.getDay(now);
                int i = (Integer) getListAdapter().getItem(info.position);
                int currentDay = (startDay + i) % 8;
                long start = now + ((i - 1) * VanaTime.vanaDayLength);
                start = start + VanaTime.getTimeUntilDay(start, currentDay);

                // Built with an empty label and no hour, sound or vibrate setting, unlike the
                // alarm onActivityResult builds from SetAlarm's result.
                VanaAlarm alarm = new VanaAlarm(VanaAlarm.TYPE_WEEKDAY, currentDay, "", start);

                alarm.start(mContext, mDB);

                // update the calendar
                dayAlarm[i] = 1;
                ((DayAdapter) getListAdapter()).notifyDataSetChanged();
                itemSelected = true;
                break;
            case MENU_ITEM_ALARM_EXTRA:
                now = System.currentTimeMillis();

                startDay = VanaTime.getDay(now);
                i = (Integer) getListAdapter().getItem(info.position);
                currentDay = (startDay + i) % 8;
                start = now + ((i - 1) * VanaTime.vanaDayLength);
                start = start + VanaTime.getTimeUntilDay(start, currentDay);

                // Call the SetAlarm Activity
                Intent calledActivity = new Intent(this, SetAlarm.class);

                // onActivityResult reads alarm_start, alarm_index and alarm_current back from the
                // result Intent, so SetAlarm's result must carry them along with its own choices.
                calledActivity.putExtra("alarm_type", VanaAlarm.TYPE_WEEKDAY);
                calledActivity.putExtra("alarm_index", i);
                calledActivity.putExtra("alarm_current", currentDay);
                calledActivity.putExtra("alarm_start", start);

                startActivityForResult(calledActivity, SET_ALARM_EXTRA);
                itemSelected = true;
                break;
            // Delete the day's alarm from the database
            case MENU_ITEM_DELETE:
                now = System.currentTimeMillis();

                startDay = VanaTime.getDay(now);
                i = (Integer) getListAdapter().getItem(info.position);
                currentDay = (startDay + i) % 8;
                start = now + ((i - 1) * VanaTime.vanaDayLength);
                start = start + VanaTime.getTimeUntilDay(start, currentDay);

                // Get the alarm
                alarm = VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_WEEKDAY, start);

                // If it's not null, then delete it
                if (alarm != null) {
                    // The row flag is cleared below even when no alarm was found.
                    alarm.cancel(mContext, mDB);
                }

                // update the calendar
                dayAlarm[i] = 0;
                ((DayAdapter) getListAdapter()).notifyDataSetChanged();
                itemSelected = true;
                break;
            default:
                itemSelected = false;
        }

        return itemSelected;
    }

    /***
     * Handle the result of the SetAlarm Activity
     **/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // request for SetAlarm
        if (requestCode == SET_ALARM_EXTRA && resultCode == RESULT_OK) {

            // Missing extras default to 0 or false; a start of 0 puts the ringing time in the
            // past, so the check below rejects the alarm.
            String alarmUri = data.getStringExtra("alarm_uri");
            boolean vibrate = data.getBooleanExtra("vibrate", false);
            long start = data.getLongExtra("alarm_start", 0);
            int i = data.getIntExtra("alarm_index", 0);
            int currentDay = data.getIntExtra("alarm_current", 0);
            int hour = data.getIntExtra("hour", 0);


            // Results arrive before onResume, while onPause has left mDB null, so the database is
            // reopened here; onResume then finds it open.
            if (mDB == null) {
                mDB = new DatabaseAdapter(mContext);

                mDB.open();
            }

            // Create and save the alarm
            VanaAlarm newalarm = new VanaAlarm(VanaAlarm.TYPE_WEEKDAY, currentDay, "", start, hour, alarmUri, vibrate);
            // Rejects an alarm whose ringing time, start plus hour times 144000 ms, has already
            // passed; nothing is saved and the row flag is left unchanged.
            if (System.currentTimeMillis() > start + (hour * 144000)) {
                Toast.makeText(getBaseContext(), "A Flux Capacitor is required for reverse temporal alarms.", Toast.LENGTH_LONG).show();
            } else {
                newalarm.start(mContext, mDB);

                // update the calendar
                dayAlarm[i] = 1;
                ((DayAdapter) getListAdapter()).notifyDataSetChanged();
            }
        }

    }

    /**
     * Formats a date following the phone's 12/24 hour setting.
     */
    private CharSequence formatDate(long date) {

        // On 24-hour phones this gives month-day with kk:mm; on others it gives hh:mm followed by
        // the am/pm marker.
        return DateFormat.is24HourFormat(mContext) ? DateFormat.format("MM-dd, kk:mm", date) : DateFormat.format("MM-dd, hh:mmaa", date);
    }

    /**
     * Array order matters: idDayString and idDayIcon are indexed by the 0..7 weekday, and
     * idMoonPhase by the 0..11 result of VanaTime.getMoonPhase.
     */
    private void loadResources() {

        // auxiliary 8 days string array ids
        idDayString = new int[]{R.string.vana_firesday, R.string.vana_earthsday, R.string.vana_watersday, R.string.vana_windsday, R.string.vana_iceday, R.string.vana_lightningday, R.string.vana_lightsday, R.string.vana_darksday};
        // auxiliary 12 phases string array ids
        idMoonPhase = new int[]{R.string.phase_full_moon, R.string.phase_waning_gibbous, R.string.phase_waning_gibbous2, R.string.phase_last_quarter, R.string.phase_waning_crescent, R.string.phase_waning_crescent2, R.string.phase_new_moon, R.string.phase_waxing_crescent, R.string.phase_waxing_crescent2, R.string.phase_first_quarter, R.string.phase_waxing_gibbous, R.string.phase_waxing_gibbous2};
        // auxiliary 8 days icon array ids
        idDayIcon = new int[]{R.drawable.ic_firesday, R.drawable.ic_earthsday, R.drawable.ic_watersday, R.drawable.ic_windsday, R.drawable.ic_iceday, R.drawable.ic_lightningday, R.drawable.ic_lightsday, R.drawable.ic_darksday};
    }

    private Runnable onUpdateCalendarTimer = new Runnable() {

        public void run() {

            ((DayAdapter) getListAdapter()).notifyDataSetChanged();

            // Reposting from inside run keeps the refresh going until onStop removes this
            // Runnable.
            updateVanaTimer.postDelayed(this, 15000); // update the calendar every 15 seconds
        }
    };

    /**
     * Each row is an Integer giving the day offset from today; getView reads the activity's caches
     * and mDB directly.
     */
    public class DayAdapter extends BaseAdapter {

        /**
         * Shadows the activity's mContext; here it is the activity passed in, used to inflate
         * rows.
         */
        private Context mContext;
        private List<Integer> mData;
        private int mLayout;

        public DayAdapter(Context context, List<Integer> data, int resource) {

            mContext = context;
            mData = data;
            mLayout = resource;

        }

        public int getCount() {

            return mData.size();
        }

        public Object getItem(int position) {

            return mData.get(position);
        }

        public long getItemId(int position) {

            return position;
        }

        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder;

            // Only newly inflated rows look up their child views; recycled rows reuse the holder
            // stored in the tag.
            if (view == null) {
                view = View.inflate(mContext, mLayout, null);
                holder = new ViewHolder();
                holder.imageDay = (ImageView) view.findViewById(R.id.image_day_calendar);
                holder.imageAlarm = (ImageView) view.findViewById(R.id.image_day_alarm);
                holder.textStart = (TextView) view.findViewById(R.id.text_day_start);
                holder.textEnd = (TextView) view.findViewById(R.id.text_day_end);
                holder.textName = (TextView) view.findViewById(R.id.text_day_name);
                holder.textPhase = (TextView) view.findViewById(R.id.text_day_phase);

                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            long now = System.currentTimeMillis();

            int startDay = VanaTime.getDay(now);
            int i = mData.get(index);
            int currentDay = (startDay + i) % 8;
            long start = now + ((i - 1) * VanaTime.vanaDayLength);
            start = start + VanaTime.getTimeUntilDay(start, currentDay);
            // Each row covers exactly one day length from its computed start.
            long end = start + VanaTime.vanaDayLength;

            holder.imageDay.setImageResource(idDayIcon[currentDay]);

            holder.textName.setText(idDayString[currentDay]);

            // Update the moon phase on the calendar
            holder.textPhase.setText(idMoonPhase[VanaTime.getMoonPhase(start)]);

            // The comparison uses whole seconds. Times and the alarm flag are refreshed only when
            // this row's start moves, which includes the first draw, when dayStart is 0.
            if ((dayStart[index] / 1000) != (start / 1000)) {

                csStart[index] = formatDate(start);
                csEnd[index] = formatDate(end);

                dayStart[index] = start;

                if (mDB != null) {
                    dayAlarm[i] = VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_WEEKDAY, start) != null ? 1 : 0; // Set a flag if there is an alarm for this day
                }
            } else if (dayAlarm[i] == -1 || dayAlarm[i] == 1) {

                // Rows whose alarm is unknown or set are checked again, so an alarm that leaves
                // the database loses its icon on the next refresh. Rows known to have no alarm are
                // not queried until their start changes.
                if (mDB != null) {
                    dayAlarm[i] = VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_WEEKDAY, start) != null ? 1 : 0; // repeat check the alarm status until found it or not
                }
            }

            // Show the alarm icon for this day
            holder.imageAlarm.setVisibility((dayAlarm[i] == 1 ? View.VISIBLE : View.INVISIBLE));
            // Always shows the cached texts, which were refreshed above when the start changed.
            holder.textStart.setText(csStart[index]);
            holder.textEnd.setText(csEnd[index]);

            return view;
        }

        class ViewHolder {

            ImageView imageDay;
            ImageView imageAlarm;
            TextView textName;
            TextView textPhase;
            TextView textStart;
            TextView textEnd;
        }
    }
}
