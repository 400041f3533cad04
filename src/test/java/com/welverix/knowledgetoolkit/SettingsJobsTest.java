/*
 * Drives the app under Robolectric from the launched topics screen into the settings screen. It
 * checks that each checkbox tap or time chosen in a dialog becomes a row in the name_value table,
 * which `Alert.checkAllowed` then reads. It also checks that the main menu's reset deletes the
 * topics, puts back the default settings and keeps the non-setting flags. The helpers tap a
 * preference's row by its index, find the `TimePicker` in the latest dialog by walking its view
 * tree, press OK, and read name_value back into a map that fails on any repeated name.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.database.Cursor;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.ui.activity.AddTopicActivity;
import com.welverix.knowledgetoolkit.ui.activity.BaseActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.SettingActivity;
import com.welverix.knowledgetoolkit.ui.fragment.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

/** Settings (issue 6, job 9) and Reset to default (job 8), run from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

    /**
     * Keys of the two time preferences, used both to find the preference row and as the name
     * column in name_value.
     */
    private static final String FROM = "pref_block_houlry_alerts_from";
    private static final String TO = "pref_block_houlry_alerts_to";
    private MainActivity main;

    @Before
    public void setUp() {
        // These collections and the premium flag are reached through static getters, so they can
        // outlive one test; clearing them before the launch keeps earlier topics or a purchase out
        // of this test.
        MainActivity.getTopics().clear();
        MainActivity.getTopicList().clear();
        BaseActivity.getPremiumSku().setPurchased(false);
        main = App.launch();
    }

    @Test
    public void settingsReachNameValueWhichTheAlertsRead() {
        PreferenceFragment settings = openSettings();
        click(settings, "pref_mute_alert");
        // A checkbox is stored as the text "true" or "false", not as a number.
        assertEquals("true", nameValue().get("pref_mute_alert"));

        click(settings, FROM);
        TimePicker picker = timePicker();
        // The From dialog opens on hour 22, the same value the reset test expects back as "22:0".
        assertEquals(22, (int) picker.getHour());
        picker.setHour(23);
        picker.setMinute(30);
        pressOk();
        // The stored time is hour and minute joined by a colon; the summary must show the same
        // text.
        assertEquals("23:30", nameValue().get(FROM));
        assertTrue(settings.findPreference(FROM).getSummary().toString().contains("23:30"));

        click(settings, TO);
        picker = timePicker();
        assertEquals(6, (int) picker.getHour());
        assertEquals(0, (int) picker.getMinute());
        pressOk();
        // Pressing OK on an unchanged picker still writes the row, and minutes are not
        // zero-padded: 6 hours 0 minutes becomes "6:0", not "06:00".
        assertEquals("6:0", nameValue().get(TO));

        // Blocking today stops today's daily alerts.
        Alert daily = new Alert(new Title(null));
        daily.setAlertRepeat(Alert.EVERY_DAY);
        // The daily alert must pass first, so the later false comes from the day block alone.
        assertTrue(daily.checkAllowed(main, MainActivity.getDb()));
        // `PREF_DAILY_BLOCKS` is indexed by `DAY_OF_WEEK - 1`, so Calendar's 1 (Sunday) maps to
        // index 0 and 7 (Saturday) to index 6; the test blocks whichever day it runs on.
        String today = SettingFragment.PREF_DAILY_BLOCKS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        click(settings, today);
        assertEquals("true", nameValue().get(today));
        assertFalse(daily.checkAllowed(main, MainActivity.getDb()));
    }

    @Test
    public void resetToDefaultDeletesTopicsAndRestoresTheSettings() {
        // The first topic is cached under key "1", which the mute wait below reads.
        addTopic("Physics");
        muteButton().performClick();
        App.waitFor(() -> MainActivity.getTopics().get("1").isMute());
        PreferenceFragment settings = openSettings();
        click(settings, "pref_mute_alert");
        // Index 1 under the day mapping above, a day that is not necessarily today.
        click(settings, SettingFragment.PREF_DAILY_BLOCKS[1]);
        click(settings, FROM);
        timePicker().setHour(23);
        pressOk();
        // Closes the settings screen so the reset menu is clicked on the topics screen with the
        // changed values already written.
        settings.getActivity().finish();
        App.idle();

        // Reset asks first; only the positive button runs it, and the list emptying marks its end.
        shadowOf(main).clickMenuItem(R.id.action_reset_to_default);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> main.getLvItems().getCount() == 0);
        assertEquals("Reset Completed", ShadowToast.getTextOfLatestToast());

        // `Map.equals` ignores order, but it fails on any extra or missing row, so reset must
        // leave exactly these names, with the time defaults in the same unpadded form.
        Map<String, String> defaults = new LinkedHashMap<>();
        defaults.put("pref_mute_alert", "false");
        defaults.put(FROM, "22:0");
        defaults.put(TO, "6:0");
        for (String day : SettingFragment.PREF_DAILY_BLOCKS) {
            defaults.put(day, "false");
        }
        assertEquals(defaults, nameValue());
        settings = openSettings();
        assertFalse(((CheckBoxPreference) settings.findPreference("pref_mute_alert")).isChecked());
        assertFalse(((CheckBoxPreference) settings.findPreference(SettingFragment.PREF_DAILY_BLOCKS[1])).isChecked());
        click(settings, FROM);
        assertEquals(22, (int) timePicker().getHour());
        // The purchase and first-start flags are no settings: they stay.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("firstTime3", false));
        settings.getActivity().finish();

        // A new topic does not take the place of the old one: it comes unmuted.
        addTopic("Chemistry");
        // The drawable resource proves the new row shows the unmuted icon even though the deleted
        // topic was muted.
        assertEquals(R.drawable.ic_volume_up_2x, shadowOf(muteButton().getDrawable()).getCreatedFromResId());
    }

    // ---- helpers ----

    private void addTopic(String name) {
        // Request code 400 is the add-topic screen's result code, used both to start it and to
        // hand its result back.
        shadowOf(main).clickMenuItem(R.id.action_add_topic);
        AddTopicActivity add = App.startForResult(main, 400);
        ((EditText) add.findViewById(R.id.topic_name)).setText(name);
        add.findViewById(R.id.add_topic_ok).performClick();
        App.returnResult(add, main, 400);
        // Waits for exactly one row, so this helper only works while the list is empty, as it is
        // before each call here.
        App.waitFor(() -> main.getLvItems().getCount() == 1);
    }

    /** The mute button of the first topic row. */
    private ImageButton muteButton() {
        App.idle();
        ListView list = main.getLvItems();
        // List rows are only created on layout, so the list is measured and laid out at a fixed
        // 1080 by 1920 before row 0 is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(0).findViewById(R.id.mute_item);
    }

    private PreferenceFragment openSettings() {
        shadowOf(main).clickMenuItem(R.id.action_setting_topic);
        // The settings screen is started from the intent the menu tap queued, and its fragment
        // sits in `content_setting`.
        SettingActivity activity = App.start(shadowOf(main).getNextStartedActivity());
        return (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_setting);
    }

    /** Taps the preference's row in the settings list. */
    private static void click(PreferenceFragment settings, String key) {
        PreferenceScreen screen = settings.getPreferenceScreen();
        ListView list = settings.getView().findViewById(android.R.id.list);
        // The preference's index in the screen is also used as its list child index and position,
        // which assumes a flat screen whose rows are all laid out; a missing key fails the test.
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (key.equals(screen.getPreference(i).getKey())) {
                list.performItemClick(list.getChildAt(i), i, i);
                App.idle();
                return;
            }
        }
        fail("no preference " + key);
    }

    private static TimePicker timePicker() {
        return find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    /**
     * Depth-first search returning the first `TimePicker` in child order, or null when the tree
     * has none.
     */
    private static TimePicker find(View v) {
        if (v instanceof TimePicker) {
            return (TimePicker) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TimePicker t = find(((ViewGroup) v).getChildAt(i));
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    private static void pressOk() {
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.idle();
    }

    private static Map<String, String> nameValue() {
        Map<String, String> values = new LinkedHashMap<>();
        try (Cursor c = MainActivity.getDb().rawQuery("SELECT name, value FROM name_value ORDER BY _id", null)) {
            while (c.moveToNext()) {
                // `put` returns the old value, so a second row with the same name fails rather
                // than silently replacing the first.
                if (values.put(c.getString(0), c.getString(1)) != null) {
                    fail("two rows for " + c.getString(0));
                }
            }
        }
        return values;
    }
}
