/*
 * Runs the main screen: a clock header showing the current Vana time, weekday name, weekday icon
 * and date above four tabs, each hosting its own activity. onCreate shows the EULA, refreshes the
 * VanaTime basis, loads the alarm cache from the database, fills the weekday tables, builds the
 * tabs and records the build in shared preferences. Between onStart and onStop a Handler reposts a
 * runnable that redraws the clock every 480 ms; the weekday views are redrawn only when the day
 * index changes. The options menu opens the alarm list or settings, or shows an about dialog read
 * from an asset.
 */
package com.prinenia.vanatimepiece;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class MainActivity extends TabActivity {

	private static final String ASSET_ABOUT = "ABOUT";
	
	/**
	 * Main-thread Handler that carries the self-reposting clock runnable; posting and removal must
	 * use this same instance.
	 */
	private Handler updateVanaTimer;

	private TextView textVanaTime;
	private TextView textVanaDay;
	private TextView textVanaDate;

	private ImageView imageVanaDay;

	private String[] vanaDays;
	private int[] vanaDaysIcon;
	
	/**
	 * Day index last drawn; -1 matches no real day, so the first tick always fills the weekday
	 * views.
	 */
	private int currentDay;
	
	public static final int BUILD = 104;
	public static final String VERSION = "1.04";
	
	public static final String MAIN_PREF = "VanaSettings";
	public static final String PREF_VERSION = "Version";
	public static final String PREF_BUILD = "Build";
	public static final String PREF_OFFSET = "Offset";

	public MainActivity() {
		updateVanaTimer = new Handler();
		currentDay = -1;
	}

	/**
	 * Each run redraws and then schedules itself 480 ms later, so the clock keeps ticking until
	 * onStop removes the pending post.
	 */
	private Runnable onUpdateVanaTimer = new Runnable() {
		public void run() {
			long now=System.currentTimeMillis();
			
			updateVanadielTime(now);
			updateVanaTimer.postDelayed(this, 480);
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		Eula.show(this);

		Intent intent;
		TabHost.TabSpec tabspec;
		TabHost tabhost;
		Resources res;
		Context context;

		context = getBaseContext();
		// Refreshes the basis VanaTime computes from before the clock or any tab reads it.
		VanaTime.updateBasisDate(context);
		
		DatabaseAdapter mDB = new DatabaseAdapter(context);
		// The database is opened only for VanaAlarm.cacheAlarms and is closed right after.
		mDB.open();
		VanaAlarm.cacheAlarms(mDB);
		mDB.close();
		
		// Must run before the first timer tick, since updateVanadielTime indexes vanaDays and
		// vanaDaysIcon.
		loadResources();

		res = getResources();
		textVanaTime = (TextView) findViewById(R.id.text_vana_time);
		imageVanaDay = (ImageView) findViewById(R.id.image_vana_day);
		textVanaDay = (TextView) findViewById(R.id.text_vana_day);
		textVanaDate = (TextView) findViewById(R.id.text_vana_date);

		tabhost = getTabHost();

		// Each tab hosts a separate activity started from an intent; the order of addTab calls
		// sets the tab indices, so tab 0, selected below, is the moon phase tab.
		intent = new Intent().setClass(this, MoonPhaseActivity.class);
		tabspec = tabhost
				.newTabSpec("moonphase")
				.setIndicator(context.getString(R.string.tab_moon_phase),
						res.getDrawable(R.drawable.ic_tab_moon))
				.setContent(intent);
		tabhost.addTab(tabspec);

		intent = new Intent().setClass(this, DayCalendarActivity.class);
		tabspec = tabhost
				.newTabSpec("daycalendar")
				.setIndicator(context.getString(R.string.tab_days),
						res.getDrawable(R.drawable.ic_tab_day))
				.setContent(intent);
		tabhost.addTab(tabspec);

		intent = new Intent().setClass(this, RouteActivity.class);
		tabspec = tabhost
				.newTabSpec("route")
				.setIndicator(context.getString(R.string.tab_travel),
						res.getDrawable(R.drawable.ic_tab_travel))
				.setContent(intent);
		tabhost.addTab(tabspec);

		intent = new Intent().setClass(this, GuildActivity.class);
		tabspec = tabhost
				.newTabSpec("guild")
				.setIndicator(context.getString(R.string.tab_guild_info),
						res.getDrawable(R.drawable.ic_tab_guild))
				.setContent(intent);
		tabhost.addTab(tabspec);
		
		tabhost.setCurrentTab(0);

		// A missing build key reads as 0, so a first run stores both keys; after that they are
		// rewritten only when the stored build is older than BUILD.
		SharedPreferences settings = context.getSharedPreferences(MAIN_PREF, Context.MODE_PRIVATE);
		int build = settings.getInt(PREF_BUILD, 0);
		if(build < BUILD) {
		    SharedPreferences.Editor editor = settings.edit();
		    editor.putInt(PREF_BUILD, BUILD);
		    editor.putString(PREF_VERSION, VERSION);
		    editor.commit();
		}
	}

	/**
	 * Ignores intents delivered to a running instance without calling super, so getIntent() still
	 * returns the first intent.
	 */
	@Override
	public void onNewIntent(Intent intent) {
	}
		
	public void onStart() {
		super.onStart();
		// First tick comes 33 ms after start; after that the runnable keeps its own 480 ms
		// cadence.
		updateVanaTimer.postDelayed(onUpdateVanaTimer, 33);
	}

	public void onStop() {
		super.onStop();
		// Removing the pending post ends the chain, because only run() reschedules the runnable.
		updateVanaTimer.removeCallbacks(onUpdateVanaTimer);
	}
	
	private void updateVanadielTime(long now) {
		int day;
		day = VanaTime.getDay(now);
		// Any index outside 0..8 falls back to 8, the blank slot, so an unexpected day value
		// cannot run past the tables.
		if (day < 0 || day > 8) {
			day = 8;
		}
		
		// The time text is set on every tick; the icon, name and date change only when the day
		// does, e.g. going from day 2 to day 3 redraws all three once.
		textVanaTime.setText(VanaTime.getTime(now));
		if (currentDay != day) {
			imageVanaDay.setImageResource(vanaDaysIcon[day]);
			textVanaDay.setText(vanaDays[day]);
			textVanaDate.setText(VanaTime.getDate(now));
			currentDay = day;
		}
	}
	
	/**
	 * Fills two parallel 9-slot tables indexed by day: eight named days at 0..7 and, at 8, an
	 * empty name with the null-day icon, which is the slot updateVanadielTime falls back to.
	 */
	private void loadResources() {
		Context context;

		context = getBaseContext();

		// populate day names
		vanaDays = new String[] { context.getString(R.string.vana_firesday),
				context.getString(R.string.vana_earthsday),
				context.getString(R.string.vana_watersday),
				context.getString(R.string.vana_windsday),
				context.getString(R.string.vana_iceday),
				context.getString(R.string.vana_lightningday),
				context.getString(R.string.vana_lightsday),
				context.getString(R.string.vana_darksday),
				""
		};

		// populate day icon id's
		vanaDaysIcon = new int[] { R.drawable.ic_firesday,
				R.drawable.ic_earthsday, R.drawable.ic_watersday,
				R.drawable.ic_windsday, R.drawable.ic_iceday,
				R.drawable.ic_lightningday, R.drawable.ic_lightsday,
				R.drawable.ic_darksday,
				R.drawable.ic_nullday
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.main_menu, menu);
	    return true;
	}
	
	private void showAbout() {
		AlertDialog.Builder builder;
		
		builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.info_title);
		builder.setCancelable(true);

		// The neutral button reopens the EULA through Eula.showForced; the negative button and
		// cancelling only dismiss the dialog.
		builder.setNeutralButton(R.string.eula_title, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Eula.showForced(MainActivity.this);
			}
		});
		
		builder.setNegativeButton(R.string.info_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});

		// Reads the ABOUT asset line by line and restores a newline after each line;
		// try-with-resources closes the reader, and an IOException leaves the message empty
		// instead of aborting the dialog.
		CharSequence buffer;
		try (BufferedReader in = new BufferedReader(
					new InputStreamReader(getAssets().open(ASSET_ABOUT)))) {
			String line;
			
			StringBuilder strbuf = new StringBuilder();
			while ((line = in.readLine()) != null) {
				strbuf.append(line).append('\n');
			}
			buffer = strbuf;
		} catch (IOException e) {
			buffer = "";
		}
		builder.setMessage(buffer);
		builder.create().show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Unmatched items return false, so the framework can pass them on.
	    boolean handled = false;

	    switch (item.getItemId()) {
	    case R.id.menu_view_alarms:
	    	Intent intent = new Intent(this, AlarmViewActivity.class);
	    	startActivity(intent);
	        handled = true;
	        break;
	    case R.id.menu_settings:
	    	Intent settings = new Intent(this, SettingsActivity.class);
	    	startActivity(settings);
	        handled = true;
	        break;
	    case R.id.menu_about:
	        showAbout();
	        handled = true;
	        break;
	    }

	    return handled;
	}
}
