/*
 * Gives the app one shared logger for named custom events, each written as a single info line to
 * the Android log.
 */
package com.elrinix.checkins.analytics;

import android.util.Log;

/**
 * Stand-in for an analytics service. No analytics service is part of this build, so custom
 * events are only written to the Android log under the tag "EventLogUtils".
 */
public class EventLogUtils {

    private static final String TAG = EventLogUtils.class.getSimpleName();

    /**
     * Created when the class loads, and the constructor is private, so getInstance always returns
     * this same non-null object.
     */
    private static final EventLogUtils INSTANCE = new EventLogUtils();

    public static EventLogUtils getInstance() {
        return INSTANCE;
    }

    private EventLogUtils() {
    }

    /**
     * Logs the event name, for example "Show Settings".
     */
    public void logCustomEvent(String eventName) {
        Log.i(TAG, "Custom event: " + eventName);
    }
}
