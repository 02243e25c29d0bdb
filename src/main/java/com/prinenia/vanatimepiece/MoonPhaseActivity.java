/*
 * Shows the current moon phase with its full-moon percentage and a 72-row list of upcoming phases,
 * each row with a start time, an end time and an alarm marker. Row i stands for the phase i steps
 * after the current one: its phase is (current + i) % 12, its start comes from
 * VanaTime.getMoonPhaseStart(now, i), and that start is the key used to look up, add and delete
 * TYPE_MOON_PHASE alarms. One Handler runs two self-reposting runnables between onStart and
 * onStop, refreshing the header every 2.5 s and the list every 15 s. Per-row caches keep the
 * adapter from reformatting dates and querying the database on every bind. The database is opened
 * in onCreate and onResume and is closed and nulled in onPause, so the adapter and
 * onActivityResult check mDB for null first.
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

public class MoonPhaseActivity extends ListActivity {

	/**
	 * Shared by both timer runnables; onStop removes each one by reference.
	 */
	private Handler updateVanaTimer;

	private ImageView imageMoonPhase;
	private TextView textMoonPhase;
	private TextView textMoonPercentage;

	private int[] idMoonPhases;
	private int[] idMoonIcon;
	private int[] idMiniIcon;

	private Context mContext;
	
	/**
	 * -1 matches no phase or percentage, so the first update always draws both.
	 */
	private int currentPhase;
	private long currentPercentage;
	
	private DatabaseAdapter mDB;
	/**
	 * Six cycles of twelve phases; this count sets the size of every per-row cache and the number
	 * of list items.
	 */
	private static final int linesMoonCalendar = 72; // =6*12
	/**
	 * Per-row caches: moonStart holds the start last formatted into csStart and csEnd; moonAlarm
	 * is -1 for unknown, 0 for no alarm and 1 for an alarm set at that start.
	 */
	private long moonStart[];
	private CharSequence csStart[];
	private CharSequence csEnd[];
	private int moonAlarm[];
	
	/**
	 * One Toast is reused for row taps, so each tap replaces the previous text and duration.
	 */
	private Toast mToast;

	/**
	 * Context-menu item ids; they only need to differ from one another.
	 */
	private final int MENU_ITEM_ALARM = 54321;
	private final int MENU_ITEM_ALARM_EXTRA = 45321;
	private final int MENU_ITEM_DELETE = 12345;
	
	/**
	 * Request code that onActivityResult matches to the SetAlarm result.
	 */
	private final int SET_ALARM_EXTRA = 1214; 

	public MoonPhaseActivity() {
		updateVanaTimer = new Handler();
		currentPhase = -1;
		currentPercentage = -1;
	}

	private Runnable onUpdateVanaTimer = new Runnable() {
		public void run() {
			long now=System.currentTimeMillis();
			
			updateMoonPhases(now);
			// Repolls the header every 2.5 s.
			updateVanaTimer.postDelayed(this, 2500);
		}
	};

	private Runnable onUpdateCalendarTimer = new Runnable() {
		public void run() {
			// Notifying the adapter rebinds the visible rows, which is how rows pick up new start
			// times once a phase ends; reposts every 15 s.
			MoonAdapter adapter = (MoonAdapter) getListAdapter();
			adapter.notifyDataSetChanged();
			
			updateVanaTimer.postDelayed(this, 15000);
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.current_moon_phase);

		mContext = getBaseContext();
		VanaTime.updateBasisDate(mContext);
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
		loadResources();

		imageMoonPhase = (ImageView) findViewById(R.id.image_moon_phase);
		textMoonPhase = (TextView) findViewById(R.id.text_moon_phase);
		textMoonPercentage = (TextView) findViewById(R.id.text_moon_percentage);
		
		mDB = new DatabaseAdapter(mContext);
		mDB.open();

		// All starts begin at 0, so each row's first bind takes the reformat branch in getView;
		// row 0 starts marked as having no alarm and every other row as unknown.
		moonAlarm = new int[linesMoonCalendar];
		moonStart = new long[linesMoonCalendar];
		for (int i=0; i<linesMoonCalendar; i++) {
			moonStart[i] = 0;
			moonAlarm[i] = -1;
		}
		moonAlarm[0] = 0;
		csStart = new CharSequence[linesMoonCalendar];
		csEnd = new CharSequence[linesMoonCalendar];
		createCalendar();

		// Registers this activity as the list's context-menu source, so long presses reach
		// onCreateContextMenu.
		getListView().setOnCreateContextMenuListener(this);
	}

	private void createCalendar() {
        // Items are just 0..71, so each item equals its position and also serves as the step
        // offset from the current phase.
        List<Integer> values = new ArrayList<Integer>();

        for (int i=0; i<linesMoonCalendar; i++)
        	values.add(i);

        MoonAdapter adapter = new MoonAdapter(this, values, R.layout.item_moon);
        setListAdapter(adapter);
    }
	
	public void onStart() {
		super.onStart();
		updateVanaTimer.postDelayed(onUpdateVanaTimer, 33);
		// Both chains first run 33 ms after start.
		updateVanaTimer.postDelayed(onUpdateCalendarTimer, 33);		
	}

	public void onResume() {
        super.onResume();
        // onCreate already opened the database; mDB is null here only after an onPause.
        if (mDB == null) {
	        mDB = new DatabaseAdapter(mContext);
	        mDB.open();
        }
	}

	public void onPause() {
		// Nulled after closing, so later code can tell that no database is open.
		mDB.close();
		mDB = null;
		super.onPause();
	}
	
	public void onStop() {
		updateVanaTimer.removeCallbacks(onUpdateVanaTimer);
		updateVanaTimer.removeCallbacks(onUpdateCalendarTimer);
		super.onStop();
	}
	
	private void updateMoonPhases(long now) {
		// The result indexes the 12-entry phase tables, so it has to lie in 0..11.
		int moonPhase = VanaTime.getMoonPhase(now);
		
		// update icon and phase title
		if (currentPhase != moonPhase) {
			imageMoonPhase.setImageResource(idMoonIcon[moonPhase]);
			textMoonPhase.setText(idMoonPhases[moonPhase]);
			currentPhase = moonPhase;
		}
		
		// update full moon percentage
		long moonPercentage = VanaTime.getMoonPercentage(now);
		if (currentPercentage != moonPercentage) {
			// Fills a fixed 4-char buffer with the hundreds, tens and units digits (adding 0x30
			// gives each ASCII digit) plus '%', then shows only the slice from the first
			// significant digit: 57 gives "057%" with start 1 and length 3, so "57%"; 100 shows
			// all four chars; 5 shows "5%" from index 2.
			char[] temp = new char[4];
			int start, len;
			if (moonPercentage >= 100) { start = 0; len = 4; }
			else if (moonPercentage > 9) { start = 1; len = 3; }
			else { start = 2; len = 2; }
			temp[0] = (char) (moonPercentage / 100 + 0x30);
			temp[1] = (char) (moonPercentage % 100 / 10 + 0x30);
			temp[2] = (char) (moonPercentage % 10 + 0x30);
			temp[3] = '%';
			textMoonPercentage.setText(temp, start, len);
			currentPercentage = moonPercentage;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int index = (Integer) getListAdapter().getItem(position);
		long now = System.currentTimeMillis();
		// Start of the tapped row's phase; for row 0 that is the start of the phase already under
		// way.
		long start = VanaTime.getMoonPhaseStart(now, index);
		
		// Moon alarms are keyed by TYPE_MOON_PHASE plus the phase start time. Adding, deleting and
		// display all use this same pair.
		VanaAlarm alarm = VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_MOON_PHASE, start);
		if (alarm == null) {
			mToast.setDuration(Toast.LENGTH_SHORT);
			mToast.setText("No Alarm Set");
			mToast.show();
		} else {
			StringBuffer message = new StringBuffer();
			message.append("The alarm is set for ");
			message.append(formatDate(start));

			mToast.setDuration(Toast.LENGTH_LONG);
			mToast.setText(message);
			mToast.show();
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			// If the menu info is not adapter item info, no menu is built.
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			return;
		}

		// Row 0, the current phase, gets no context menu, so alarms can be added only for later
		// phases.
		if (info.position == 0)
			return;

		int index = (Integer) getListAdapter().getItem(info.position);
		long now = System.currentTimeMillis();
		int nowPhase = VanaTime.getMoonPhase(now);
		// For example, current phase 10 and row 5 give (10 + 5) % 12 = 3.
		int phase = (nowPhase + index) % 12;
		long start = VanaTime.getMoonPhaseStart(now, index);	
		
		menu.setHeaderTitle(idMoonPhases[phase]);
		
		VanaAlarm alarm = VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_MOON_PHASE, start);
		// Add options appear only when no alarm exists at this start; delete appears only when one
		// does.
		if (alarm == null) {
			menu.add(0, MENU_ITEM_ALARM, 0, R.string.add_alarm);
			menu.add(0, MENU_ITEM_ALARM_EXTRA, 0, R.string.add_alarm_plus);
		} else {
			menu.add(0, MENU_ITEM_DELETE, 0, R.string.label_delete);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;

		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			return false;
		}

		switch (item.getItemId()) {
		case MENU_ITEM_DELETE: {
			handled = true;
			long now = System.currentTimeMillis();
			int offset = (Integer) getListAdapter().getItem(info.position);
			long start = VanaTime.getMoonPhaseStart(now, offset);
			
			VanaAlarm alarm = VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_MOON_PHASE, start);
			if (alarm != null) {
				alarm.cancel(mContext, mDB);
			}

			// Marks the row as having no alarm; a row at 0 is not queried again while its start
			// stays the same.
			moonAlarm[offset] = 0;
			((MoonAdapter) getListAdapter()).notifyDataSetChanged();

			break;
		}
		case MENU_ITEM_ALARM: {
			long now = System.currentTimeMillis();
			int nowPhase = VanaTime.getMoonPhase(now);
			
			int index = (Integer) getListAdapter().getItem(info.position);
			int phase = (nowPhase + index) % 12;
			long start = VanaTime.getMoonPhaseStart(now, index);	
			
			VanaAlarm alarm = new VanaAlarm(VanaAlarm.TYPE_MOON_PHASE, phase, "", start);
			alarm.start(getBaseContext(), mDB);

			// Marks the row at once; rows at 1 are rechecked against the database on every bind
			// anyway.
			moonAlarm[index] = 1;
			((MoonAdapter) getListAdapter()).notifyDataSetChanged();
			
			handled = true;
			break;
		}
		case MENU_ITEM_ALARM_EXTRA: {
			long now = System.currentTimeMillis();
			int nowPhase = VanaTime.getMoonPhase(now);
			
			int index = (Integer) getListAdapter().getItem(info.position);
			int phase = (nowPhase + index) % 12;
			long start = VanaTime.getMoonPhaseStart(now, index);	
		
			// Passes row index, phase and start to SetAlarm; onActivityResult expects them back
			// under the same keys, along with the chosen sound uri and vibrate flag.
			Intent intent = new Intent(this, SetAlarm.class);
			intent.putExtra("alarm_type", VanaAlarm.TYPE_MOON_PHASE);
			intent.putExtra("alarm_index", index);
			intent.putExtra("alarm_current", phase);
			intent.putExtra("alarm_start", start);
			startActivityForResult(intent, SET_ALARM_EXTRA);
			handled = true;
			break;
		}
		}

		return handled;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == SET_ALARM_EXTRA) {
			if (resultCode == RESULT_OK) {
				String alarmUri = intent.getStringExtra("alarm_uri");
				boolean vibrate = intent.getBooleanExtra("vibrate", false);
				// Missing extras default to 0 for the start, the row and the phase.
				long start = intent.getLongExtra("alarm_start", 0);
				int index = intent.getIntExtra("alarm_index", 0);
				int current = intent.getIntExtra("alarm_current", 0);
				
				// the database is closed in onPause, so reopen it if needed
				if (mDB == null) {
					mDB = new DatabaseAdapter(mContext);
			        mDB.open();
				}

				VanaAlarm newalarm = new VanaAlarm(VanaAlarm.TYPE_MOON_PHASE,
						current, "", start,
						0L, alarmUri, vibrate);
				
				long now = System.currentTimeMillis(); 
				// A start already in the past is refused with a toast and no alarm is started, for
				// example when the phase began while the SetAlarm screen was open.
				if (now > start) {
					Toast.makeText(getBaseContext(),
							"A Flux Capacitor is required for reverse temporal alarms.",
							Toast.LENGTH_LONG).show();
				} else {
					newalarm.start(mContext, mDB);
					moonAlarm[index] = 1;
					((MoonAdapter) getListAdapter()).notifyDataSetChanged();
				}
			}
		}
	}
	
	public class MoonAdapter extends BaseAdapter {
		private Context mContext;
		private List<Integer> mData;
		private int mLayout;

		public MoonAdapter(Context context, List<Integer> data, int resource) {
			mContext = context;
			mData = data;
			mLayout = resource;
		}

		@Override
		public int getCount() {
			return mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// Recycled views keep their ViewHolder in the tag; lastId -1 makes the first bind set
			// the icon and name.
			if (convertView == null) {
				convertView = View.inflate(mContext, mLayout, null);
				
				holder = new ViewHolder();

				holder.imageMoon = (ImageView) convertView.findViewById(R.id.image_moon_calendar);
				holder.imageAlarm = (ImageView) convertView.findViewById(R.id.image_moon_alarm);
				
				holder.textStart = (TextView) convertView.findViewById(R.id.text_moon_start);
				holder.textEnd = (TextView) convertView.findViewById(R.id.text_moon_end);
				holder.textName = (TextView) convertView.findViewById(R.id.text_moon_name);

				holder.lastId = -1;
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			long now = System.currentTimeMillis();
			int nowPhase = VanaTime.getMoonPhase(now);

			int id = mData.get(position);
			// For example, current phase 11 and id 3 give (11 + 3) % 12 = 2.
			int phase = (nowPhase + id) % 12;

			long start = VanaTime.getMoonPhaseStart(now, position);
			// Each phase spans seven Vana days, so end is start + 7 * vanaDayLength.
			long end = start + (VanaTime.vanaDayLength * 7);
			
			// only update icon and name when the row's id changes
			if (id != holder.lastId) {
				holder.imageMoon.setImageResource(idMiniIcon[phase]);
				holder.textName.setText(idMoonPhases[phase]);
				holder.lastId = id;
			}
			
			// refresh the cached start/end texts and alarm state when the
			// phase start of this row changes
			if (moonStart[position]/1000 != start/1000) {
				csStart[position] = formatDate(start);
				csEnd[position] = formatDate(end);
				moonStart[position] = start;
				
				if (mDB != null) {
					moonAlarm[id] = (VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_MOON_PHASE,
							start) != null) ? 1 : 0;
				}
			} else if (moonAlarm[id] == -1 || moonAlarm[id] == 1){
				if (mDB != null) {
					moonAlarm[id] = (VanaAlarm.getAlarm(mDB, VanaAlarm.TYPE_MOON_PHASE,
							start) != null) ? 1 : 0;
				}
			}
			
			// show the alarm icon only if an alarm is set for this phase start
			holder.imageAlarm.setVisibility((moonAlarm[id] == 1) ? View.VISIBLE : View.INVISIBLE);
			holder.textStart.setText(csStart[position]);
			holder.textEnd.setText(csEnd[position]);

			return convertView;
		}
			
		class ViewHolder {
			int lastId;
			boolean alarm;
			TextView textStart;
			TextView textEnd;
			TextView textName;
			ImageView imageMoon;
			ImageView imageAlarm;
		}
	}

	private CharSequence formatDate(long date) {
		// Uses a 24-hour pattern or a 12-hour pattern with an AM/PM marker, following the device's
		// clock setting.
		return DateFormat.is24HourFormat(mContext) ? 
		DateFormat.format("MM-dd, kk:mm", date) :
		DateFormat.format("MM-dd, hh:mmaa", date);
	}

	private void loadResources() {
		// Three parallel 12-entry tables indexed by phase 0..11; paired waning or waxing phases
		// share an icon in both icon tables but keep separate names.
		idMoonPhases = new int[] { 
			R.string.phase_full_moon,
			R.string.phase_waning_gibbous,
			R.string.phase_waning_gibbous2,
			R.string.phase_last_quarter,
			R.string.phase_waning_crescent,
			R.string.phase_waning_crescent2,
			R.string.phase_new_moon,
			R.string.phase_waxing_crescent,
			R.string.phase_waxing_crescent2,
			R.string.phase_first_quarter,
			R.string.phase_waxing_gibbous,
			R.string.phase_waxing_gibbous2
		};
        idMoonIcon = new int[] {
    		R.drawable.ic_full_moon,
    		R.drawable.ic_waning_gibbous,
    		R.drawable.ic_waning_gibbous,
    		R.drawable.ic_last_quarter,
    		R.drawable.ic_waning_crescent,
    		R.drawable.ic_waning_crescent,
    		R.drawable.ic_new_moon,
    		R.drawable.ic_waxing_crescent,
    		R.drawable.ic_waxing_crescent,
    		R.drawable.ic_first_quarter,
    		R.drawable.ic_waxing_gibbous,
    		R.drawable.ic_waxing_gibbous
		};
        idMiniIcon = new int[] {
    		R.drawable.ic_mini_full,
    		R.drawable.ic_mini_waning_gibbous,
    		R.drawable.ic_mini_waning_gibbous,
    		R.drawable.ic_mini_last_quarter,
    		R.drawable.ic_mini_waning_crescent,
    		R.drawable.ic_mini_waning_crescent,
    		R.drawable.ic_mini_new,
    		R.drawable.ic_mini_waxing_crescent,
    		R.drawable.ic_mini_waxing_crescent,
    		R.drawable.ic_mini_first_quarter,
    		R.drawable.ic_mini_waxing_gibbous,
    		R.drawable.ic_mini_waxing_gibbous
		};
	}
}
