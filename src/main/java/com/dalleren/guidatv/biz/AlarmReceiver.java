/*
 * Unpacks the programme from the Bundle nested in the alarm intent and posts its reminder
 * notification through NotificationHelper.
 */
package com.dalleren.guidatv.biz;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalleren.guidatv.entities.ProgrammaTV;

import app.guide2.NotificationHelper;

/**
 * Target of the reminder alarm set by AlarmScheduler.schedule: the "programmaTV" extra is a Bundle
 * that holds the programme under "programmaTV"; its reminder is posted.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The programme sits one level down, inside the Bundle extra, which is how the alarm
        // intent carries it.
        ProgrammaTV programma = intent.getBundleExtra("programmaTV").getParcelable("programmaTV");
        NotificationHelper.showNotification(context, programma);
    }
}
