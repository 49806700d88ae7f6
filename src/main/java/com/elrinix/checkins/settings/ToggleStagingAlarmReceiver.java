/*
 * Limits staging mode to a fixed time. setAlarm schedules a one-shot broadcast back to this
 * receiver, which turns the staging flag off when it arrives, and cancelAlarm removes the pending
 * broadcast.
 */
package com.elrinix.checkins.settings;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ToggleStagingAlarmReceiver extends BroadcastReceiver {
    private static final boolean DEBUG_LOGGING = false;
    private static final String TAG = ToggleStagingAlarmReceiver.class.getSimpleName();

    /**
     * 1000 * 60 * 60 = 3,600,000 ms, which is one hour.
     */
    private static final int STAGING_MODE_TIME_LIMIT_MILLISECONDS = 1000 * 60 * 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        // disable staging
        SettingsUtils.setStagingEnabled(false, context);
    }

    public static void setAlarm(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // Elapsed realtime keeps counting while the device sleeps, and the wakeup variant
            // fires even if the device is asleep.
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                    SystemClock.elapsedRealtime() + STAGING_MODE_TIME_LIMIT_MILLISECONDS,
                    getPendingIntent(context));
        }
    }

    public static void cancelAlarm(Context context) {
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(getPendingIntent(context));
        }
    }

    private static PendingIntent getPendingIntent(Context context) {
        Intent intent = new Intent(context, ToggleStagingAlarmReceiver.class);
        // setAlarm and cancelAlarm build the same intent with request code 0, so cancel matches
        // the alarm that setAlarm scheduled.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
