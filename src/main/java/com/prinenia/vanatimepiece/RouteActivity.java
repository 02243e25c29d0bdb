package com.prinenia.vanatimepiece;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a live list of route timers. Each Route row holds two indexes into idLocation, and every
 * visible row is redrawn once a second while the activity is started.
 */
public class RouteActivity extends ListActivity {
	private int[] idLocation;
	Context mContext;

	// Used for the route timer updates
	private Handler updateVanaTimer = new Handler();

	private CharSequence resHr;
	private CharSequence resMin;
	private CharSequence resSec;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.route_schedule);

		mContext = this.getBaseContext();
		// Refreshes the basis dates before any timer is drawn. SettingsActivity does the same
		// after saving a new Offset.
		VanaTime.updateBasisDate(mContext);

		// Must run before createSchedule so that idLocation and the H:M:S labels are set before
		// the list asks for its first row.
		loadResources();

		createSchedule();
	}

	private void createSchedule() {
		List<Route> routes = new ArrayList<Route>();
		// Each pair of values must be a valid index into idLocation, so the range is 0 to 6. Every
		// route is listed once in each direction.
		routes.add(new Route(0, 1));
		routes.add(new Route(1, 0));
		routes.add(new Route(2, 6));
		routes.add(new Route(6, 2));
		routes.add(new Route(3, 6));
		routes.add(new Route(6, 3));
		routes.add(new Route(4, 6));
		routes.add(new Route(6, 4));
		routes.add(new Route(5, 6));
		routes.add(new Route(6, 5));

		RouteAdapter routeAdapter = new RouteAdapter(this, routes, R.layout.item_route);

		// Bind to our new adapter.
		setListAdapter(routeAdapter);
	}

	// =======================================================================
	// Start/Stop events
	// =======================================================================
	@Override
	public void onStart() {
		super.onStart();

		// first refresh after 1/30 of a second
		updateVanaTimer.postDelayed(onUpdateCalendarTimer, 33);
	}

	@Override
	public void onStop() {
		super.onStop();
		// Removing the callback stops the one-second loop. Without it the runnable would keep
		// reposting itself after the activity is stopped.
		updateVanaTimer.removeCallbacks(onUpdateCalendarTimer);
	}

	private Runnable onUpdateCalendarTimer = new Runnable() {

		@Override
		public void run() {
			// Tell the list to refresh itself
			((RouteAdapter) getListAdapter()).notifyDataSetChanged();

			// Repeat every second
			updateVanaTimer.postDelayed(this, 1000);
		}
	};

	/**
	 * The first value is shown as "from" and the second as "to". Both are also passed in that
	 * order to getRouteArrival and getRouteDeparture.
	 */
	private class Route {
		public int mFrom;
		public int mTo;

		public Route(int from, int to) {
			mFrom = from;
			mTo = to;
		}
	}

	public class RouteAdapter extends BaseAdapter {

		// =======================================================================
		// Properties
		// =======================================================================
		private Context mContext;
		private List<Route> mData;
		private int mLayout;

		// =======================================================================
		// Constructor
		// =======================================================================
		public RouteAdapter(Context context, List<Route> data, int resource) {
			mContext = context;
			mData = data;
			mLayout = resource;
		}

		// =======================================================================
		// Required override functions to implement
		// =======================================================================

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

		// =======================================================================
		// ViewHolder pattern for optimization
		// =======================================================================
		class ViewHolder {
			TextView textFrom;
			TextView textTo;
			TextView textArrival;
			TextView textDeparture;
		}

		/**
		 * Overriding getView gives the ability to create a custom view for
		 * every object in the List.
		 */
		@Override
		public View getView(int index, View view, ViewGroup parent) {
			ViewHolder holder;

			// If we don't have a view already, create one using
			// the specified layout at the top of the class.
			// We don't have to pass a parent for the view.
			if (view == null) {
				view = View.inflate(mContext, mLayout, null);

				holder = new ViewHolder();
				holder.textFrom = (TextView) view
						.findViewById(R.id.text_route_from);
				holder.textTo = (TextView) view
						.findViewById(R.id.text_route_to);
				holder.textArrival = (TextView) view
						.findViewById(R.id.text_arrival);
				holder.textDeparture = (TextView) view
						.findViewById(R.id.text_departure);

				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			Route info = mData.get(index);
			// This is read per row, so each row's timers count from its own moment of drawing.
			long time = System.currentTimeMillis();

			holder.textFrom.setText(idLocation[info.mFrom]);
			holder.textTo.setText(idLocation[info.mTo]);
			holder.textArrival.setText(makeTimer(VanaTime.getRouteArrival(
					time, info.mFrom, info.mTo)));
			holder.textDeparture.setText(makeTimer(VanaTime.getRouteDeparture(
					time, info.mFrom, info.mTo)));
			// Return the view so it is used as this object's layout.
			return view;
		}

		// Creates a string with a timestamp remaining in H:M:S format
		private CharSequence makeTimer(long millisUntil) {
			StringBuilder cTimer = new StringBuilder();
			cTimer.append(millisUntil / (60 * 60 * 1000));
			cTimer.append(resHr);

			if (millisUntil / (60 * 1000) % 60 < 10) {
				cTimer.append('0');
			}
			cTimer.append(millisUntil / (60 * 1000) % 60);
			cTimer.append(resMin);

			if (millisUntil / 1000 % 60 < 10) {
				cTimer.append('0');
			}
			cTimer.append(millisUntil / 1000 % 60);

			cTimer.append(resSec);
			return cTimer;
		}
	}

	private void loadResources() {
		resHr = mContext.getString(R.string.label_hours);
		resMin = mContext.getString(R.string.label_minutes);
		resSec = mContext.getString(R.string.label_seconds);

		// Locations for display
		idLocation = new int[] { R.string.loc_selbina, R.string.loc_mhaura,
				R.string.loc_bastok, R.string.loc_kazham,
				R.string.loc_sandoria, R.string.loc_windurst,
				R.string.loc_Jeuno };

	}
}
