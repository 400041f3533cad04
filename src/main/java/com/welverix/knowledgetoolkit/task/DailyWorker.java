/*
 * Runs as a WorkManager worker that restarts the app's alarms through OnDemandAlarmService,
 * logging start and end times to standard output.
 */
package com.welverix.knowledgetoolkit.task;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;

import java.util.Date;

public class DailyWorker extends Worker {

    private static final String TAG = "DailyWorker";

    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public DailyWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        try {
            System.out.println("lktk Starting " + new Date());
            // The application context is used here, because a worker has no activity.
            OnDemandAlarmService.startAlarmsFromDaily(getApplicationContext());
            System.out.println("lktk Done " + new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Errors are only printed, and the work still reports success, so WorkManager does not
        // retry this run.
        return Result.success();
    }
}
