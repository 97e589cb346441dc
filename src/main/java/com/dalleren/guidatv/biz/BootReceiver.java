/*
 * Alarms do not survive a reboot, so on the boot-completed broadcast a new AlarmScheduler sets
 * every saved reminder's alarm again. Other actions are ignored.
 */
package com.dalleren.guidatv.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.guide2.AlarmScheduler;

/**
 * Enabled by AlarmScheduler only while reminders exist: after a reboot their alarms are set again.
 */
public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            new AlarmScheduler(context).rescheduleAll();
        }
    }
}
