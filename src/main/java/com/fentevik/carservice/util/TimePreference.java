/*
 * Lets the user pick a time of day in a 24-hour dialog and stores it as an "HH:mm" string. The
 * time lives in the hour and minute fields. onSetInitialValue parses the stored or default string
 * into them, and onBindDialogView copies them into the picker that onCreateDialogView built.
 * onDialogClosed reads the picker back and persists the formatted text when the dialog is
 * confirmed.
 */
package com.fentevik.carservice.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.droidoncar.core.R;

/**
 * Custom Preference for a time picker preference
 */
public class TimePreference extends DialogPreference {

    /**
     * The 0:30 default matches the "00:30" fallback used when nothing can be parsed.
     */
    private int hour = 0;

    private int minute = 30;

    private TimePicker picker = null;

    public TimePreference(Context ctxt) {
        this(ctxt, null);
    }

    public TimePreference(Context ctxt, AttributeSet attrs) {
        this(ctxt, attrs, 0);
    }

    public TimePreference(Context ctxt, AttributeSet attrs, int defStyle) {
        super(ctxt, attrs, defStyle);

        setPositiveButtonText(R.string.dialog_ok_text);
        setNegativeButtonText(R.string.dialog_cancel_text);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public String getSummary() {
        // Zero-padded two-digit fields: hour 7 and minute 5 give "07:05".
        return String.format("%1$02d:%2$02d", hour, minute);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);

        // setHour and setMinute came with API 23; older releases only have setCurrentHour and
        // setCurrentMinute.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            picker.setHour(hour);
            picker.setMinute(minute);
        } else {
            picker.setCurrentHour(hour);
            picker.setCurrentMinute(minute);
        }
    }

    @Override
    protected View onCreateDialogView() {
        picker = new TimePicker(getContext());
        picker.setIs24HourView(true);

        return (picker);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDialogClosed(boolean positiveResult) {
        super.onDialogClosed(positiveResult);

        if (positiveResult) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = picker.getHour();
                minute = picker.getMinute();
            } else {
                hour = picker.getCurrentHour();
                minute = picker.getCurrentMinute();
            }

            // The same "HH:mm" text goes to the change listener and to storage, and it is saved
            // only if the listener accepts it.
            if (callChangeListener(getSummary())) {
                persistString(getSummary());
                // Refreshes the displayed summary with the new time.
                notifyChanged();
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return (a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        String time = "00:30";

        if (restoreValue) {
            try {
                time = getPersistedString("00:30");
            } catch (Exception e) {
                // Do nothing
            }
        } else {
            if (defaultValue != null) {
                time = defaultValue.toString();
            }
        }

        // A string without ":" or with non-numeric parts throws here and falls back to 0:30; "9:5"
        // parses to 9 and 5.
        final String[] pieces = time.split(":");
        try {
            hour = Integer.parseInt(pieces[0]);
            minute = Integer.parseInt(pieces[1]);
        } catch (Exception e) {
            hour = 0;
            minute = 30;
        }
    }
}
