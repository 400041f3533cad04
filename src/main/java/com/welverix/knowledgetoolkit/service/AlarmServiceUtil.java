/*
 * Schedules AlarmManager broadcasts to AlertReceiver for alerts stored as JSON on title rows, one
 * day's window at a time. scheduleAlertsForToday and scheduleAlertsForTomorrow each compute a
 * window and pass it to deleteAndCreateAlarms. That method cancels the alarms recorded for the
 * window's day, reads unmuted titles and alerts, and hands each due slot to schedule, directly or
 * through scheduleHourly for interval alerts. A static map from day-start millis to per-slot
 * request codes is shared by all methods; it is loaded lazily from a file in the app's files
 * directory and saved after every pass. scheduleTasks sets two fixed daily broadcasts and drops
 * map entries for past days.
 */
package com.welverix.knowledgetoolkit.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.welverix.knowledgetoolkit.model.Alert;
import com.welverix.knowledgetoolkit.model.Title;
import com.welverix.knowledgetoolkit.model.Topic;
import com.welverix.knowledgetoolkit.receiver.AlertReceiver;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class AlarmServiceUtil {
    public static final long SEVEN_DAYS = 604800000L;
    public static final long YEAR_MINUS_ONE_DAY = 31449600000L;
    public static final long MONTH_MINUS_3_DAYS = 2332800000L;
    public static final long TWENTY_FOUR_HOURS = 86400000L;
    public static final long TWENTY_THREE_HOURS = 82800000L;
    /**
     * ONE_HOUR is the step of the hourly grid: an alert with repeat value r fires every r - 4
     * hours.
     */
    public static final long ONE_HOUR = 3600000L;
    /**
     * Relative path appended to context.getFilesDir() for the serialized request-code map.
     */
    static String uniqueMapFilePath = File.separator + "DATA" + File.separator + "uniqueMap.lacmap";

    /**
     * Set by loadUniqueMap whether or not the file was read, so a failed load is not retried and
     * later passes continue with the map held in memory.
     */
    static boolean inited = false;
    /**
     * Outer key is local midnight of a window's day in millis; inner key is the alert uid followed
     * by the slot hour; value is the PendingIntent request code, so a later pass can cancel
     * exactly the alarms it set.
     */
    private static Map<Long, Map<String, Integer>> uniqueMap = new HashMap<>();

    /**
     * Sets the two fixed broadcasts with request codes 0 and 1, each carrying -1 for TITLE and
     * TYPE_ALERT, then prunes the request-code map.
     */
    public static void scheduleTasks(AlarmManager alarmManager, Context context) {
        try {
            Intent intent = new Intent(context, AlertReceiver.class);
            intent.putExtra("TITLE", -1L);
            intent.putExtra("TYPE_ALERT", -1L);
            PendingIntent recurringTasks0 = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Cancelling first removes any earlier alarm with the same request code, so repeated
            // calls leave one alarm per code.
            alarmManager.cancel(recurringTasks0);

            Intent intent1 = new Intent(context, AlertReceiver.class);
            intent1.putExtra("TITLE", -1L);
            intent1.putExtra("TYPE_ALERT", -1L);
            PendingIntent recurringTasks1 = PendingIntent.getBroadcast(context, 1, intent1, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.cancel(recurringTasks1);
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_MONTH, 1);

            cal.set(Calendar.HOUR_OF_DAY, 9);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 0);
            cal.set(Calendar.MILLISECOND, 0);
            // Tomorrow at 09:00 local time.
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), recurringTasks0);

            // Reuses cal, which still holds tomorrow's date, so only the hour moves to 15:00.
            cal.set(Calendar.HOUR_OF_DAY, 15);
            alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), recurringTasks1);

            // The cutoff is yesterday's midnight. Called at 14:00 on the 10th, keys for the 9th
            // and earlier are dropped while the 10th and 11th stay, so today's and tomorrow's
            // codes can still be cancelled.
            Calendar calendar = Calendar.getInstance();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            synchronized (uniqueMap) {
                Map<Long, Map<String, Integer>> uniqueMapTemp = new HashMap<>();
                // Copying the keys first lets the second loop remove entries from uniqueMap
                // without changing the collection it iterates.
                for (Long key : uniqueMap.keySet()) {
                    uniqueMapTemp.put(key, uniqueMap.get(key));
                }
                for (Long key : uniqueMapTemp.keySet()) {
                    if (key <= calendar.getTimeInMillis()) {
                        uniqueMap.remove(key);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The window runs from tomorrow 00:00:00.000 to 23:59:59.999.
     */
    public static void scheduleAlertsForTomorrow(AlarmManager alarmManager, Context context, SQLiteDatabase db) {
        try {
            //tomorrow
            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.HOUR_OF_DAY, 0);
            startTime.set(Calendar.MINUTE, 0);
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);
            startTime.add(Calendar.DAY_OF_MONTH, 1);
            Calendar endTime = Calendar.getInstance();
            endTime.setTime(startTime.getTime());
            endTime.add(Calendar.DAY_OF_MONTH, 1);
            endTime.add(Calendar.MILLISECOND, -1);
            deleteAndCreateAlarms(startTime.getTimeInMillis(), endTime.getTimeInMillis(), alarmManager, context, db);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The window runs from the current minute to 23:59:59.999 today, so slots earlier in the day
     * are left alone.
     */
    public static void scheduleAlertsForToday(AlarmManager alarmManager, Context context, SQLiteDatabase db) {
        try {
            //today
            Calendar startTime = Calendar.getInstance();
            startTime.set(Calendar.SECOND, 0);
            startTime.set(Calendar.MILLISECOND, 0);

            Calendar endTime = Calendar.getInstance();
            endTime.set(Calendar.HOUR_OF_DAY, 0);
            endTime.set(Calendar.MINUTE, 0);
            endTime.set(Calendar.SECOND, 0);
            endTime.set(Calendar.MILLISECOND, 0);
            endTime.add(Calendar.DAY_OF_MONTH, 1);
            endTime.add(Calendar.MILLISECOND, -1);
            deleteAndCreateAlarms(startTime.getTimeInMillis(), endTime.getTimeInMillis(), alarmManager, context, db);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Cancels every alarm recorded for the day containing startTime, then reschedules from the
     * database; endTime bounds which alert starts and hourly slots count. Holding the uniqueMap
     * lock for the whole pass keeps two passes from interleaving their cancels and new codes.
     */
    public static void deleteAndCreateAlarms(long startTime, long endTime, AlarmManager alarmManager, Context context, SQLiteDatabase db) {
        synchronized (AlarmServiceUtil.uniqueMap) {
            if (!inited) {
                AlarmServiceUtil.loadUniqueMap(context.getFilesDir() + uniqueMapFilePath);
            }
            try {


                // dayNow and startDay both resolve to midnight of startTime's day; dayNow is
                // compared with each alert's last run day, and startDay selects the request codes
                // to cancel.
                Calendar dayNow = Calendar.getInstance();
                dayNow.setTimeInMillis(startTime);
                dayNow.set(Calendar.HOUR_OF_DAY, 0);
                dayNow.set(Calendar.MINUTE, 0);
                dayNow.set(Calendar.SECOND, 0);
                dayNow.set(Calendar.MILLISECOND, 0);

                Calendar startDay = Calendar.getInstance();
                startDay.setTimeInMillis(startTime);
                startDay.set(Calendar.HOUR_OF_DAY, 0);
                startDay.set(Calendar.MINUTE, 0);
                startDay.set(Calendar.SECOND, 0);
                startDay.set(Calendar.MILLISECOND, 0);
                Map<String, Integer> dayRequestCodes = uniqueMap.get(startDay.getTimeInMillis());
                if (dayRequestCodes != null) {
                    // A bare intent is enough for cancelling, because PendingIntent matching
                    // ignores extras and compares the component and request code.
                    Intent intentTemp = new Intent(context, AlertReceiver.class);
                    for (Integer requestCode : dayRequestCodes.values()) {
                        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(context, requestCode, intentTemp, PendingIntent.FLAG_UPDATE_CURRENT);
                        alarmManager.cancel(prevPendingIntent);
                    }
                }

                // Keeps titles whose topic has no extra JSON or whose extra matches the pattern
                // built from Topic.getTagName(); each title's own mute flag and each alert's mute
                // flag are checked again below.
                String query = "SELECT  a.uid,a.extra  FROM title a , topic tp where tp._id =  a.aid and  (tp.extra is null or tp.extra like '%\"mute\"<:" + Topic.getTagName() + ":>\"false\"%' )";
                Cursor titles = db.rawQuery(query, null);
                // On an empty result getCount() is 0 and the loop body never runs.
                while (titles.getCount() > 0 && titles.moveToNext()) {
                    Title title = new Title(null);
                    title.setJson(titles.getString(titles.getColumnIndexOrThrow("extra")));
                    if (title.isMute()) {
                        continue;
                    }
                    title.setUid(titles.getLong(titles.getColumnIndexOrThrow("uid")));
                    Calendar cal = Calendar.getInstance();

                    for (Alert alert : title.getAlerts()) {
                        if (alert.isMute()) {
                            continue;
                        }
                        cal.setTime(new Date(alert.getStartTime()));
                        // time is the alert's hour and minute moved onto the window's day; now is
                        // the current minute, used by the skip test below.
                        Calendar time = Calendar.getInstance();
                        Calendar now = Calendar.getInstance();
                        now.set(Calendar.SECOND, 0);
                        now.set(Calendar.MILLISECOND, 0);
                        time.setTimeInMillis(startTime);
                        time.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
                        time.set(Calendar.MINUTE, cal.get(Calendar.MINUTE));
                        time.set(Calendar.SECOND, 0);
                        time.set(Calendar.MILLISECOND, 0);

                        // Skips slots earlier than the current minute, except for hourly alerts,
                        // whose later slots are found below, and alerts whose start lies after the
                        // window.
                        if ((alert.getAlertRepeat() < Alert.EVERY_HOUR && time.getTimeInMillis() < now.getTimeInMillis()) || alert.getStartTime() > endTime) {
                            continue;
                        }

                        // Midnight of the alert's last execution; for an alert that has never run
                        // (0) this is the epoch day, which never equals a current window day.
                        Calendar lastRunDay = Calendar.getInstance();
                        lastRunDay.setTimeInMillis(alert.getCurrentExecutionTime());
                        lastRunDay.set(Calendar.HOUR_OF_DAY, 0);
                        lastRunDay.set(Calendar.MINUTE, 0);
                        lastRunDay.set(Calendar.SECOND, 0);
                        lastRunDay.set(Calendar.MILLISECOND, 0);
                        if (alert.getAlertRepeat() < Alert.EVERY_HOUR) {
                            boolean shouldBeSet = false;
                            // Once: the alert's full start must lie inside the window and the
                            // alert must never have run.
                            if (alert.getAlertRepeat() == Alert.ONLY_ONCE) { //once, startTime in range and not executed yet
                                if (alert.getStartTime() >= startTime && alert.getCurrentExecutionTime() == 0) {
                                    shouldBeSet = true;
                                }
                            } else if (alert.getAlertRepeat() == Alert.EVERY_DAY) { // go for update nextTime daily
                                // Daily: set unless it already ran on the window's day.
                                if (dayNow.getTimeInMillis() != lastRunDay.getTimeInMillis()) {
                                    shouldBeSet = true;
                                }
                            } else if (alert.getAlertRepeat() == Alert.EVERY_WEEK && cal.get(Calendar.DAY_OF_WEEK) == time.get(Calendar.DAY_OF_WEEK)) { // go for update nextTime weekly
                                if (dayNow.getTimeInMillis() != lastRunDay.getTimeInMillis()) {
                                    shouldBeSet = true;
                                }
                            } else if (alert.getAlertRepeat() == Alert.EVERY_MONTH && cal.get(Calendar.DAY_OF_MONTH) == time.get(Calendar.DAY_OF_MONTH)) { // go for update nextTime Monthly
                                if (dayNow.getTimeInMillis() != lastRunDay.getTimeInMillis()) {
                                    shouldBeSet = true;
                                }
                            } else if (alert.getAlertRepeat() == Alert.EVERY_YEAR && cal.get(Calendar.DAY_OF_MONTH) == time.get(Calendar.DAY_OF_MONTH) && cal.get(Calendar.MONTH) == time.get(Calendar.MONTH)) { // go for update nextTime yearly
                                if (dayNow.getTimeInMillis() != lastRunDay.getTimeInMillis()) {
                                    shouldBeSet = true;
                                }
                            }
                            if (shouldBeSet) {
                                schedule(context, title, alert, startTime, alarmManager, time);
                            }
                        } else {
                            // Zero or positive when the window starts at or after the alert's
                            // first start; negative when the start falls inside the window.
                            long timeDiff = startTime - cal.getTimeInMillis();
                            if (timeDiff < 0) {
                                System.out.println("schedule22 " + time.getTime());
                                // The start lies in the window and time already holds its hour and
                                // minute, so the grid begins at the start itself.
                                AlarmServiceUtil.scheduleHourly(context, title, alert, startTime, endTime, alarmManager, time);
                            } else {
                                // pastLastSlot is how far the window start lies past the last grid slot.
                                // Example: repeat 7 gives 3 h (10,800,000 ms). With a start at
                                // 10:00 the day before and the window at 00:00, timeDiff = 14 h
                                // and pastLastSlot = 2 h, so the first slot is 01:00.
                                long pastLastSlot = timeDiff % ((alert.getAlertRepeat() - 4) * ONE_HOUR);
                                if (pastLastSlot == 0) {
                                    // The window start sits on the grid, so the first slot is the
                                    // window start.
                                    time.setTimeInMillis(startTime);
                                    System.out.println("schedule33 " + time.getTime());
                                    AlarmServiceUtil.scheduleHourly(context, title, alert, startTime, endTime, alarmManager, time);
                                } else {
                                    time.setTimeInMillis(startTime);
                                    // Moves forward to the next grid slot: in the example above, 3
                                    // h minus 2 h past the slot gives +1 h.
                                    time.add(Calendar.MILLISECOND, (int) ((alert.getAlertRepeat() - 4) * ONE_HOUR - pastLastSlot));
                                    System.out.println("schedule44 " + time.getTime());
                                    AlarmServiceUtil.scheduleHourly(context, title, alert, startTime, endTime, alarmManager, time);
                                }
                            }

                        }


                    }

                }
                titles.close();


            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs after the try even when scheduling threw, so the file keeps whatever codes were
            // added before the failure.
            saveUniqueMap(context.getFilesDir() + uniqueMapFilePath);
        }
    }

    /**
     * Replaces uniqueMap with the deserialized map. A missing file, as on a first run, throws into
     * the catch and leaves the current map in place.
     */
    public synchronized static void loadUniqueMap(String fileName) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;


        try {
            fis = new FileInputStream(fileName);
            ois = new ObjectInputStream(fis);
            Object loaded = ois.readObject();
            if (loaded != null) {
                AlarmServiceUtil.uniqueMap = (HashMap<Long, Map<String, Integer>>) loaded;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The object stream is closed before the file stream it wraps.
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        inited = true;
    }


    /**
     * Writes the whole map with Java serialization, replacing any existing file; the keys and
     * values stored here are Long, String and Integer inside HashMaps, all serializable.
     */
    public static synchronized void saveUniqueMap(String fileName) {

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            File file = new File(fileName);
            if (file.isFile()) {
                file.delete();
            }
            fos = new FileOutputStream(fileName);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(AlarmServiceUtil.uniqueMap);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }


    /**
     * Walks the grid from time in steps of repeat - 4 hours up to endTime inclusive, advancing the
     * caller's Calendar in place. With repeat 7, a first slot at 01:00 and a window ending at
     * 23:59:59.999, the slots are 01, 04, 07, 10, 13, 16, 19 and 22.
     */
    public static void scheduleHourly(Context context, Title title, Alert alert, long startTime, long endTime, AlarmManager alarmManager, Calendar time) {
        while (time.getTimeInMillis() <= endTime) {
            System.out.println("schedule " + time.getTime());
            // A slot is set if the alert never ran or at least one interval has passed since its
            // last run; with a last run at 06:30 and a 3 h interval, 07:00 is skipped and 10:00 is
            // set.
            if (alert.getCurrentExecutionTime() == 0 || (alert.getCurrentExecutionTime() != 0 && (time.getTimeInMillis() - alert.getCurrentExecutionTime()) >= (alert.getAlertRepeat() - 4) * ONE_HOUR)) {
                System.out.println("schedule1 " + time.getTime());
                schedule(context, title, alert, startTime, alarmManager, time);
            }
            time.add(Calendar.HOUR_OF_DAY, alert.getAlertRepeat() - 4);
        }
    }

    /**
     * Sets one alarm at time and stores its request code under the day of startTime, so the next
     * pass over that day can cancel it.
     */
    public static void schedule(Context context, Title title, Alert alert, long startTime, AlarmManager alarmManager, Calendar time) {
        try {
            Intent intent = new Intent(context, AlertReceiver.class);
            intent.putExtra("TITLE", title.getUid());
            intent.putExtra("TYPE_ALERT", alert.getUid());
            Calendar keyTime = Calendar.getInstance();
            keyTime.setTimeInMillis(time.getTimeInMillis());

            // Non-hourly alerts use hour 0 in both key and code, so each gets one code per day;
            // hourly alerts get one code per slot hour.
            if (alert.getAlertRepeat() < Alert.EVERY_HOUR) {
                keyTime.set(Calendar.HOUR_OF_DAY, 0);
            }
            keyTime.set(Calendar.MINUTE, 0);
            keyTime.set(Calendar.SECOND, 0);
            keyTime.set(Calendar.MILLISECOND, 0);

            Calendar dayNow = Calendar.getInstance();
            dayNow.setTimeInMillis(startTime);
            dayNow.set(Calendar.HOUR_OF_DAY, 0);
            dayNow.set(Calendar.MINUTE, 0);
            dayNow.set(Calendar.SECOND, 0);
            dayNow.set(Calendar.MILLISECOND, 0);

            // The day's inner map is created on first use; when called from deleteAndCreateAlarms,
            // the uniqueMap lock is already held.
            Map<String, Integer> map = uniqueMap.get(dayNow.getTimeInMillis());
            if (map == null) {
                map = new HashMap<>();
                uniqueMap.put(dayNow.getTimeInMillis(), map);
            }
            // Example: alert uid 12 at hour 9 gives key "129".
            String key = "" + alert.getUid() + keyTime.get(Calendar.HOUR_OF_DAY);

            // An existing key keeps its code, so rescheduling the same slot replaces its alarm
            // instead of adding a second one. The size suffix separates new keys that share a day
            // and hour: with one entry already present, the next at day 5, hour 9 gets 305091.
            if (map.get(key) == null) {
                // The code is "3" + two-digit day + two-digit hour + map size, e.g. day 5, hour 9
                // with an empty map gives 305090. Its leading 3 keeps it clear of codes 0 and 1.
                map.put(key, Integer.parseInt(String.format("3%02d%02d%d", keyTime.get(Calendar.DAY_OF_MONTH), keyTime.get(Calendar.HOUR_OF_DAY), map.size())));
            }

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, map.get(key), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // With FLAG_UPDATE_CURRENT the pending intent takes the new extras, and cancelling
            // before setting leaves a single alarm for this code.
            alarmManager.cancel(pendingIntent);
            // The alarm fires at the exact time. keyTime only shapes the key and the code.
            alarmManager.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pendingIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


}
