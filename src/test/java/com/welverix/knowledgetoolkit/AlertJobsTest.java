/*
 * Drives the alert features end to end under Robolectric, starting from the launcher. cards()
 * builds the topic "Science" with the subtopic "Physics" through the real screens, and the tests
 * then work from the Alerts screen: they check saved alerts, the trigger times held by the shadow
 * AlarmManager, broadcasts handed to the manifest's receivers, the notification and the
 * recent_alert table. The static fields main and titles keep the screens cards() opened, so later
 * steps can mute the topic row or add a second subtopic. Alarms are told apart by the long extra
 * "TYPE_ALERT" of their saved intent.
 */
package com.welverix.knowledgetoolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.preference.CheckBoxPreference;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.InfoBase;
import com.welverix.knowledgetoolkit.model.KnowledgeContent;
import com.welverix.knowledgetoolkit.model.Question;
import com.welverix.knowledgetoolkit.model.Text;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;
import com.welverix.knowledgetoolkit.ui.activity.AddAlertActivity;
import com.welverix.knowledgetoolkit.ui.activity.AddTopicActivity;
import com.welverix.knowledgetoolkit.ui.activity.AlertActivity;
import com.welverix.knowledgetoolkit.ui.activity.AlertMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.CardMainActivity;
import com.welverix.knowledgetoolkit.ui.activity.EditAlertActivity;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.RecentAlertActivity;
import com.welverix.knowledgetoolkit.ui.activity.SettingActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.ui.fragment.SettingFragment;
import com.welverix.knowledgetoolkit.ui.holder.AlertHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Alert jobs from the app's start: cards menu Alerts, alarms firing, the notification, boot and the daily work. */
@RunWith(RobolectricTestRunner.class)
public class AlertJobsTest {
    /**
     * One day in milliseconds. A trigger time taken modulo DAY keeps only its clock time, so 21:30
     * today and 21:30 tomorrow give the same remainder as long as the zone offset is the same on
     * both days.
     */
    static final long DAY = 24 * 3600000L;
    /**
     * Set by cards() and by tests that relaunch the app; the mute test clicks the topic row on it.
     */
    static MainActivity main;
    /**
     * Set by cards(); exportedAlertIsImportedIntoAnotherSubtopic adds its second subtopic here.
     */
    static TitleMainActivity titles;

    @Before
    public void setUp() {
        // Resets SubtopicSteps and clears the title CardMainActivity keeps statically, so
        // getTitleLocal() cannot return a subtopic left over from an earlier test.
        SubtopicSteps.reset();
        CardMainActivity.setTitleLocal(null);
    }

    /** Launcher → menu Add topic → topic row → menu Add subtopic → subtopic row: its cards. */
    static CardMainActivity cards() {
        main = App.launch();
        shadowOf(main).clickMenuItem(R.id.action_add_topic);
        // The add screen is taken under request code 400, and returnResult hands its result back
        // to main under the same code.
        AddTopicActivity add = App.startForResult(main, 400);
        ((EditText) add.findViewById(R.id.topic_name)).setText("Science");
        add.findViewById(R.id.add_topic_ok).performClick();
        App.returnResult(add, main, 400);
        ListView topics = main.getLvItems();
        // openTopic clicks getChildAt(0), which needs one laid-out row as well as one adapter
        // item.
        App.waitFor(() -> topics.getCount() == 1 && topics.getChildCount() == 1);
        titles = openTopic();
        SubtopicSteps.addSubtopic(titles, "Physics");
        // Index 0 is "Physics", the only subtopic so far.
        return SubtopicSteps.openSubtopic(titles, 0);
    }

    static TitleMainActivity openTopic() {
        ListView topics = main.getLvItems();
        // A click on the first row makes main start the topic screen; the intent it recorded is
        // then started as a real activity.
        topics.performItemClick(topics.getChildAt(0), 0, 0);
        TitleMainActivity t = App.start(shadowOf(main).getNextStartedActivity());
        // Callers read the subtopic rows through this adapter, so the helper waits until it is
        // set.
        App.waitFor(() -> t.getLvItems().getAdapter() != null);
        return t;
    }

    /** Cards menu Alerts. */
    static AlertMainActivity alerts(CardMainActivity cards) {
        shadowOf(cards).clickMenuItem(R.id.action_alerts);
        // The Alerts screen is started for result with code 900.
        return App.startForResult(cards, 900);
    }

    /** Card 1 gets study contents "Gravity" (with a text) and "Light" around a question whose option A is right. */
    static void contents() {
        // Builds the content tree in the model and stores it, with no screens involved. The order
        // on card 1 is Gravity (uid 11), the question (uid 12), then Light (uid 13). A study alert
        // that fires therefore names "Gravity", and the quiz header reads "2 - Question" because
        // the question is the card's second child.
        Title title = CardMainActivity.getTitleLocal();
        Card card = (Card) title.getChildren().get(0);
        KnowledgeContent k = new KnowledgeContent(card);
        k.setUid(11);
        k.setName("Gravity");
        Text text = new Text(k);
        text.setTextContent(new android.text.SpannedString("g = 9.8"));
        k.getChildren().add(text);
        card.getChildren().add(k);
        Question q = AlertRulesTest.question(card);
        q.setUid(12);
        card.getChildren().add(q);
        KnowledgeContent light = new KnowledgeContent(card);
        light.setUid(13);
        light.setName("Light");
        card.getChildren().add(light);
        // Writes the title to its file path, so anything that reloads the subtopic sees these
        // contents.
        CardMainActivity.storeTitle(title.getFilePath(), title, true);
    }

    /** Menu Add alert → name, date and time (pickers), repeat, type, footer → OK; returns the toast or the name's error. */
    static String addAlert(AlertMainActivity screen, String name, int inDays, int hour, int repeat, int type, String footer) {
        shadowOf(screen).clickMenuItem(R.id.action_add_alert);
        AddAlertActivity add = App.startForResult(screen, 400);
        ((EditText) add.findViewById(R.id.alert_name)).setText(name);
        // The time is picked before the date; the minute is always 30, which is where the expected
        // 08:30 comes from.
        pickTime(add, hour, 30);
        add.findViewById(R.id.alert_date).performClick();
        // The click only queues the date dialog; idle lets it show before getLatestDialog reads
        // it.
        App.idle();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, inDays);
        // The date is today plus inDays. Calendar months are zero-based on both sides, so the
        // month passes through unchanged.
        picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((Spinner) add.findViewById(R.id.alert_repeat)).setSelection(repeat);
        ((Spinner) add.findViewById(R.id.alert_type)).setSelection(type);
        ((EditText) add.findViewById(R.id.alert_template_footer)).setText(footer);
        // Clears older toasts so toast() waits for the one this OK produces.
        ShadowToast.reset();
        add.findViewById(R.id.add_alert_ok).performClick();
        // A screen still open after OK means validation refused the input. For example, the name "
        // " gives the name field's error "Enter Alert Name".
        if (!add.isFinishing()) {
            return ((EditText) add.findViewById(R.id.alert_name)).getError().toString();
        }
        // Hands the result back under the same code 400 so the Alerts screen saves the alert and
        // shows its toast.
        App.returnResult(add, screen, 400);
        return toast();
    }

    /** The time button → the time picker → OK. */
    static void pickTime(android.app.Activity screen, int hour, int minute) {
        screen.findViewById(R.id.alert_time).performClick();
        App.idle();
        // The time button's click shows a TimePickerDialog, which is then the latest dialog.
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    static String toast() {
        // Waits for a toast, returns its text and clears it, so each call reads a fresh toast.
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        ShadowToast.reset();
        return text;
    }

    static View row(RecyclerView list, int i) {
        // A RecyclerView binds no view holders until it has been measured and laid out. A fixed
        // 360 by 4000 area gives it room to bind every row these tests create; without that,
        // findViewHolderForAdapterPosition returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 360, 4000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    static String text(View v) {
        return ((TextView) v).getText().toString();
    }

    static AlarmManager alarmManager() {
        return (AlarmManager) App.context().getSystemService(Context.ALARM_SERVICE);
    }

    /** The alarms set for the alert with this uid (-1: the wake-ups), soonest first. */
    static List<ScheduledAlarm> alarmsOf(long alertUid) {
        // Alarms with no "TYPE_ALERT" extra read as 0 and are dropped unless alertUid is 0.
        // Sorting uses the natural order of ScheduledAlarm.
        List<ScheduledAlarm> found = new ArrayList<>(shadowOf(alarmManager()).getScheduledAlarms());
        found.removeIf(a -> shadowOf(a.operation).getSavedIntent().getLongExtra("TYPE_ALERT", 0) != alertUid);
        Collections.sort(found);
        return found;
    }

    static List<Long> alarms(long alertUid) {
        List<Long> times = new ArrayList<>();
        // Keeps only each alarm's trigger time, in the order alarmsOf returns.
        for (ScheduledAlarm a : alarmsOf(alertUid)) {
            times.add(a.getTriggerAtMs());
        }
        return times;
    }

    /** The alert's last alarm. */
    static long last(long alertUid) {
        List<Long> times = alarms(alertUid);
        // If the alert has no alarms, index -1 makes get throw, which fails the test.
        return times.get(times.size() - 1);
    }

    /** Tomorrow at hour:minute. */
    static long tomorrow(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, 1);
        // Moves one day ahead, then sets the clock time with seconds and milliseconds at zero, so
        // the value can equal an alarm's exact trigger time. For example, tomorrow(8, 30) is
        // tomorrow at 08:30:00.000.
        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** The device loses every alarm (a restart). */
    static void dropAlarms() {
        for (ScheduledAlarm a : shadowOf(alarmManager()).getScheduledAlarms()) {
            // Cancelling through each alarm's PendingIntent removes it from the shadow's scheduled
            // alarms.
            alarmManager().cancel(a.operation);
        }
    }

    /** Android runs the service the app asked to start. */
    static void runStartedService() {
        // Robolectric does not run a started service by itself. The helper takes the intent the
        // app started, checks it targets OnDemandAlarmService, then creates the service with that
        // intent and calls onStartCommand with flags 0 and startId 1.
        Intent service = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(OnDemandAlarmService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(OnDemandAlarmService.class, service).create().startCommand(0, 1);
    }

    /** The alarm goes off. */
    static void fire(android.app.PendingIntent alarm) {
        // Uses the intent the PendingIntent was built with, as the system would broadcast it.
        deliver(shadowOf(alarm).getSavedIntent());
    }

    /** Android hands the broadcast to the receiver the manifest names for it. */
    static void deliver(Intent intent) {
        try {
            // Asks the package manager which receiver matches the intent and takes the first.
            // get(0) throws when nothing matches, which fails the test.
            String receiver = App.context().getPackageManager().queryBroadcastReceivers(intent, 0).get(0).activityInfo.name;
            ((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(App.context(), intent);
        } catch (ReflectiveOperationException e) {
            // A receiver that cannot be loaded or instantiated fails the test instead of being
            // skipped.
            throw new AssertionError(e);
        }
        // Runs any work the receiver posted, so the checks that follow see its effects.
        App.idle();
    }

    static long recentRows() {
        // Counts the rows of the recent_alert table in the app's database; each recorded firing
        // adds one.
        return DatabaseUtils.queryNumEntries(MainActivity.getDb(), "recent_alert");
    }

    static NotificationManager notifications() {
        return (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static String notice() {
        // Reads the content text of the first posted notification, such as "1 New alert".
        return shadowOf(shadowOf(notifications()).getAllNotifications().get(0)).getContentText().toString();
    }

    @Test
    public void alertsOfASubtopicAreListedFromItsStorage() {
        // An alert starting today at 08:30, repeating weekly.
        addAlert(alerts(cards()), "Morning", 0, 8, Alert.EVERY_WEEK, Alert.QUESTIONS, "");
        // With the topic list emptied, the next launch has to load the topics from storage.
        MainActivity.getTopics().clear(); // the app starts again
        main = App.launch();
        titles = openTopic();
        SubtopicSteps.waitRows(titles, 1);
        AlertMainActivity screen = alerts(SubtopicSteps.openSubtopic(titles, 0));

        View r = row(screen.getRecyclerView(), 0);
        assertEquals("Morning", text(r.findViewById(R.id.alert_name)));
        // inDays 0 makes the start date today, shown with the picked 08:30.
        assertEquals(AlertHolder.DATE_FORMAT.format(new Date()) + " 08:30", text(r.findViewById(R.id.alert_start)));
        assertEquals("Repeat Every Week", text(r.findViewById(R.id.alert_repeat)));
        assertEquals("Questions", text(r.findViewById(R.id.alert_type)));
    }

    @Test
    public void addAlertSavesItAndSetsItsAlarms() {
        AlertMainActivity screen = alerts(cards());
        // A blank name is refused and saves nothing, so the next alert is still the first in the
        // list.
        assertEquals("Enter Alert Name", addAlert(screen, " ", 0, 8, Alert.EVERY_DAY, Alert.BOTH, ""));
        assertEquals("Created Alert Morning", addAlert(screen, "Morning", 1, 8, Alert.EVERY_DAY, Alert.BOTH, "Bye"));

        Title title = CardMainActivity.getTitleLocal();
        Alert alert = title.getAlerts().get(0);
        assertEquals("Bye", alert.getFooter());
        assertEquals(1, screen.getAdapter().getItemCount());
        // Starting tomorrow means one alarm, tomorrow at 08:30, with no alarm for today.
        assertEquals(Collections.singletonList(tomorrow(8, 30)), alarms(alert.getUid())); // starts tomorrow

        // 20 alerts without premium: adding or importing one more asks for the upgrade.
        while (title.getAlerts().size() < AlertMainActivity.limit) {
            title.getAlerts().add(new Alert(title));
        }
        // At the limit, the add and import menu items both give the same toast.
        for (int item : new int[]{R.id.action_add_alert, R.id.action_import_alert}) {
            shadowOf(screen).clickMenuItem(item);
            assertEquals("To add more Alerts, upgrade to premium; Menu->Upgrade to Premium", toast());
        }
    }

    @Test
    public void editDeleteAndMuteResetTheAlarms() {
        AlertMainActivity screen = alerts(cards());
        // A at 08:30 and B at 10:30, both daily from today.
        addAlert(screen, "A", 0, 8, Alert.EVERY_DAY, Alert.BOTH, "");
        addAlert(screen, "B", 0, 10, Alert.EVERY_DAY, Alert.BOTH, "");
        Title title = CardMainActivity.getTitleLocal();
        long a = title.getAlerts().get(0).getUid();
        long b = title.getAlerts().get(1).getUid();
        RecyclerView list = screen.getRecyclerView();

        row(list, 0).findViewById(R.id.edit_item).performClick();
        // The row's edit button starts the edit screen under request code 600.
        EditAlertActivity edit = App.startForResult(screen, 600);
        ((EditText) edit.findViewById(R.id.alert_name)).setText("Evening");
        pickTime(edit, 21, 30);
        edit.findViewById(R.id.add_alert_ok).performClick();
        App.returnResult(edit, screen, 600);
        assertEquals("Updated Alert Evening", toast());
        assertEquals("Evening", text(row(list, 0).findViewById(R.id.alert_name)));
        // Only the new time is set, today (if still ahead) and tomorrow.
        for (long time : alarms(a)) {
            // Every remaining alarm of A falls at 21:30; none is left at the old 08:30.
            assertEquals(tomorrow(21, 30) % DAY, time % DAY);
        }
        assertEquals(tomorrow(21, 30), last(a));

        row(list, 1).findViewById(R.id.mute_item).performClick();
        // Muting B clears its alarms; the test waits for that to happen.
        App.waitFor(() -> alarms(b).isEmpty());
        assertTrue(title.getAlerts().get(1).isMute());

        row(list, 0).findViewById(R.id.delete_item).performClick();
        // Confirms the delete dialog.
        SubtopicSteps.ok();
        assertEquals("Deleted alert: Evening", toast());
        App.waitFor(() -> alarms(a).isEmpty());
        assertEquals(1, screen.getAdapter().getItemCount());
        // The remaining alert is B, now at index 0.
        assertEquals(b, title.getAlerts().get(0).getUid());
    }

    @Test
    public void exportedAlertIsImportedIntoAnotherSubtopic() throws Exception {
        AlertMainActivity screen = alerts(cards());
        addAlert(screen, "Morning", 0, 8, Alert.EVERY_DAY, Alert.BOTH, "Bye");
        long uid = CardMainActivity.getTitleLocal().getAlerts().get(0).getUid();
        row(screen.getRecyclerView(), 0).findViewById(R.id.export_item).performClick();
        String exported = toast();
        assertTrue(exported, exported.startsWith("Exported alert to "));
        // The exported path is the rest of the toast after its fixed prefix.
        File file = new File(exported.substring("Exported alert to ".length()));
        assertTrue(file.getName().matches("Alert_Morning_\\d+\\.altlac"));
        // The test checks only that the file ends with this marker.
        assertTrue(new String(Files.readAllBytes(file.toPath()), "UTF-8").endsWith("EOLacF"));

        // "Optics" becomes the second subtopic, index 1.
        SubtopicSteps.addSubtopic(titles, "Optics");
        AlertMainActivity other = alerts(SubtopicSteps.openSubtopic(titles, 1));
        // Wraps the adapter's data in App.Watched so the test can check which thread changed it
        // during the import.
        App.Watched<InfoBase> rows = new App.Watched<>(other.getAdapter().getmData());
        other.getAdapter().setmData(rows);
        shadowOf(other).clickMenuItem(R.id.action_import_alert);
        SubtopicSteps.pick(other, file.getName());
        // The import toast names the alert and the picked file's path.
        assertEquals("Imported alert : Morning from " + file.getPath(), toast());
        assertTrue(rows.changedOnUiThreadOnly());
        Title optics = CardMainActivity.getTitleLocal();
        assertEquals("Optics", optics.getName());
        Alert imported = optics.getAlerts().get(0);
        assertEquals("Bye", imported.getFooter());
        // The imported copy gets a uid of its own, different from the exported alert's.
        assertTrue(imported.getUid() != uid);
        assertEquals(1, other.getAdapter().getItemCount());
        // Daily at 08:30 from today, so its last alarm is tomorrow at 08:30.
        assertEquals(tomorrow(8, 30), last(imported.getUid()));
    }

    @Test
    public void wakeUpAlarmSetsTheAlarmsAgainExceptForMutedTopics() throws Exception {
        addAlert(alerts(cards()), "Morning", 0, 8, Alert.EVERY_DAY, Alert.BOTH, "");
        long uid = CardMainActivity.getTitleLocal().getAlerts().get(0).getUid();
        // Wake-up alarms carry -1; the first one is tomorrow at 09:00.
        ScheduledAlarm wakeUp = alarmsOf(-1L).get(0);
        assertEquals(tomorrow(9, 0), wakeUp.getTriggerAtMs());
        // With every alarm gone, only the wake-up's own handling can set them again.
        dropAlarms();

        // The broadcast starts the service, and runStartedService runs it.
        fire(wakeUp.operation);
        runStartedService();
        assertEquals(tomorrow(8, 30), last(uid));
        // Two wake-ups follow: tomorrow at 09:00 and at 15:00.
        assertEquals(Arrays.asList(tomorrow(9, 0), tomorrow(15, 0)), alarms(-1L));

        // Mutes the topic "Science" from its row on the main screen.
        main.getLvItems().getChildAt(0).findViewById(R.id.mute_item).performClick();
        App.idle();
        fire(wakeUp.operation);
        runStartedService();
        assertTrue(alarms(uid).isEmpty());
        // A muted topic loses its alert alarms, but both wake-ups stay set.
        assertEquals(2, alarms(-1L).size());
    }

    @Test
    public void firedAlertIsRecordedAndNotifiedUnlessBlockedOrMuted() throws Exception {
        CardMainActivity cards = cards();
        contents();
        AlertMainActivity screen = alerts(cards);
        addAlert(screen, "Daily", 0, 8, Alert.EVERY_DAY, Alert.STUDY_CONTENTS, "Bye");
        long uid = CardMainActivity.getTitleLocal().getAlerts().get(0).getUid();
        android.app.PendingIntent alarm = alarmsOf(uid).get(0).operation;

        // Each firing that is allowed through adds one row to recent_alert.
        fire(alarm);
        assertEquals(1, recentRows());
        // The recorded name joins the alert, the content picked (Gravity), the card and the
        // subtopic.
        assertEquals(" - Daily - Gravity - Knowledge Card 1 - Physics",
                DatabaseUtils.stringForQuery(MainActivity.getDb(), "SELECT name FROM recent_alert", null));
        assertEquals("1 New alert", notice());

        // Settings: daily alerts blocked today.
        shadowOf(main).clickMenuItem(R.id.action_setting_topic);
        SettingActivity settings = App.start(shadowOf(main).getNextStartedActivity());
        SettingFragment fragment = (SettingFragment) settings.getFragmentManager().findFragmentById(R.id.content_setting);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so subtracting 1 gives index 0 to 6 into the
        // block keys.
        String today = SettingFragment.PREF_DAILY_BLOCKS[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1];
        ((CheckBoxPreference) fragment.findPreference(today)).setChecked(true);
        // With today blocked, the firing records nothing and the count stays at 1.
        fire(alarm);
        assertEquals(1, recentRows());
        ((CheckBoxPreference) fragment.findPreference(today)).setChecked(false);
        fire(alarm);
        assertEquals(2, recentRows());
        // The notification counts both unread firings.
        assertEquals("2 New alerts", notice());

        // A muted alert records nothing even when its alarm fires.
        row(screen.getRecyclerView(), 0).findViewById(R.id.mute_item).performClick();
        App.waitFor(() -> alarms(uid).isEmpty());
        fire(alarm);
        assertEquals(2, recentRows());
    }

    @Test
    public void notificationOpensRecentAlertsWhereAnAlertIsReadAnsweredAndShared() {
        CardMainActivity cards = cards();
        contents();
        AlertMainActivity screen = alerts(cards);
        addAlert(screen, "Fact", 0, 8, Alert.EVERY_DAY, Alert.STUDY_CONTENTS, "Bye");
        addAlert(screen, "Quiz", 0, 9, Alert.EVERY_DAY, Alert.QUESTIONS, "");
        Title title = CardMainActivity.getTitleLocal();
        // Each alert's first alarm is fired by hand, Fact first and then Quiz.
        fire(alarmsOf(title.getAlerts().get(0).getUid()).get(0).operation);
        fire(alarmsOf(title.getAlerts().get(1).getUid()).get(0).operation);
        assertEquals("2 New alerts", notice());
        android.app.Notification n = shadowOf(notifications()).getAllNotifications().get(0);

        shadowOf(main).clickMenuItem(R.id.action_recent_alerts);
        // The menu item starts RecentAlertActivity. The notification's content intent is used to
        // open that screen.
        assertEquals(RecentAlertActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        // The content intent holds a stack of intents; the last one is the screen to show.
        RecentAlertActivity recent = App.start(stack[stack.length - 1]);
        ListView list = recent.findViewById(R.id.recent_alerts_list);
        App.waitFor(() -> list.getChildCount() == 2);
        // Opening the recent alerts screen removes the notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        // Quiz, fired last, is row 0, and Fact is row 1.
        TextView fact = list.getChildAt(1).findViewById(R.id.list_name);
        assertEquals(" - Fact - Gravity - Knowledge Card 1 - Physics", fact.getText().toString());
        assertEquals(1, ((Spanned) fact.getText()).getSpans(0, fact.length(), StyleSpan.class).length);

        list.performItemClick(list.getChildAt(1), 1, 0);
        AlertActivity factScreen = App.start(shadowOf(recent).getNextStartedActivity());
        assertEquals("Gravity", text(factScreen.findViewById(R.id.alert_header)));
        assertEquals("Bye", text(factScreen.findViewById(R.id.alert_footer)));
        assertEquals(View.VISIBLE, factScreen.findViewById(R.id.alert_footer).getVisibility());
        // Opening Fact sets isNew to 0 for its row, looked up by the alert's uid.
        assertEquals("0", DatabaseUtils.stringForQuery(MainActivity.getDb(), "SELECT isNew FROM recent_alert WHERE auid = ?",
                new String[]{"" + title.getAlerts().get(0).getUid()}));
        row(factScreen.findViewById(R.id.card_content_list), 0).findViewById(R.id.share_item).performClick();
        Intent chooser = shadowOf(factScreen).getNextStartedActivity();
        // The chooser wraps the share intent in EXTRA_INTENT. Its text is header, text content and
        // footer, one per line.
        assertEquals("Gravity\ng = 9.8\nBye\n", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        list.performItemClick(list.getChildAt(0), 0, 0);
        AlertActivity quiz = App.start(shadowOf(recent).getNextStartedActivity());
        assertEquals("2 - Question", text(quiz.findViewById(R.id.alert_header)));
        // The first visible option button is A, the option contents() made the right one.
        shown(quiz.findViewById(R.id.card_content_list_test), R.id.optionRadioButton).get(0).performClick(); // A
        quiz.findViewById(R.id.result).performClick();
        // One question answered right gives 100.0%, 1 of 1.
        assertEquals("Your score is 100.0% (1 of 1)", text(quiz.findViewById(R.id.result_score)));
        assertEquals("Physics - Science", text(quiz.findViewById(R.id.topic_and_title)));
    }

    @Test
    public void bootAndTheDailyWorkSetTheAlarmsAgain() {
        addAlert(alerts(cards()), "Morning", 0, 8, Alert.EVERY_DAY, Alert.BOTH, "");
        long uid = CardMainActivity.getTitleLocal().getAlerts().get(0).getUid();
        dropAlarms();

        // setPackage limits the receiver query to the app's own receivers.
        deliver(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(App.context().getPackageName()));
        runStartedService();
        assertEquals(tomorrow(8, 30), last(uid));
        assertEquals(Arrays.asList(tomorrow(9, 0), tomorrow(15, 0)), alarms(-1L));

        // The daily work, enqueued as the app's first start does, is run by WorkManager.
        dropAlarms();
        // Enqueues the daily work, which sets the wake-ups and the alert's alarms again.
        MainActivity.createDailyJobs(App.context());
        // The work runs asynchronously, so the test waits until both wake-ups are back.
        App.waitFor(() -> alarms(-1L).size() == 2);
        assertEquals(tomorrow(8, 30), last(uid));
    }

    /** The visible views with this id under root, in screen order. */
    static List<View> shown(View root, int id) {
        List<View> found = new ArrayList<>();
        // A view that is not visible hides its whole subtree, so nothing under it is returned.
        if (root.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (root.getId() == id) {
            found.add(root);
        }
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            // Children are searched depth first in child order, which gives the screen order.
            for (int i = 0; i < g.getChildCount(); i++) {
                found.addAll(shown(g.getChildAt(i), id));
            }
        }
        return found;
    }
}
