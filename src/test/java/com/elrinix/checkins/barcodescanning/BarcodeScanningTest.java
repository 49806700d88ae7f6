/*
 * Exercises the barcode path from the page to the scanner and back. The scan command opens
 * BarCodeScannerActivity for a result only when a camera exists, camera permission is granted and
 * a preview size is stored; the decoded text is then passed to the page as a JavaScript call. A
 * camera permission grant enqueues an initialisation job through JobIntentService. A custom shadow
 * scheduler records that job so the test can run it by hand and watch the initialising indicator
 * and the chosen preview size. Tests also cover the noScan command, the permission rationale
 * dialog, and the toasts shown when scanning is not yet possible.
 */
package com.elrinix.checkins.barcodescanning;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.elrinix.checkins.CheckInsActivity;
import com.elrinix.checkins.R;
import com.elrinix.checkins.TestSupport;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterService;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.integration.android.IntentIntegrator;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every test in this class uses the recording scheduler shadow instead of Robolectric's default
 * one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BarcodeScanningTest.RecordingJobScheduler.class)
public class BarcodeScanningTest {

    /** Keeps what JobIntentService enqueues: the shadow drops the work, and JobIntentService caches the first test's scheduler. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class RecordingJobScheduler extends org.robolectric.shadows.ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * The fields are static because the shadow instance can outlive a test, while the tests
         * need to see what was enqueued last; setUp resets only lastWork.
         */
        static JobInfo lastJob;
        static JobWorkItem lastWork;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem work) {
            lastJob = job;
            lastWork = work;
            // Passing the call on keeps the default shadow's behaviour and return value unchanged.
            return super.enqueue(job, work);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PCOLabelPrinterService> service;
    private ActivityController<CheckInsActivity> station;
    private ActivityController<BarCodeScannerActivity> scanner;

    @Before
    public void setUp() {
        // Clearing lastWork lets null checks reflect only this test's enqueues.
        RecordingJobScheduler.lastWork = null;
        // The printer service starts before any station launch, so the station's bindService
        // reaches it.
        service = TestSupport.createPrinterService();
    }

    @After
    public void tearDown() {
        // The scanner is closed before the station and service.
        if (scanner != null) {
            scanner.pause().stop().destroy();
        }
        TestSupport.close(station, service);
    }

    /**
     * Both camera features are set together, so the two flags never disagree.
     */
    private void camera(boolean present) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, present);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, present);
    }

    /**
     * Returns whether the station's WebViewClient consumed the URL as a command.
     */
    private boolean load(String url) {
        WebView webView = station.get().findViewById(R.id.check_ins_webview);
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    /**
     * All three scan preconditions are met here: a camera, a granted permission and a stored
     * 640x480 preview size. Without the size, a scan only shows the wait toast.
     */
    private Intent scanWithReadyScanner() {
        camera(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BarCodeScanningUtils.getInstance().setScanPreviewSize(app, 640, 480);
        station = TestSupport.launchStation();
        assertTrue(load("checkins://scan"));
        ShadowActivity.IntentForResult started = shadowOf(station.get()).getNextStartedActivityForResult();
        assertEquals(BarCodeScannerActivity.class.getName(), started.intent.getComponent().getClassName());
        // The scanner is started with the request code IntentIntegrator uses for scans.
        assertEquals(IntentIntegrator.REQUEST_CODE, started.requestCode);
        return started.intent;
    }

    @Test
    public void scanOpensTheScannerAndItsResultReachesThePage() {
        Intent scan = scanWithReadyScanner();
        ShadowActivity activity = shadowOf(station.get());
        WebView webView = station.get().findViewById(R.id.check_ins_webview);

        // The scanner is built from the exact intent the station started, so its result goes back
        // with that same request.
        scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, scan).setup();
        // The library's decode callback beeps (a sound the host's player is told about), then
        // returns the code as the scanner's result.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // The decode callback is reached through the private fields "capture" and "callback" by
        // reflection, so a result can be delivered without a camera frame.
        BarcodeCallback decoded = ReflectionHelpers.getField(ReflectionHelpers.getField(scanner.get(), "capture"), "callback");
        // The text contains a double quote to check escaping: ab"c must reach the page as the
        // string literal "ab\"c".
        decoded.barcodeResult(new BarcodeResult(new Result("ab\"c", null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.get().isFinishing());
        // Robolectric does not deliver results between activities on its own, so the scanner's
        // result code and intent are passed back to the station by hand.
        activity.receiveResult(scan, shadowOf(scanner.get()).getResultCode(), shadowOf(scanner.get()).getResultIntent());
        assertEquals("checkInsBarcodeWasScanned(\"ab\\\"c\");", shadowOf(webView).getLastEvaluatedJavascript());

        // A cancelled scan sends nothing; RESULT_FIRST_USER starts a new scan.
        activity.receiveResult(scan, Activity.RESULT_CANCELED, null);
        // The unchanged script shows that the cancelled result evaluated nothing.
        assertEquals("checkInsBarcodeWasScanned(\"ab\\\"c\");", shadowOf(webView).getLastEvaluatedJavascript());
        assertNull(activity.getNextStartedActivityForResult());
        activity.receiveResult(scan, Activity.RESULT_FIRST_USER, null);
        assertEquals(BarCodeScannerActivity.class.getName(),
                activity.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void noScanClosesAnOpenScanner() {
        scanner = Robolectric.buildActivity(BarCodeScannerActivity.class, scanWithReadyScanner()).setup();

        // The noScan command finishes the open scanner with RESULT_CANCELED.
        assertTrue(load("checkins://noScan"));

        assertTrue(scanner.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner.get()).getResultCode());
    }

    @Test
    public void grantedCameraPermissionRunsTheInitialisationThatTheIndicatorFollows() {
        camera(true);
        station = TestSupport.launchStation();
        // With a camera present and the permission not granted, launch requests the camera
        // permission directly.
        ShadowActivity.PermissionsRequest request = shadowOf(station.get()).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, request.requestedPermissions);
        // Nothing is enqueued before the grant.
        assertNull(RecordingJobScheduler.lastWork);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant is fed back with the same request code, and the activity then enqueues the
        // initialisation job.
        station.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(BarCodeScanningInitializationService.class.getName(),
                RecordingJobScheduler.lastJob.getService().getClassName());

        View indicator = station.get().findViewById(R.id.bar_code_scanner_initializing);
        // A one-element array lets the anonymous observer record that it ran.
        boolean[] seenRunning = {false};
        // With a null handler, onChange runs on the thread that calls notifyChange, here inside
        // onHandleWork. So the indicator is checked while initialisation is still under way, and
        // only on the first change.
        app.getContentResolver().registerContentObserver(BarCodeScanningUtils.SCAN_INITIALIZING_STATUS_CONTENT_URI, false,
                new ContentObserver(null) {
                    @Override
                    public void onChange(boolean selfChange) {
                        if (!seenRunning[0]) {
                            seenRunning[0] = true;
                            TestSupport.waitUntil("indicator shown", () -> indicator.getVisibility() == View.VISIBLE);
                        }
                    }
                });
        // The recording scheduler does not run jobs, so the work's intent is handed straight to a
        // fresh service's onHandleWork.
        Robolectric.buildService(BarCodeScanningInitializationService.class).create().get()
                .onHandleWork(RecordingJobScheduler.lastWork.getIntent());

        assertTrue(seenRunning[0]);
        // When initialisation finishes, the indicator becomes INVISIBLE rather than GONE.
        TestSupport.waitUntil("indicator hidden", () -> indicator.getVisibility() == View.INVISIBLE);
        // Robolectric's camera offers 320x240 and 640x480; only the first fits the 320x470 screen.
        assertEquals(320, BarCodeScanningUtils.getInstance().getScanPreviewWidth(app));
        assertEquals(240, BarCodeScanningUtils.getInstance().getScanPreviewHeight(app));
    }

    @Test
    public void rationaleIsShownWhenAskedAndItsAllowButtonRequestsTheCamera() {
        camera(true);
        // With rationale requested, launch shows the explanation dialog and makes no permission
        // request until its allow button is clicked.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        station = TestSupport.launchStation();

        assertNull(shadowOf(station.get()).getLastRequestedPermission());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.access_to_camera_rationale_text), shadowOf(rationale).getMessage());
        // The permission request follows the click only after the main looper runs.
        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA},
                shadowOf(station.get()).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void scanBeforeInitialisationOrWithoutACameraShowsItsToast() {
        camera(true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        station = TestSupport.launchStation();
        // Clearing after launch means the check below sees only work that the scan command
        // enqueued.
        RecordingJobScheduler.lastWork = null;

        // No preview size stored yet: wait, and initialisation is started again.
        load("checkins://scan");
        // Besides the wait toast, the scan starts initialisation again, as the recorded work
        // shows.
        assertEquals(app.getString(R.string.bar_code_status_init_wait_text), ShadowToast.getTextOfLatestToast());
        assertNotNull(RecordingJobScheduler.lastWork);

        // The preview size is still unset, yet the no-camera toast is shown, so the camera check
        // wins over the wait; no scanner starts.
        camera(false);
        load("checkins://scan");
        assertEquals(app.getString(R.string.bar_code_status_no_camera_text), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(station.get()).getNextStartedActivityForResult());
    }
}
