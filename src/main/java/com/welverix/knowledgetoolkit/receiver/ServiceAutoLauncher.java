/*
 * Starts OnDemandAlarmService on every broadcast delivered to this receiver, whatever its action
 * or extras, printing to the console before and after the start call.
 */
package com.welverix.knowledgetoolkit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.welverix.knowledgetoolkit.service.OnDemandAlarmService;

public class ServiceAutoLauncher extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        System.out.println("before startservice");
        Intent service = new Intent(context, OnDemandAlarmService.class);
        context.startService(service);
        System.out.println("after startservice");
    }
}
