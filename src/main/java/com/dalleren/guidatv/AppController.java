/*
 * Publishes the Application object through static getters and runs start-up work: remote config is
 * initialised and the reminders' notification channel is created before any activity or receiver
 * runs.
 */
package com.dalleren.guidatv;

import android.app.Application;
import android.content.Context;

import app.guide2.NotificationHelper;
import app.guide2.RemoteConfigHelper;

/**
 * The application: a singleton reached from code that has no Context at hand. It loads remote
 * config and creates the reminders' notification channel at start.
 */
public class AppController extends Application {

    private static AppController instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // instance is set first, so the helpers called next, and anything later, can reach it;
        // before onCreate the getters return null.
        instance = this;
        RemoteConfigHelper.init(this);
        NotificationHelper.createChannel(this);
    }

    public static AppController getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }
}
