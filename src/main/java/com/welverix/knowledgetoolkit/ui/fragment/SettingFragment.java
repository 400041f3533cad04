package com.welverix.knowledgetoolkit.ui.fragment;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.welverix.knowledgetoolkit.R;
import com.welverix.knowledgetoolkit.db.DBContract;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.preference.TimePickerPreference;

/**
 * Settings screen. The preferences live in the MainActivity.PREFERENCE file, and every change is
 * copied into the name_value table, which is where the alert logic reads them.
 */
public class SettingFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Keys of the "block daily alerts" days, indexed by Calendar.DAY_OF_WEEK - 1 (Sunday first).
     */
    public static final String[] PREF_DAILY_BLOCKS = {
            "pref_block_daily_alerts_sunday",
            "pref_block_daily_alerts_monday",
            "pref_block_daily_alerts_tuesday",
            "pref_block_daily_alerts_wednesday",
            "pref_block_daily_alerts_thursday",
            "pref_block_daily_alerts_friday",
            "pref_block_daily_alerts_saturday"
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the preferences are added, so they bind to the file DBHelper seeds from.
        getPreferenceManager().setSharedPreferencesName(MainActivity.PREFERENCE);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        try {
            String value;
            // The two quiet-hour bounds are "H:M" strings; every other setting is a boolean.
            if (key.equals("pref_block_houlry_alerts_from")) {
                value = sharedPreferences.getString(key, TimePickerPreference.FROM);
            } else if (key.equals("pref_block_houlry_alerts_to")) {
                value = sharedPreferences.getString(key, TimePickerPreference.TO);
            } else {
                value = sharedPreferences.getBoolean(key, false) + "";
            }
            ContentValues values = new ContentValues();
            values.put(DBContract.NAME_VALUE.COLUMN_NAME_VALUE, value);
            String[] whereArgs = {key};
            MainActivity.getDb(getActivity()).update(DBContract.NAME_VALUE.TABLE_NAME, values,
                    DBContract.NAME_VALUE.COLUMN_NAME_NAME + " = ?", whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
