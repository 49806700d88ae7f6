/*
 * Holds scanner state that several components share. The initialization service writes the
 * in-memory flag and the stored preview size, the status loader reads the flag, and the scanner
 * screen reads the size. The flag lives in a volatile field. The size lives in two integer
 * preferences that are written together and read back with 0 meaning absent.
 */
package com.elrinix.checkins.barcodescanning;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.elrinix.checkins.content.ContentProviderAuthority;

/**
 * Camera check plus the scanner initialization state: whether initialization is running (kept in
 * memory) and the camera preview size it chose (kept in the app's default SharedPreferences).
 */
public class BarCodeScanningUtils {

    /**
     * Notified by BarCodeScanningInitializationService each time the initializing flag changes.
     * Nothing serves this URI; it is only a key for ContentResolver.notifyChange and the loader's
     * content observer.
     */
    public static final Uri SCAN_INITIALIZING_STATUS_CONTENT_URI =
            Uri.parse("content://" + ContentProviderAuthority.AUTHORITY + "/barcode_scanning_initializing");

    // Preference keys
    private static final String SCAN_PREVIEW_WIDTH_KEY = "bar_code_scan_preview_width";
    private static final String SCAN_PREVIEW_HEIGHT_KEY = "bar_code_scan_preview_height";

    private static final BarCodeScanningUtils INSTANCE = new BarCodeScanningUtils();

    /**
     * Kept in memory rather than in preferences: the service that sets it runs in this process, so
     * if the process dies mid-initialization the flag cannot stay stuck at true. Volatile because
     * the service's worker thread writes it and the loader's thread reads it.
     */
    private volatile boolean scanInitializing;

    public static BarCodeScanningUtils getInstance() {
        return INSTANCE;
    }

    private BarCodeScanningUtils() {
    }

    /**
     * True when the device reports any camera, front or back.
     */
    public boolean hasCamera(Context context) {
        PackageManager packageManager = context.getPackageManager();
        // FEATURE_CAMERA alone covers only a back-facing camera and FEATURE_CAMERA_ANY covers any
        // camera; either one is enough.
        return packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                || packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * True while the initialization service is reading the camera's preview sizes.
     */
    @SuppressWarnings("UnusedParameters")
    public boolean getScanInitializing(Context context) {
        return scanInitializing;
    }

    @SuppressWarnings("UnusedParameters")
    public void setScanInitializing(Context context, boolean initializing) {
        scanInitializing = initializing;
    }

    /**
     * True once an initialization has stored a preview size. It stays true across later runs,
     * including runs that fail to open the camera.
     */
    public boolean isScanPreviewSizesInitialized(Context context) {
        // Both sides must be positive; the 0 default for an unset key makes this false until a
        // size has been stored.
        return getScanPreviewWidth(context) > 0 && getScanPreviewHeight(context) > 0;
    }

    /**
     * Stores the chosen preview size as the camera reports it (in the sensor's orientation, which
     * is normally landscape).
     */
    public void setScanPreviewSize(Context context, int width, int height) {
        // Both values go into one edit, so once apply has updated memory, readers see the new
        // width and height together; the disk write happens in the background.
        getPreferences(context).edit()
                .putInt(SCAN_PREVIEW_WIDTH_KEY, width)
                .putInt(SCAN_PREVIEW_HEIGHT_KEY, height)
                .apply();
    }

    /**
     * The stored preview width, or 0 when none is stored.
     */
    public int getScanPreviewWidth(Context context) {
        return getPreferences(context).getInt(SCAN_PREVIEW_WIDTH_KEY, 0);
    }

    /**
     * The stored preview height, or 0 when none is stored.
     */
    public int getScanPreviewHeight(Context context) {
        return getPreferences(context).getInt(SCAN_PREVIEW_HEIGHT_KEY, 0);
    }

    private SharedPreferences getPreferences(Context context) {
        // The default preferences file is shared with every other user of default preferences in
        // this app, so the keys must stay distinct from theirs.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
