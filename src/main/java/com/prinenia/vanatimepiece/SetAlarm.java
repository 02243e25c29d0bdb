package com.prinenia.vanatimepiece;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.Button;

/**
 * Activity for setting alarms.
 */
public class SetAlarm extends PreferenceActivity	{

    /**
     * Sets up the alarm preferences and the done/cancel buttons.
     */
    @Override protected void onCreate(Bundle icicle) {
            super.onCreate(icicle);
            setContentView(R.layout.set_alarm);
            addPreferencesFromResource(R.xml.alarm_prefs);
            PreferenceScreen prefscr = getPreferenceScreen();
            AlarmPreference alarm = (AlarmPreference)prefscr.findPreference("alarm");
            CheckBoxPreference vibrate = (CheckBoxPreference)prefscr.findPreference("vibrate");
            ListPreference list = (ListPreference)prefscr.findPreference("hour");
            // A missing extra counts as a weekday alarm, the only type with a selectable hour.
            int type = getIntent().getIntExtra("alarm_type", VanaAlarm.TYPE_WEEKDAY);
            
            //Only weekday alarms have a selectable hour
        if (type == VanaAlarm.TYPE_WEEKDAY) {
                    list.setEnabled(true);
                    // The summary shows the stored hour and follows the list when the user changes
                    // it, for example a value of 5 becomes "5:00".
                    list.setSummary(list.getValue() + ":00");
                    list.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                            @Override public boolean onPreferenceChange(Preference preference,Object newValue) {
                 preference.setSummary(newValue + ":00");
                 return true;
                            }
                    });
            } else
                    list.setEnabled(false);
	            // This sits outside the if/else, so every type opens with no alert and with
	            // vibrate checked.
	            alarm.setAlert(null);
        vibrate.setChecked(true);
        
        Button done = (Button) findViewById(R.id.alarm_done);
        done.setOnClickListener(new View.OnClickListener() {
			//When this gets clicked, return the chosen settings to the caller
        	public void onClick(View v) {
				Intent myIntent = new Intent();
	            PreferenceScreen prefscr = getPreferenceScreen();
	            AlarmPreference alarm = (AlarmPreference)prefscr.findPreference("alarm");
	            CheckBoxPreference vibrate = (CheckBoxPreference)prefscr.findPreference("vibrate");
	            ListPreference list = (ListPreference)prefscr.findPreference("hour");
	
				// The incoming extras are echoed back unchanged so the caller can match the result
				// to the alarm it asked about.
				myIntent.putExtra("alarm_type", getIntent().getIntExtra("alarm_type", 0));
				myIntent.putExtra("alarm_start", getIntent().getLongExtra("alarm_start", 0));
				myIntent.putExtra("alarm_index", getIntent().getIntExtra("alarm_index", 0));
				myIntent.putExtra("alarm_current", getIntent().getIntExtra("alarm_current", 0));
				
				// The list value must be a numeric string for this parse to succeed.
				myIntent.putExtra("hour", Integer.parseInt(list.getValue()));
				// When no alert is chosen, alarm_uri is sent as null.
				myIntent.putExtra("alarm_uri",
	                    (alarm.getAlert()==null) ? null : alarm.getAlert().toString());
				myIntent.putExtra("vibrate",
	                    (vibrate.isChecked()));
 
				SetAlarm.this.setResult(RESULT_OK, myIntent);
				SetAlarm.this.finish();
			}
		});
        
		Button cancel = (Button) findViewById(R.id.alarm_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
				// Cancelling returns no data, only the result code.
				SetAlarm.this.setResult(RESULT_CANCELED);
				SetAlarm.this.finish();
			}
		});
    }
}
