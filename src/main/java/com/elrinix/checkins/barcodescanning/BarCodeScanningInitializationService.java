/*
 * Runs as a queued background job. An intent carrying the screen size opens the default camera,
 * reads its preview sizes, picks one with choosePreviewSize and stores it through
 * BarCodeScanningUtils. The in-memory initializing flag is set around this work and cleared
 * afterwards, and each change is announced on the status URI, so observers reload the flag after
 * every change.
 */
package com.elrinix.checkins.barcodescanning;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.elrinix.checkins.utils.JobIdManager;

import java.util.List;

/**
 * Reads the supported preview sizes of the camera the scanner will use, once per start of the
 * check-ins screen, and stores the one that suits the screen for BarCodeScannerActivity. While it
 * runs, the initializing flag is set and each change is notified on
 * BarCodeScanningUtils.SCAN_INITIALIZING_STATUS_CONTENT_URI.
 */
@SuppressWarnings("deprecation") // android.hardware.Camera is what the scanner library uses too.
public class BarCodeScanningInitializationService extends JobIntentService {

    private static final String TAG = BarCodeScanningInitializationService.class.getSimpleName();

    public static final String ACTION_INITIALIZE_SCANNER_SIZE = "INITIALIZE_SCANNER_SIZE";
    public static final String EXTRA_SCREEN_WIDTH = "screen_width";
    public static final String EXTRA_SCREEN_HEIGHT = "screen_height";

    /**
     * Queues the intent. All requests share one job ID, so they run one after another.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, BarCodeScanningInitializationService.class,
                JobIdManager.getJobId(JobIdManager.JOB_TYPE_BARCODE_SCANNER_INITIALIZATION, JobIdManager.DEFAULT_OBJECT_ID),
                work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Runs on a background thread.
        if (!ACTION_INITIALIZE_SCANNER_SIZE.equals(intent.getAction())) {
            return;
        }
        // A missing extra reads as 0 and fails the check below, so an intent without both sizes
        // stores nothing and never touches the flag.
        int screenWidth = intent.getIntExtra(EXTRA_SCREEN_WIDTH, 0);
        int screenHeight = intent.getIntExtra(EXTRA_SCREEN_HEIGHT, 0);
        if (screenWidth <= 0 || screenHeight <= 0) {
            Log.w(TAG, "Missing screen size, scanner not initialized");
            return;
        }

        setScanInitializing(true);
        try {
            List<Camera.Size> previewSizes = readPreviewSizes();
            Camera.Size previewSize = choosePreviewSize(previewSizes, screenWidth, screenHeight);
            // Null when the camera could not be read or offered no usable size; any size stored by
            // an earlier run is then kept.
            if (previewSize != null) {
                BarCodeScanningUtils.getInstance().setScanPreviewSize(this, previewSize.width, previewSize.height);
            }
        } finally {
            // Cleared even when the camera could not be read, so the check-ins screen stops
            // waiting. In that case nothing new was stored.
            setScanInitializing(false);
        }
    }

    private void setScanInitializing(boolean initializing) {
        BarCodeScanningUtils.getInstance().setScanInitializing(this, initializing);
        // Notified after the flag is written, so an observer that reloads on this notification
        // reads the new value; a null observer argument excludes no registered observer.
        getContentResolver().notifyChange(BarCodeScanningUtils.SCAN_INITIALIZING_STATUS_CONTENT_URI, null);
    }

    /**
     * Opens the first back-facing camera, or camera 0 when there is none (the same camera the
     * scanner library picks by default), and returns its preview sizes. Returns null when no
     * camera can be opened, for example when it is in use or the permission is missing.
     */
    private List<Camera.Size> readPreviewSizes() {
        Camera camera = null;
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // when there is none; the index 0 fallback covers front-only devices.
            camera = Camera.open();
            if (camera == null && Camera.getNumberOfCameras() > 0) {
                camera = Camera.open(0);
            }
            if (camera == null) {
                Log.w(TAG, "No camera to initialize the scanner with");
                return null;
            }
            return camera.getParameters().getSupportedPreviewSizes();
        } catch (RuntimeException e) {
            Log.e(TAG, "Could not read the camera's preview sizes: " + e.getMessage());
            return null;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * Camera sizes are in the sensor's orientation (normally landscape) while the screen may be in
     * either, so long side is compared with long side and short side with short side. Picks the
     * largest size (by area) that fits on the screen; between equal areas, the one whose aspect
     * ratio is closest to the screen's. If none fits, the smallest size is used. Returns null for
     * a null or empty list.
     */
    static Camera.Size choosePreviewSize(List<Camera.Size> sizes, int screenWidth, int screenHeight) {
        if (sizes == null || sizes.isEmpty()) {
            return null;
        }
        // Sides that ignore orientation. Example: an 800x1280 portrait screen gives long 1280,
        // short 800 and aspect 1.6.
        int screenLong = Math.max(screenWidth, screenHeight);
        int screenShort = Math.min(screenWidth, screenHeight);
        double screenAspect = (double) screenLong / screenShort;

        Camera.Size best = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            int sizeLong = Math.max(size.width, size.height);
            int sizeShort = Math.min(size.width, size.height);
            // A size with a zero or negative side is ignored entirely, which also keeps
            // aspectDistance from dividing by zero.
            if (sizeShort <= 0) {
                continue;
            }
            if (smallest == null || area(size) < area(smallest)) {
                smallest = size;
            }
            // Example with screen long 1280 and short 800: 1920x1080 is skipped, while 1280x720
            // and 1024x768 fit.
            if (sizeLong > screenLong || sizeShort > screenShort) {
                continue;
            }
            // Continuing the example, 1280x720 (area 921600) beats 1024x768 (786432). On equal
            // areas, 1200x800 and 1280x750 both give 960000, and their aspect distances are 0.1
            // and about 0.107, so 1200x800 wins. Equal area and equal distance keep the earlier
            // size.
            if (best == null || area(size) > area(best)
                    || (area(size) == area(best)
                        && aspectDistance(size, screenAspect) < aspectDistance(best, screenAspect))) {
                best = size;
            }
        }
        // smallest is non-null whenever any size had a positive short side; if every size was
        // skipped, both are null and null is returned.
        return best != null ? best : smallest;
    }

    private static long area(Camera.Size size) {
        return (long) size.width * size.height;
    }

    private static double aspectDistance(Camera.Size size, double screenAspect) {
        double aspect = (double) Math.max(size.width, size.height) / Math.min(size.width, size.height);
        return Math.abs(aspect - screenAspect);
    }
}
