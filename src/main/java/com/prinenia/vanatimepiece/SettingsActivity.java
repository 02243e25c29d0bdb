package com.prinenia.vanatimepiece;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class SettingsActivity extends Activity {

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);

		final Context context = this.getBaseContext();
                
		Button btn_done = (Button) findViewById(R.id.settings_done);

		Button btn_cancel = (Button) findViewById(R.id.settings_cancel);

		final EditText text_offset = (EditText) findViewById(R.id.text_offset);

		// Load saved settings
		final SharedPreferences settings = context.getSharedPreferences(
				MainActivity.MAIN_PREF, Context.MODE_PRIVATE);
		// The offset is 0 when it has never been saved.
		long offset = settings.getLong(MainActivity.PREF_OFFSET, 0);
		text_offset.setText(String.valueOf(offset));

		// End Load

		btn_done.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Only an empty field is mapped to zero. Text that is no whole number is not saved,
				// and the screen stays open.
				String value = text_offset.getText().toString();
				// If empty set value to zero
				if (value.compareTo("") == 0)
					value = "0";
				// End check
				long offset;
				try {
					offset = Long.parseLong(value);
				} catch (NumberFormatException e) {
					Toast.makeText(context, "Not a number", Toast.LENGTH_SHORT).show();
					return;
				}

				// Save the new version of settings
				SharedPreferences.Editor edit = settings.edit();
				edit.putLong(MainActivity.PREF_OFFSET, offset);
				// commit writes synchronously, so the new Offset is stored before updateBasisDate
				// runs below.
				edit.commit();

				// Update the basis dates
				VanaTime.updateBasisDate(context);

				// Quick message to notify user of save
				Toast.makeText(context, "Saved", 5).show();

				// Cancel closes the screen without touching the preferences, so only Done changes
				// the stored Offset.
				SettingsActivity.this.finish();
			}
		});

		btn_cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				SettingsActivity.this.finish();
			}
		});

	}
}
