/*
 * A dialog preference that stores a time of day as an unpadded "hour:minute" string such as
 * "22:0". The dialog builds a 24-hour TimePicker from the persisted value, and onDialogClosed
 * reads the picker and saves it only when OK is pressed. The default is chosen by key:
 * "pref_block_houlry_alerts_from" uses FROM, any other key uses TO. hour and minute hold the
 * working value between the picker, the stored string and the saved instance state.
 */
package com.welverix.knowledgetoolkit.ui.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

/**
 * Allows user to set a Time
 */

@SuppressWarnings("JavaDoc")
public class TimePickerPreference extends DialogPreference {
    private int hour = 0;
    private int minute = 0;
    private TimePicker tp;

    /**
     * Written in the same unpadded form that persistString produces, so getHour and getMinute
     * parse defaults and stored values alike.
     */
    public static String FROM = "22:0";
    public static String TO = "6:0";

    public TimePickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setPositiveButtonText(android.R.string.ok);
        setNegativeButtonText(android.R.string.cancel);
        setDialogIcon(null);
    }

    /**
     * "22:0" gives 22; a non-numeric part throws NumberFormatException, and for getMinute a string
     * without ':' throws ArrayIndexOutOfBoundsException, neither caught here.
     */
    public static int getHour(String time) {
        String[] pieces = time.split(":");
        return (Integer.parseInt(pieces[0]));
    }

    public static int getMinute(String time) {
        String[] pieces = time.split(":");
        return (Integer.parseInt(pieces[1]));
    }

    @Override
    protected View onCreateDialogView() {
        tp = new TimePicker(this.getContext());
        tp.setIs24HourView(true);
        String defaultTime = TO;
        if (this.getKey().equals("pref_block_houlry_alerts_from")) {
            defaultTime = FROM;
        }

        // getPersistedString returns defaultTime when nothing is stored yet.
        hour = getHour(getPersistedString(defaultTime));
        minute = getMinute(getPersistedString(defaultTime));
        setTime();
        return tp;
    }
    public void setTime() {
        try {
            // setHour and setMinute exist from API 23; older devices use the setCurrentHour and
            // setCurrentMinute variants.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tp.setHour(hour);
                tp.setMinute(minute);
            } else {
                tp.setCurrentHour(hour);
                tp.setCurrentMinute(minute);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void getTime() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                hour = tp.getHour();
                minute = tp.getMinute();
            } else {
                hour = tp.getCurrentHour();
                minute = tp.getCurrentMinute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            getTime();
            // Stores 7 and 5 as "7:5", not "07:05", the same form getHour and getMinute split
            // back.
            persistString(hour + ":" + minute);
            // The summary set here has no format specifiers, so getSummary's String.format returns
            // it unchanged.
            setSummary(hour + ":" + minute);
        }
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultValue) {
        String defaultTime = TO;
        if (this.getKey().equals("pref_block_houlry_alerts_from")) {
            defaultTime = FROM;
        }
        // The defaultValue argument is not used; without a restore, the key's default is used and
        // written to storage at once.
        if (restore) {
            hour = getHour(getPersistedString(defaultTime));
            minute = getMinute(getPersistedString(defaultTime));
        } else {
            hour = getHour(defaultTime);
            minute = getMinute(defaultTime);
            persistString(defaultTime);
        }
        setSummary(hour + ":" + minute);
    }

    @Override
    public CharSequence getSummary() {
        // The current summary is used as a format string, so a summary such as "Starts at %s"
        // shows the stored value, for example "Starts at 22:0".
        String summary = super.getSummary().toString();
        String defaultTime = TO;
        if (this.getKey().equals("pref_block_houlry_alerts_from")) {
            defaultTime = FROM;
        }
        return String.format(summary, getPersistedString(defaultTime));
    }


    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        String defaultTime = TO;
        if (this.getKey().equals("pref_block_houlry_alerts_from")) {
            setDefaultValue(FROM);
        }
        return defaultTime;
    }


    @Override
    protected Parcelable onSaveInstanceState() {
        final Parcelable superState = super.onSaveInstanceState();

        // No need to save instance state since it's persistent
        if (isPersistent())
            return superState;

        final SavedState myState = new SavedState(superState);
        myState.value = hour + ":" + minute;
        return myState;
    }


    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // Only this class's own SavedState is unpacked; any other state, or null, goes to the
        // superclass unchanged.
        if (state == null || !state.getClass().equals(SavedState.class)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        hour = getHour(myState.value);
        minute = getMinute(myState.value);
    }

    /**
     * Carries the time as the same "hour:minute" string after the base state; writeToParcel and
     * the Parcel constructor write and read it in the same order.
     */
    private static class SavedState extends BaseSavedState {
        String value;

        public SavedState(Parcelable source) {
            super(source);
        }

        public SavedState(Parcel source) {
            super(source);
            value = source.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(value);
        }

        /**
         * Required by Parcelable so the system can rebuild SavedState objects from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel in) {
                        return new SavedState(in);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }
}
