package com.prinenia.vanatimepiece;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.ListIterator;

/**
 * This class serves the purpose of displaying the user's current alarms. 
 *
 */
public class AlarmViewActivity extends ListActivity {
	// Database holding the alarms the user has set on the device.
	private Context mContext;
	/**
	 * The database is opened in onCreate or onStart, and closed and set to null in onStop. Null
	 * therefore means the activity is stopped.
	 */
	private DatabaseAdapter mDB;
	
	// Menu options
	private final int MENU_ITEM_DELETE = 12345;
	
	// This is for the new "Vana'diel Time" list item row.
	private Handler updateVanaTimer = new Handler();
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.alarm_view);
		
		mContext = getBaseContext();
		
		mDB = new DatabaseAdapter(mContext);
		mDB.open();
		createAdapter();
		
		getListView().setOnCreateContextMenuListener(this);
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		// The mDB may have been restarted at this point, but make sure it is up and running.
		if (mDB == null) {
			// onCreate is not rerun when a stopped activity restarts, so the connection is
			// reopened here.
			mDB = new DatabaseAdapter(mContext);
			mDB.open();
		}
		
		// The first refresh runs 33 ms after start; after that, onUpdateTimer reposts itself every
		// 10 s.
		updateVanaTimer.postDelayed(onUpdateTimer, 33);
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		// Close the database connection to prevent any leakage issues
		mDB.close();
		mDB = null;
		// Without this, the runnable would keep reposting and reach notifyDataSetChanged while mDB
		// is null.
		updateVanaTimer.removeCallbacks(onUpdateTimer);
	}
	
	/**
	 * Creates a new AlarmAdapter instance to manage this view.
	 */
	private void createAdapter() {
		List<VanaAlarm> alarms = VanaAlarm.getAllAlarms(mDB);
		
		// Make a list with each item being a separate VanaAlarm.
		AlarmAdapter adapter = new AlarmAdapter(this, alarms, R.layout.alarm_item);
		setListAdapter(adapter);
		
		// Set the text for when there is not alarms set.
		if (alarms.size() <= 0) {
			((TextView) findViewById(R.id.empty_list)).setText(R.string.label_no_alarms);
		}
	}
	
	/**
	 * Internal class that will be used to create the custom items in the listview.
	 *
	 */
	public class AlarmAdapter extends BaseAdapter {
		private Context mContext;
		private List<VanaAlarm> mData;
		private int mLayout;
		
		public AlarmAdapter(Context context, List<VanaAlarm> data, int layout) {
			mContext = context;
			mData = data;
			mLayout = layout;
		}
		
		/**
		 * Makes sure to update the alarms in this list incase a user
		 * alters their alarm data outside the list (ie: restarts the
		 * app)
		 */
		@Override
		public void notifyDataSetChanged() {
			// This only removes alarms whose rows are gone and never adds any back. New alarms
			// appear only when createAdapter runs again.
			ListIterator<VanaAlarm> i = mData.listIterator();
			while (i.hasNext()) {
				VanaAlarm a = i.next();
				if (!a.exists(mDB)) {
					i.remove();
				}
			}
			
			// Let the default implementation finish any other cleanup.
			super.notifyDataSetChanged();
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return mData.size();
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int index) {
			return mData.get(index);
		}

		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int index) {
			// The position doubles as the id, so ids shift whenever an earlier item is pruned.
			return index;
		}
		
		/*
		 * (non-Javadoc)
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int index, View convertView, ViewGroup parent) {
			VanaAlarm data = mData.get(index);
			ViewHolder holder = null;
			
			// Rows are recycled. The holder keeps the three views so findViewById runs once per
			// inflated row.
			if (convertView == null) {
				convertView = View.inflate(mContext, mLayout, null);
				holder = new ViewHolder();
				
				holder.textType = (TextView) convertView.findViewById(R.id.text_alarm_type);
				holder.textOption = (TextView) convertView.findViewById(R.id.text_alarm_option);
				holder.textTime = (TextView) convertView.findViewById(R.id.text_alarm_time);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// setText resets a recycled row, so the appends below do not pile onto its old text.
			holder.textTime.setText(R.string.label_next);
			// Weekday rows show start plus hour × 144000 ms. For example, hour 5 shows start +
			// 720000 ms, which is 12 real minutes later.
			if (data.getType() == VanaAlarm.TYPE_WEEKDAY) {
				// This is "Vana'diel" time, manually create the date since it was given only the hour in the alarm.
				StringBuffer sb = new StringBuffer();
				sb.append(getResources().getString(data.getNameResource()));
				sb.append(" @ ");
				sb.append(data.getHour());
				sb.append(":00");
				
				holder.textType.setText(sb);
				// One Vana'diel hour lasts 144000 ms of real time.
				holder.textTime.append(formatDate(data.getStart() + (data.getHour() * 144000L)));
			} else {
				// This is a normal alarm
				holder.textType.setText(data.getNameResource());
				holder.textTime.append(formatDate(data.getStart()));
			}
			
			return convertView;
		}
		
		/**
		 * Given a timestamp, will return a formatted string of the timestamp.
		 * 
		 * @param timestamp a timestamp used to create the formatted string. 
		 * @return string a formatted string that matches the user's format settings.
		 */
		private CharSequence formatDate(long timestamp) {
			// The 24-hour or 12-hour AM/PM pattern is chosen from the user's system setting on
			// every call.
			return DateFormat.is24HourFormat(mContext) ? DateFormat.format("MMM dd, kk:mm", timestamp) : DateFormat.format("MMM dd, hh:mmaa", timestamp);
		}
		
		/**
		 * Internal class used for holding the UI elements, otherwise there
		 * will be serious lag when scrolling.
		 * 
		 *
		 */
		class ViewHolder {
			TextView textType;
			TextView textOption;
			TextView textTime;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.ListActivity#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Not used
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		VanaAlarm alarm;
		
		AdapterView.AdapterContextMenuInfo info;
		// If the menu info is of another type, the menu did not come from a list row, and no items
		// are added.
		try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
            return;
        }

		alarm = (VanaAlarm) getListAdapter().getItem(info.position);
		if (alarm != null) {
			menu.setHeaderTitle(alarm.getNameResource());
            menu.add(0, MENU_ITEM_DELETE, 0, R.string.label_delete);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
    public boolean onContextItemSelected(MenuItem item) {
        VanaAlarm alarm;
        boolean handled = false;

        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        } catch (ClassCastException e) {
            // Returning false lets the selection continue to other handlers.
            return handled;
        }

        switch (item.getItemId()) {
        // notifyDataSetChanged prunes rows no longer in the database, which is how the cancelled
        // alarm leaves the list.
        case MENU_ITEM_DELETE:
        	// Grab the item that is selected from the long hold menu.
            alarm = (VanaAlarm) getListAdapter().getItem(info.position);
            if (alarm != null) {
            	// Alarm found to delete
            	alarm.cancel(mContext, mDB);
             
            	((AlarmAdapter) getListAdapter()).notifyDataSetChanged();
            	handled = true;
            }
            
            break;
        }

        return handled;
    }
	
	// This will live update the 'Vana'diel' time alarm option.
	private Runnable onUpdateTimer = new Runnable() {
		public void run() {
			AlarmAdapter adapter = (AlarmAdapter) getListAdapter();
			adapter.notifyDataSetChanged();
			
			// Each tick rechecks every listed alarm against the database, until onStop removes the
			// callback.
			updateVanaTimer.postDelayed(this, 10000);
		}
	};
}
