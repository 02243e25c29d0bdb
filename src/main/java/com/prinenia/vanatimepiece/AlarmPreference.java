package com.prinenia.vanatimepiece;

import android.content.Context;
import android.net.Uri;
import android.preference.RingtonePreference;
import android.util.AttributeSet;

/**
 * Ringtone preference that holds the chosen alert sound itself instead of storing it, so each
 * alarm starts from its own choice. A null alert means none was chosen.
 */
public class AlarmPreference extends RingtonePreference {
    private Uri mAlert;

    public AlarmPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called with the sound picked in the system's ringtone picker.
     */
    @Override
    protected void onSaveRingtone(Uri ringtoneUri) {
        setAlert(ringtoneUri);
    }

    /**
     * The picker opens with the current alert selected.
     */
    @Override
    protected Uri onRestoreRingtone() {
        return mAlert;
    }

    public void setAlert(Uri alert) {
        mAlert = alert;
    }

    public Uri getAlert() {
        return mAlert;
    }
}
