/*
 * Runs the same three-step scheduling sequence from a started service or from either of two static
 * helpers: alarms for tomorrow's window, then for today from the current minute, then the two
 * fixed daily broadcasts and pruning of past days. Each pass cancels only the codes stored for its
 * own day, so the two windows do not disturb each other.
 */
package com.welverix.knowledgetoolkit.service;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.welverix.knowledgetoolkit.ui.activity.MainActivity;

public class OnDemandAlarmService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        try {
            super.onStartCommand(intent, flags, startId);

            AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            System.out.println("before db");
            SQLiteDatabase db = MainActivity.getDb(getBaseContext());

            System.out.println("before schedule tomorrow");
            AlarmServiceUtil.scheduleAlertsForTomorrow(alarmManager, this, db);

            System.out.println("before schedule today");

            AlarmServiceUtil.scheduleAlertsForToday(alarmManager, this, db);
            System.out.println("after schedule today");
            AlarmServiceUtil.scheduleTasks(alarmManager, this);


        } catch (Exception e) {
            e.printStackTrace();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which runs the
        // scheduling again; the intent it then passes may be null, and this method hands it only
        // to super.
        return START_STICKY;
    }

    public static void startAlarms(Context context) {
        try {


            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // Takes the database from the no-argument getDb, unlike the service and
            // startAlarmsFromDaily, which pass a context.
            SQLiteDatabase db = MainActivity.getDb();
            AlarmServiceUtil.scheduleAlertsForTomorrow(alarmManager, context, db);
            AlarmServiceUtil.scheduleAlertsForToday(alarmManager, context, db);
            AlarmServiceUtil.scheduleTasks(alarmManager, context);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void startAlarmsFromDaily(Context context) {
        try {


            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            SQLiteDatabase db = MainActivity.getDb(context);
            AlarmServiceUtil.scheduleAlertsForTomorrow(alarmManager, context, db);
            AlarmServiceUtil.scheduleAlertsForToday(alarmManager, context, db);
            AlarmServiceUtil.scheduleTasks(alarmManager, context);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null leaves the service usable only by starting it, not by binding.
        return null;
    }
}
