/*
 * Checks the rules behind alert scheduling and delivery under Robolectric, against the app's own
 * SQLite database. Each test builds a topic, a subtopic with cards, contents and alerts in memory,
 * and every test adds all of these before calling save. It then does one of two things. It may ask
 * AlarmServiceUtil for the alarms in a time window and read the times back through
 * AlertJobsTest.alarms. Or it may deliver an AlertReceiver intent and read the recent_alert rows
 * that the firing wrote. setUp drops the database and topic map that MainActivity holds, so no
 * test sees another's rows or topics.
 */
package com.welverix.knowledgetoolkit;

import static com.welverix.knowledgetoolkit.AlertJobsTest.alarms;
import static com.welverix.knowledgetoolkit.AlertJobsTest.notifications;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Card;
import com.welverix.knowledgetoolkit.model.CardContent;
import com.welverix.knowledgetoolkit.model.KnowledgeContent;
import com.welverix.knowledgetoolkit.model.Option;
import com.welverix.knowledgetoolkit.model.Options;
import com.welverix.knowledgetoolkit.model.Question;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.receiver.AlertReceiver;
import com.welverix.knowledgetoolkit.service.AlarmServiceUtil;
import com.welverix.knowledgetoolkit.ui.activity.MainActivity;
import com.welverix.knowledgetoolkit.ui.activity.TitleMainActivity;
import com.welverix.knowledgetoolkit.ui.fragment.SettingFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** The rules the alert jobs rest on: next alarm times, quiet hours and day blocks, mutes, the next content, the cap. */
@RunWith(RobolectricTestRunner.class)
public class AlertRulesTest {
    /**
     * Shared with AlertJobsTest so both tests measure in the same unit; HOUR is one 24th of it.
     */
    static final long DAY = AlertJobsTest.DAY;
    static final long HOUR = DAY / 24;
    SQLiteDatabase db;
    /**
     * Seeded from the clock and bumped for each subtopic and alert, so the uids within one test
     * all differ.
     */
    long nextUid = System.currentTimeMillis();

    @Before
    public void setUp() {
        // The held database is cleared before getDb is called, so getDb hands back a database
        // without the last test's state.
        MainActivity.setDb(null);
        MainActivity.getTopics().clear();
        db = MainActivity.getDb(App.context());
    }

    /** A topic (muted or not) with one subtopic holding one card. */
    Title subtopic(boolean topicMuted) throws Exception {
        Topic topic = new Topic();
        topic.setName("Topic");
        topic.setMute(topicMuted);
        ContentValues v = new ContentValues();
        v.put("name", "Topic");
        // getExtra is read after setMute, so the row carries the topic as it stands with its mute
        // flag set.
        v.put("extra", topic.getExtra());
        // The row id from insert, cast to int, becomes the topic id and, as a string, its key in
        // the topic map.
        topic.setId((int) db.insert("topic", null, v));
        MainActivity.getTopics().put("" + topic.getId(), topic);
        Title t = new Title(topic);
        t.setName("Sub");
        t.setUid(nextUid++);
        // Each subtopic's data file sits under the files directory, in a folder named by its uid.
        t.setFilePath(App.context().getFilesDir() + File.separator + t.getUid() + File.separator + "data");
        t.getChildren().add(new Card(t));
        return t;
    }

    /** Stores the subtopic as Add subtopic does (row and data file). */
    static void save(Title t) {
        // The parent topic's id goes in as a string.
        TitleMainActivity.insertTitle("" + t.getParent().getId(), t);
    }

    Alert alert(Title t, int repeat, int type, long start) {
        // The alert is added to the subtopic's list, so it is stored only if save runs after this
        // call.
        Alert a = new Alert(t);
        a.setUid(nextUid++);
        a.setName("Alert");
        a.setAlertRepeat(repeat);
        a.setAlertType(type);
        a.setStartTime(start);
        t.getAlerts().add(a);
        return a;
    }

    <T extends CardContent> T add(Card card, T content, long uid, boolean mute) {
        // The uid given here is the value shown() later reads back as ccuid.
        content.setUid(uid);
        content.setMute(mute);
        card.getChildren().add(content);
        return content;
    }

    /** A question as Add check content makes it, whose option A is right. */
    static Question question(Card card) {
        // The children are knowledge, options and knowledge, in that order; only option A is
        // marked correct.
        Question q = new Question(card);
        Options options = new Options(q);
        Option a = new Option(options);
        a.setCorrectAnswer(true);
        options.getChildren().add(a);
        q.getChildren().addAll(Arrays.asList(new KnowledgeContent(q), options, new KnowledgeContent(q)));
        return q;
    }

    static void fire(Title t, Alert a) {
        // Delivers the intent an alarm would carry: the subtopic uid as TITLE and the alert uid as
        // TYPE_ALERT.
        AlertJobsTest.deliver(new Intent(App.context(), AlertReceiver.class)
                .putExtra("TITLE", t.getUid()).putExtra("TYPE_ALERT", a.getUid()));
    }

    /** The contents the alert's firings recorded, in order. */
    List<Long> shown(Alert a) {
        List<Long> ids = new ArrayList<>();
        // Ordering by _id returns the contents in the order the firings recorded them, one per
        // row.
        Cursor c = db.rawQuery("SELECT ccuid FROM recent_alert WHERE auid = ? ORDER BY _id", new String[]{"" + a.getUid()});
        while (c.moveToNext()) {
            ids.add(c.getLong(0));
        }
        c.close();
        return ids;
    }

    void setting(String name, String value) {
        ContentValues v = new ContentValues();
        v.put("value", value);
        // This is an update only, so a setting whose row is missing stays missing.
        db.update("name_value", v, "name = ?", new String[]{name});
    }

    static long at(Calendar day, int hour, int minute) {
        // The calendar is cloned so the day passed in is left unchanged.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        return c.getTimeInMillis();
    }

    @Test
    public void eachRepeatKindGetsItsNextTimesInADay() throws Exception {
        // The day scheduled: the 15th in two months, so that every kind can land on it.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, 2);
        // Sets the 15th at 00:00:00. Counting back one month or one year from it still lands on a
        // 15th.
        day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 15, 0, 0, 0);
        // Zeroing the milliseconds makes at() values compare exactly with the scheduled times.
        day.set(Calendar.MILLISECOND, 0);
        Calendar monthBefore = (Calendar) day.clone();
        monthBefore.add(Calendar.MONTH, -1);
        Calendar yearBefore = (Calendar) day.clone();
        yearBefore.add(Calendar.YEAR, -1);
        Title t = subtopic(false);
        Alert once = alert(t, Alert.ONLY_ONCE, Alert.BOTH, at(day, 10, 0));
        // Starts a day before the window and never repeats, so no alarm is expected for it.
        Alert onceBefore = alert(t, Alert.ONLY_ONCE, Alert.BOTH, at(day, 10, 0) - DAY);
        Alert onceDone = alert(t, Alert.ONLY_ONCE, Alert.BOTH, at(day, 10, 0));
        // Its execution time is already set, and the test expects no alarm for it.
        onceDone.setCurrentExecutionTime(at(day, 10, 0) - DAY);
        Alert daily = alert(t, Alert.EVERY_DAY, Alert.BOTH, at(day, 7, 15) - 3 * DAY);
        Alert dailyRunThatDay = alert(t, Alert.EVERY_DAY, Alert.BOTH, at(day, 7, 15) - 3 * DAY);
        // This one already ran at 06:00 that day, so it gets no 07:15 alarm, unlike the daily
        // alert above.
        dailyRunThatDay.setCurrentExecutionTime(at(day, 6, 0));
        Alert weekly = alert(t, Alert.EVERY_WEEK, Alert.BOTH, at(day, 11, 0) - 7 * DAY);
        // Six days back is another weekday, so there is no weekly slot on the day.
        Alert weeklyOtherDay = alert(t, Alert.EVERY_WEEK, Alert.BOTH, at(day, 11, 0) - 6 * DAY);
        Alert monthly = alert(t, Alert.EVERY_MONTH, Alert.BOTH, at(monthBefore, 12, 0));
        // One day back puts it on the 14th, so there is no monthly slot on the 15th.
        Alert monthlyOtherDay = alert(t, Alert.EVERY_MONTH, Alert.BOTH, at(monthBefore, 12, 0) - DAY);
        Alert yearly = alert(t, Alert.EVERY_YEAR, Alert.BOTH, at(yearBefore, 13, 0));
        Alert yearlyOtherMonth = alert(t, Alert.EVERY_YEAR, Alert.BOTH, at(monthBefore, 13, 0));
        // Repeat 10 steps six hours, as the expected list shows. It starts 10:00 the day before,
        // so 10:00 + 18h = 04:00, then 10:00, 16:00 and 22:00.
        Alert every6Hours = alert(t, 10, Alert.BOTH, at(day, 10, 0) - DAY);
        // Starts 20:30 on the day, so 20:30 and 22:30 fall in the window; the next slot, 00:30,
        // falls past its end.
        Alert every2HoursFromEvening = alert(t, 6, Alert.BOTH, at(day, 20, 30));
        save(t);

        // The window runs from 00:00 to the last millisecond before the next midnight.
        AlarmServiceUtil.deleteAndCreateAlarms(day.getTimeInMillis(), day.getTimeInMillis() + DAY - 1,
                AlertJobsTest.alarmManager(), App.context(), db);

        assertEquals(Collections.singletonList(at(day, 10, 0)), alarms(once.getUid()));
        assertEquals(Collections.singletonList(at(day, 7, 15)), alarms(daily.getUid()));
        assertEquals(Collections.singletonList(at(day, 11, 0)), alarms(weekly.getUid()));
        assertEquals(Collections.singletonList(at(day, 12, 0)), alarms(monthly.getUid()));
        assertEquals(Collections.singletonList(at(day, 13, 0)), alarms(yearly.getUid()));
        assertEquals(Arrays.asList(at(day, 4, 0), at(day, 10, 0), at(day, 16, 0), at(day, 22, 0)), alarms(every6Hours.getUid()));
        assertEquals(Arrays.asList(at(day, 20, 30), at(day, 22, 30)), alarms(every2HoursFromEvening.getUid()));
        for (Alert none : new Alert[]{onceBefore, onceDone, dailyRunThatDay, weeklyOtherDay, monthlyOtherDay, yearlyOtherMonth}) {
            assertTrue(alarms(none.getUid()).isEmpty());
        }
    }

    @Test
    public void hourlyAlertBegunEarlierTodayGetsItsRemainingSlots() throws Exception {
        Calendar midnight = Calendar.getInstance();
        // Today's date at 00:00:00.
        midnight.set(midnight.get(Calendar.YEAR), midnight.get(Calendar.MONTH), midnight.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        Title t = subtopic(false);
        Alert hourly = alert(t, 5, Alert.BOTH, midnight.getTimeInMillis()); // every hour from 00:00
        save(t);
        // The current time is cut to the whole minute.
        long now = System.currentTimeMillis() / 60000 * 60000;
        AlarmServiceUtil.deleteAndCreateAlarms(now, now + 2 * HOUR - 1, AlertJobsTest.alarmManager(), App.context(), db);
        // This is the first hourly slot at or after now. At 09:17, the remainder is 17 min, so 60
        // − 17 = 43 min and next is 10:00. At 09:00 the outer % HOUR turns 60 min into 0, so next
        // is 09:00 itself.
        long next = now + (HOUR - (now - midnight.getTimeInMillis()) % HOUR) % HOUR;
        // The window is 2h − 1ms long and next lies less than an hour after now, so exactly two
        // slots fit.
        assertEquals(Arrays.asList(next, next + HOUR), alarms(hourly.getUid()));
    }

    @Test
    public void alarmsOfOtherDaysAndHoursKeepTheirOwnRequestCodes() throws Exception {
        // Day 1 at 12:00 and day 11 at 2:00, each the first of its day, once both got code 31120.
        Calendar day1 = Calendar.getInstance();
        day1.add(Calendar.MONTH, 2);
        day1.set(day1.get(Calendar.YEAR), day1.get(Calendar.MONTH), 1, 0, 0, 0);
        day1.set(Calendar.MILLISECOND, 0);
        Calendar day11 = (Calendar) day1.clone();
        // Day 11, ten days after day 1, in the same month.
        day11.add(Calendar.DAY_OF_MONTH, 10);
        Title t = subtopic(false);
        Alert night = alert(t, 16, Alert.BOTH, at(day11, 2, 0)); // every 12 hours
        Alert noon = alert(t, 16, Alert.BOTH, at(day1, 12, 0));
        save(t);
        for (Calendar day : new Calendar[]{day1, day11}) {
            // Two separate scheduling runs. The noon alarm set in the first run must still be
            // listed after the second run.
            AlarmServiceUtil.deleteAndCreateAlarms(day.getTimeInMillis(), day.getTimeInMillis() + DAY - 1,
                    AlertJobsTest.alarmManager(), App.context(), db);
        }
        assertEquals(at(day1, 12, 0), (long) alarms(noon.getUid()).get(0));
        // Repeat 16 every 12 hours from 02:00 gives 02:00 and 14:00.
        assertEquals(Arrays.asList(at(day11, 2, 0), at(day11, 14, 0)), alarms(night.getUid()));
    }

    @Test
    public void quietHoursBlockHourlyAlertsAndDayBlocksDailyOnes() {
        // No topic or save is needed here, since checkAllowed is called on the alerts alone.
        Title t = new Title(null);
        Alert daily = alert(t, Alert.EVERY_DAY, Alert.BOTH, 0);
        Alert hourly = alert(t, 7, Alert.BOTH, 0);
        Alert once = alert(t, Alert.ONLY_ONCE, Alert.BOTH, 0);
        Calendar now = Calendar.getInstance();
        // Calendar counts Sunday as 1, so today runs from 0 to 6 as an index into
        // PREF_DAILY_BLOCKS.
        int today = now.get(Calendar.DAY_OF_WEEK) - 1;
        int h = now.get(Calendar.HOUR_OF_DAY);

        assertTrue(daily.checkAllowed(App.context(), db));
        // Blocking tomorrow's index leaves today's daily alert allowed.
        setting(SettingFragment.PREF_DAILY_BLOCKS[(today + 1) % 7], "true");
        assertTrue(daily.checkAllowed(App.context(), db));
        setting(SettingFragment.PREF_DAILY_BLOCKS[today], "true");
        assertFalse(daily.checkAllowed(App.context(), db));

        // From an hour ago to h+1:59 covers now. For h = 0 the span is 23:0 to 1:59.
        setting("pref_block_houlry_alerts_from", (h + 23) % 24 + ":0"); // an hour ago, even across midnight
        setting("pref_block_houlry_alerts_to", (h + 1) % 24 + ":59");
        assertFalse(hourly.checkAllowed(App.context(), db));
        // The quiet hours do not apply to a one-time alert.
        assertTrue(once.checkAllowed(App.context(), db));
        // From two to three hours ahead, a span that excludes now. For h = 22 it is 0:0 to 1:0.
        setting("pref_block_houlry_alerts_from", (h + 2) % 24 + ":0");
        setting("pref_block_houlry_alerts_to", (h + 3) % 24 + ":0");
        assertTrue(hourly.checkAllowed(App.context(), db));
        setting("pref_block_houlry_alerts_to", (h + 2) % 24 + ":0"); // equal bounds block nothing
        assertTrue(hourly.checkAllowed(App.context(), db));
    }

    @Test
    public void mutedTopicSubtopicOrAlertGetNoAlarmAndNoNotification() throws Exception {
        Title open = subtopic(false);
        Title inMutedTopic = subtopic(true);
        // Only the subtopic is muted here; its topic is not.
        Title muted = subtopic(false);
        muted.setMute(true);
        Title withMutedAlert = subtopic(false);
        List<Title> all = Arrays.asList(open, inMutedTopic, muted, withMutedAlert);
        List<Alert> alerts = new ArrayList<>();
        for (Title t : all) {
            // Each subtopic gets one content with uid 1, which is what shown() expects for the
            // open one.
            add((Card) t.getChildren().get(0), new KnowledgeContent(t.getChildren().get(0)), 1, false);
            alerts.add(alert(t, Alert.EVERY_DAY, Alert.BOTH, AlertJobsTest.tomorrow(8, 0)));
        }
        // Index 3 is the alert of withMutedAlert.
        alerts.get(3).setMute(true);
        for (Title t : all) {
            save(t);
        }

        // Only the open subtopic's alert is expected to get its tomorrow 08:00 alarm.
        AlarmServiceUtil.scheduleAlertsForTomorrow(AlertJobsTest.alarmManager(), App.context(), db);
        assertEquals(Collections.singletonList(AlertJobsTest.tomorrow(8, 0)), alarms(alerts.get(0).getUid()));
        for (int i = 1; i < 4; i++) {
            assertTrue(alarms(alerts.get(i).getUid()).isEmpty());
        }

        // An alarm set before the mute still goes off: only the open subtopic's one is notified.
        for (int i = 0; i < 4; i++) {
            fire(all.get(i), alerts.get(i));
        }
        assertEquals(Collections.singletonList(1L), shown(alerts.get(0)));
        assertTrue(shown(alerts.get(2)).isEmpty());
        assertTrue(shown(alerts.get(3)).isEmpty());
        // A single notification is expected, from the open subtopic's firing.
        assertEquals("1 New alert", AlertJobsTest.notice());
    }

    @Test
    public void nextContentIsTheFirstUnshownUnmutedOneOfTheAlertType() throws Exception {
        Title t = subtopic(false);
        Card card = (Card) t.getChildren().get(0);
        add(card, new KnowledgeContent(card), 41, false); // shown first, it does not hide 4
        add(card, question(card), 2, false);
        // Muted content: it is skipped by every alert type.
        add(card, new KnowledgeContent(card), 3, true);
        add(card, new KnowledgeContent(card), 4, false);
        Card mutedCard = new Card(t);
        mutedCard.setMute(true);
        t.getChildren().add(mutedCard);
        // The content itself is unmuted, but its muted card keeps it from being shown.
        add(mutedCard, new KnowledgeContent(mutedCard), 5, false);
        Alert knowledge = alert(t, Alert.ONLY_ONCE, Alert.STUDY_CONTENTS, 0);
        Alert both = alert(t, Alert.ONLY_ONCE, Alert.BOTH, 0);
        Alert questions = alert(t, Alert.ONLY_ONCE, Alert.QUESTIONS, 0);
        save(t);

        for (int i = 0; i < 4; i++) {
            // Four firings yield only 41, 2 and 4. With 3 and 5 skipped, the fourth firing finds
            // nothing left to record.
            fire(t, both);
        }
        fire(t, knowledge);
        // Each alert tracks its own history: knowledge shows 41 again even though both already
        // did. It then skips question 2 and muted 3 and reaches 4.
        fire(t, knowledge);
        fire(t, questions);
        assertEquals(Arrays.asList(41L, 2L, 4L), shown(both));
        assertEquals(Arrays.asList(41L, 4L), shown(knowledge));
        assertEquals(Collections.singletonList(2L), shown(questions));
    }

    @Test
    public void recentAlertsKeepTheNewest100AndMutedSettingSilencesTheNotification() throws Exception {
        Title t = subtopic(false);
        Card card = (Card) t.getChildren().get(0);
        add(card, new KnowledgeContent(card), 1, false);
        Alert a = alert(t, Alert.ONLY_ONCE, Alert.BOTH, 0);
        save(t);
        for (int i = 1; i <= 100; i++) {
            ContentValues v = new ContentValues();
            // These 100 rows have no auid, so shown() does not count them, but they fill the table
            // to the cap.
            v.put("uid", i);
            v.put("isNew", 0);
            db.insert("recent_alert", null, v);
        }
        setting("pref_mute_alert", "true");

        fire(t, a);
        // The count stays at 100 after the new row, and the row with uid 1 is gone.
        assertEquals(100, DatabaseUtils.queryNumEntries(db, "recent_alert"));
        assertEquals(2, DatabaseUtils.longForQuery(db, "SELECT min(uid) FROM recent_alert", null));
        assertEquals(Collections.singletonList(1L), shown(a));
        // With pref_mute_alert on, the notification's defaults flags are all zero.
        assertEquals(0, shadowOf(notifications()).getAllNotifications().get(0).defaults); // no sound
    }
}
