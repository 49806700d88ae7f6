/*
 * Static checks against the running device: whether an intent has an activity to receive it, and
 * whether the SDK level reaches a given release, so callers can branch before starting an activity
 * or using a newer API.
 */
package com.elrinix.checkins.application;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

/**
 * Checks about the device the app is running on.
 */
public class AndroidRuntimeUtils {

    /**
     * True when at least one activity can be started for the intent, so startActivity will not
     * throw ActivityNotFoundException. From Android 11 on, only activities of packages visible to
     * this app (see the manifest's queries element) are found.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Either lookup finding something is enough; a null or empty query list falls through to
        // resolveActivity, so only both coming up empty gives false.
        return (activities != null && !activities.isEmpty())
                || intent.resolveActivity(packageManager) != null;
    }

    /**
     * Android 7.0 (API 24) or later.
     */
    public static boolean hasN() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Android 5.0 (API 21) or later.
     */
    public static boolean hasLollipop() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private AndroidRuntimeUtils() {
        // No instances.
    }
}
