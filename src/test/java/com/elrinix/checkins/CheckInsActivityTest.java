/*
 * Exercises CheckInsActivity under Robolectric: how it handles page commands, printer service
 * callbacks, bus events, permission results, WebView errors and preference changes. Each test
 * starts the real label printer service and then the station activity through TestSupport. It then
 * drives the activity through the WebViewClient and WebChromeClient it installed, calling their
 * callbacks directly as if the page had issued them. Printer tests point the printing code at a
 * printer list in a temporary folder through system properties. Because the service works off the
 * main thread, those tests poll with waitUntil. The print queue from PCOPrintComponentFactory
 * outlives a single test, so tearDown drains it and clears those properties.
 */
package com.elrinix.checkins;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ViewFlipper;

import com.elrinix.checkins.application.BusProvider;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterService;
import com.elrinix.checkins.labelprinting.PCOPrintComponentFactory;
import com.elrinix.checkins.labelprinting.PCOPrintQueueManager;
import com.elrinix.checkins.labelprinting.PrinterSetupFragment;
import com.elrinix.checkins.labelprinting.events.PermissionsNotCorrectForPrintingEvent;
import com.elrinix.checkins.settings.SettingsActivity;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckInsActivityTest {

    /**
     * Set by launch() or createPrinterService() inside each test and destroyed in tearDown; it
     * stays null when a test fails before starting the service, which TestSupport.close tolerates.
     */
    private ServiceController<PCOLabelPrinterService> service;
    /**
     * The station under test, resumed by TestSupport.launchStation(); tests pause and resume it to
     * drive onResume logic.
     */
    private ActivityController<CheckInsActivity> station;

    private static final String STATION = "https://kiosk.example/station";
    /**
     * A tab-separated printer line that brotherPrinters writes into the printer list; the test
     * that connects reads its model back from the page's printer info as modelName.
     */
    private static final String PRINTER = "192.168.1.20\t00:80:77:31:01:07\tQL-720NW\tLobby\tK1234\tW62";
    /**
     * A print command in the page's URL scheme for one name label with quantity 1; passing it to
     * shouldOverrideUrlLoading queues exactly one job, which the tests check as jobsInQueue() ==
     * 1.
     */
    private static final String LABEL_URL = "checkinsbatchprintserve://checkin/print?name_labels[0][first_name]=Ann"
            + "&name_labels[0][last_name]=Lee&name_labels[0][location_name]=Room%201&name_labels[0][answers]="
            + "&name_labels[0][medical_notes]=&name_labels[0][security_code]=X1&name_labels[0][quantity]=1"
            + "&name_labels[0][current_date]=Mon&name_labels[0][label_type]=NameLabel";
    /**
     * The permission the activity requests, with request code 1, before it processes print jobs.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gives each test an empty folder for the printer list and printed output, deleted after the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void tearDown() {
        // The station and service are closed before the queue is drained; either may still be null
        // if the test failed early.
        TestSupport.close(station, service);
        // the print queue is shared by the tests of this class
        PCOPrintQueueManager queue = PCOPrintComponentFactory.getInstance().createPCOPrintQueueManager();
        while (queue.getNextJobInQueue(app) != null) {
        }
        // Without clearing these, a later test that writes no printer list would still see the
        // previous test's printers and output folder.
        System.clearProperty("brother.printers");
        System.clearProperty("brother.output");
    }

    @Test
    public void launchShowsTheStationLoadingTheProductionUrlWithBothHeaders() {
        service = TestSupport.createPrinterService();
        station = TestSupport.launchStation();

        ViewFlipper flipper = station.get().findViewById(R.id.view_flipper);
        // Child 1 is the station WebView frame; child 0 is the welcome screen. With no stored
        // make_station_initiated flag, launch goes straight to the station.
        assertEquals(1, flipper.getDisplayedChild());
        ShadowWebView webView = shadowOf((WebView) station.get().findViewById(R.id.check_ins_webview));
        assertEquals("https://kiosk.example/station", webView.getLastLoadedUrl());
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        assertEquals("Android Native App", headers.get("X-MOBILE-TOKEN"));
        assertEquals("21010506", headers.get("X-MOBILE-APP-VERSION"));
    }

    @Test
    public void launchWithTheFlagStoredFalseShowsWelcomeAndMakeStationFlipsToTheStation() {
        // commit() writes synchronously, so the false flag is in place before launchStation reads
        // it and shows the welcome child.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("make_station_initiated", false).commit();
        service = TestSupport.createPrinterService();
        station = TestSupport.launchStation();

        ViewFlipper flipper = station.get().findViewById(R.id.view_flipper);
        assertEquals(0, flipper.getDisplayedChild());
        // While the welcome screen shows, the printer service has not been started yet.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        // The click stores the flag as true, flips to the station, and starts and binds the
        // printer service. The assertions below check all three.
        station.get().findViewById(R.id.make_station).performClick();

        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("make_station_initiated", false));
        assertEquals(PCOLabelPrinterService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void pageCommandsOpenSettingsAndExternalLinks() {
        launch();
        // The settings command is consumed (true is returned) and opens SettingsActivity instead
        // of navigating.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "checkins://settings"));
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // No activity resolves the rewritten link yet, so nothing starts and the no-handler toast
        // is shown instead.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "pcocheck-insextern://example.org/help?id=7"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.no_external_link_activity_found_to_handle_intent_text), ShadowToast.getTextOfLatestToast());

        // Registering an activity with a VIEW/DEFAULT filter for https lets the rewritten link
        // resolve on the second try.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
        // The extern scheme is replaced by https while host, path and query are kept, as the data
        // string asserted below shows.
        assertTrue(client().shouldOverrideUrlLoading(webView(), "pcocheck-insextern://example.org/help?id=7"));
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/help?id=7", view.getDataString());

        // ordinary pages are left to the WebView
        assertFalse(client().shouldOverrideUrlLoading(webView(), STATION + "/events"));
    }

    @Test
    public void printerInfoGoesToThePageOnBindConnectDisconnectAndLoadsWhileConnected() throws Exception {
        // The printer list must exist before launch so the service's search can find this printer.
        TestSupport.brotherPrinters(folder.getRoot(), PRINTER);
        launch();
        // Binding on launch already sends the page a disconnected info with no queued jobs and no
        // PDF printing.
        JSONObject info = printerInfo();
        assertFalse(info.getBoolean("isConnected"));
        assertFalse(info.getBoolean("canPDFPrint"));
        assertEquals(0, info.getInt("queuedJobs"));
        // The marker proves that onPageFinished sends nothing while no printer is connected,
        // because the last evaluated script is still "marker".
        webView().evaluateJavascript("marker", null);
        client().onPageFinished(webView(), STATION);
        assertEquals("marker", web().getLastEvaluatedJavascript());

        connectPrinter();
        // The service reports the connection off the main thread, so the page's latest info is
        // polled until it says connected.
        TestSupport.waitUntil("the connected printer info", () -> pageToldConnected(true));
        info = printerInfo();
        assertTrue(info.getBoolean("canPDFPrint"));
        assertEquals("Brother", info.getString("manufacturerName"));
        assertEquals("QL-720NW", info.getString("modelName"));
        // The same marker check, now connected: onPageFinished sends the printer info again and
        // replaces the marker.
        webView().evaluateJavascript("marker", null);
        client().onPageFinished(webView(), STATION);
        assertTrue(pageToldConnected(true));

        // Disconnecting pushes a new info with isConnected false, which is again polled for.
        service.get().disconnectFromDevice();
        TestSupport.waitUntil("the disconnected printer info", () -> pageToldConnected(false));
    }

    @Test
    public void jobsQueuedWithoutPrinterShowTheWaitingBarAndCancelClearsThem() {
        CheckInsActivity activity = launch();
        PCOPrintQueueManager queue = PCOPrintComponentFactory.getInstance().createPCOPrintQueueManager();
        // No printer is connected, so the job only waits in the queue and the waiting bar plus the
        // printer setup fragment appear.
        assertTrue(client().shouldOverrideUrlLoading(webView(), LABEL_URL));
        TestSupport.waitUntil("the waiting bar", () -> visible(R.id.printing_status_container));
        assertEquals(1, queue.jobsInQueue());
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag(PrinterSetupFragment.TAG) != null);

        // Cancelling empties the queue and hides the bar. Both are checked by polling because the
        // updates arrive asynchronously.
        activity.findViewById(R.id.cancel_printing_button).performClick();
        TestSupport.waitUntil("the bar to hide", () -> !visible(R.id.printing_status_container));
        assertEquals(0, queue.jobsInQueue());

        // The processing indicator follows the shared queue's start/finish calls, not the waiting
        // bar: start shows it and finish hides it.
        assertFalse(visible(R.id.print_job_processing_indicator));
        queue.startProcessingJob(activity);
        TestSupport.waitUntil("the processing indicator", () -> visible(R.id.print_job_processing_indicator));
        queue.finishProcessingJob(activity);
        TestSupport.waitUntil("the indicator to hide", () -> !visible(R.id.print_job_processing_indicator));
    }

    @Test
    public void printingWithoutStoragePermissionRequestsItAndOnceGrantedTheQueueIsProcessed() throws Exception {
        // The returned folder is where the printed label image is written.
        File printed = TestSupport.brotherPrinters(folder.getRoot(), PRINTER);
        CheckInsActivity activity = launch();
        connectPrinter();
        // With a printer connected but storage not granted, queuing the label triggers a
        // permission request rather than printing.
        assertTrue(client().shouldOverrideUrlLoading(webView(), LABEL_URL));
        TestSupport.waitUntil("the permission request", () -> shadowOf(activity).getLastRequestedPermission() != null);
        assertStorageRequested(activity);
        assertEquals(1, PCOPrintComponentFactory.getInstance().createPCOPrintQueueManager().jobsInQueue());

        // The grant is recorded and earlier started services are cleared first, so the next
        // started service must come from this permission result.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(app).clearStartedServices();
        // Request code 1 matches the one that assertStorageRequested checks.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("process_jobs_in_queue", shadowOf(app).getNextStartedService().getAction());

        // Robolectric only records the started service and does not run it, so the job stays
        // queued until retry runs the queue in the process.
        assertEquals(1, PCOPrintComponentFactory.getInstance().createPCOPrintQueueManager().jobsInQueue());
        activity.findViewById(R.id.retry_printing_button).performClick();
        // This waits for both the image and a zero processing count, so the job has fully finished
        // before tearDown drains the queue.
        TestSupport.waitUntil("the printed label", () -> new File(printed, "label-0001.png").exists()
                && PCOPrintComponentFactory.getInstance().createPCOPrintQueueManager().getProcessingJobsCount() == 0);
    }

    @Test
    public void printingPermissionRationaleDenialAndAlreadyGranted() {
        CheckInsActivity activity = launch();
        // With rationale requested, the event shows an explanation dialog first instead of asking
        // for the permission right away.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        BusProvider.getInstance().post(new PermissionsNotCorrectForPrintingEvent());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.access_to_device_storage_for_printing_rationale_text), shadowOf(rationale).getMessage().toString());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The request is made from the dialog's positive button only after the main looper runs
        // the posted click work.
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertStorageRequested(activity);

        shadowOf(app).clearStartedServices();
        // A denied result starts no queue processing.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(app).getNextStartedService());

        // Once storage is already granted, the same event skips both dialog and request and starts
        // queue processing at once.
        shadowOf(app).grantPermissions(STORAGE);
        BusProvider.getInstance().post(new PermissionsNotCorrectForPrintingEvent());
        assertEquals("process_jobs_in_queue", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void busEventsReachTheStationOnlyWhileResumed() {
        CheckInsActivity activity = launch();
        // While paused, posting the event has no effect. The station handles bus events only
        // between resume and pause.
        station.pause();
        BusProvider.getInstance().post(new PermissionsNotCorrectForPrintingEvent());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        station.resume();
        BusProvider.getInstance().post(new PermissionsNotCorrectForPrintingEvent());
        assertStorageRequested(activity);
    }

    @Test
    public void hostLookupErrorShowsTheErrorScreenAndReloadReloadsTheCurrentPage() {
        CheckInsActivity activity = launch();
        View reload = activity.findViewById(R.id.reload_button);
        // Only host lookup failures switch to the error screen; a timeout for the same page leaves
        // it hidden.
        client().onReceivedError(webView(), WebViewClient.ERROR_TIMEOUT, "timed out", STATION);
        assertFalse(visible(R.id.error_status_container));
        client().onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "no host", STATION);
        assertTrue(visible(R.id.error_status_container));
        // The error screen starts an animation on the dish view and enables reload.
        assertTrue(activity.findViewById(R.id.connection_error_dish).getAnimation() != null);
        assertTrue(reload.isEnabled());

        // The pushed history entry becomes the WebView's current URL, so the reload below must
        // load that page, not the station root.
        web().pushEntryToHistory(STATION + "/events/7");
        reload.performClick();
        assertEquals(STATION + "/events/7", web().getLastLoadedUrl());
        // During a reload the button stays disabled and the progress spinner shows. Progress 40
        // changes nothing; only 100 re-enables the button and hides both the spinner and the error
        // screen.
        assertFalse(reload.isEnabled());
        assertTrue(visible(R.id.reloading_progress));
        web().getWebChromeClient().onProgressChanged(webView(), 40);
        assertFalse(reload.isEnabled());
        assertTrue(visible(R.id.error_status_container));
        web().getWebChromeClient().onProgressChanged(webView(), 100);
        assertTrue(reload.isEnabled());
        assertFalse(visible(R.id.reloading_progress));
        assertFalse(visible(R.id.error_status_container));
    }

    @Test
    public void stagingChangedInSettingsShowsTheRestartDialogWhoseButtonRestartsTheApp() {
        launch();
        assertFalse(visible(R.id.staging_enabled_indicator));
        // Changing staging while paused is noticed on resume. The result is a restart dialog that
        // cannot be cancelled, plus the staging indicator.
        station.pause();
        prefs().edit().putBoolean(app.getString(R.string.enable_staging_preference_key), true).commit();
        station.resume();

        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertFalse(shadowOf(restart).isCancelable());
        assertEquals(app.getString(R.string.toggle_staging_enabled_title), shadowOf(restart).getTitle().toString());
        assertTrue(visible(R.id.staging_enabled_indicator));
        // The positive button posts the restart; idling runs it, and the started activity is the
        // restart helper whose class name is asserted.
        restart.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent rebirth = shadowOf(app).getNextStartedActivity();
        assertEquals("com.jakewharton.processphoenix.ProcessPhoenix", rebirth.getComponent().getClassName());
    }

    @Test
    public void withStagingStoredTheStagingStationLoadsAndAChangeWhileRunningAsksToRestart() {
        // Staging is stored before launch, so the staging station loads, and no restart dialog
        // appears since nothing changed while running.
        prefs().edit().putBoolean(app.getString(R.string.enable_staging_preference_key), true).commit();
        launch();
        assertEquals("https://kiosk-staging.example/station", web().getLastLoadedUrl());
        assertTrue(visible(R.id.staging_enabled_indicator));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // While resumed, a preference change alone shows the dialog, with no pause and resume
        // needed, and its title reflects disabling.
        prefs().edit().putBoolean(app.getString(R.string.enable_staging_preference_key), false).commit();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(restart.isShowing());
        assertEquals(app.getString(R.string.toggle_staging_disabled_title), shadowOf(restart).getTitle().toString());
        assertFalse(visible(R.id.staging_enabled_indicator));
    }

    @Test
    public void fullScreenModeFromItsPreferenceAndTheRootFollowsTheVisibleFrame() {
        launch();
        View decor = station.get().getWindow().getDecorView();
        // Full-screen mode is off by default, so no system UI flags are set.
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decor.getSystemUiVisibility());
        station.pause();
        prefs().edit().putBoolean(app.getString(R.string.full_screen_mode_preference_key), true).commit();
        station.resume();
        int immersive = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        // Masking compares only the four immersive bits, so any other flags the decor view carries
        // do not affect the check.
        assertEquals(immersive, decor.getSystemUiVisibility() & immersive);

        // SoftInputAssist: a smaller visible frame (as with the keyboard up) sizes the root to it
        RuntimeEnvironment.setQualifiers("w320dp-h300dp");
        View root = ((ViewGroup) station.get().findViewById(android.R.id.content)).getChildAt(0);
        root.requestLayout();
        idle();
        assertEquals(300, root.getLayoutParams().height);
    }

    /**
     * The service is created before the activity so that the activity's bindService reaches the
     * binder registered by createPrinterService.
     */
    private CheckInsActivity launch() {
        service = TestSupport.createPrinterService();
        station = TestSupport.launchStation();
        return station.get();
    }

    /**
     * The printer search runs off the main thread. This waits until it lists a device, connects to
     * the first one, and waits until the service reports the connection.
     */
    private void connectPrinter() {
        TestSupport.waitUntil("the printer search", () -> !service.get().getAvailableDevices().isEmpty());
        service.get().connectToDevice(service.get().getAvailableDevices().get(0));
        TestSupport.waitUntil("the connection", () -> service.get().isLabelPrinterConnected());
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    private WebView webView() {
        return station.get().findViewById(R.id.check_ins_webview);
    }

    private ShadowWebView web() {
        return shadowOf(webView());
    }

    private WebViewClient client() {
        return web().getWebViewClient();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE are both treated as hidden.
     */
    private boolean visible(int id) {
        return station.get().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Runs everything already posted to the main looper, such as dialog button clicks and restart
     * intents.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Code 1 is also the request code the tests pass back through onRequestPermissionsResult.
     */
    private static void assertStorageRequested(CheckInsActivity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertEquals(1, request.requestCode);
    }

    /** The JSON the page got in the last checkInsNativePrinterInfo("...") call, or null. */
    private JSONObject printerInfo() throws Exception {
        // The page call wraps the JSON in a JavaScript string literal. After the call prefix and
        // the trailing ");" are removed, nextValue unquotes that literal into a String, which is
        // then parsed as the object. For example,
        // checkInsNativePrinterInfo("{\"isConnected\":false}"); yields {"isConnected":false}.
        String js = web().getLastEvaluatedJavascript();
        String call = "checkInsNativePrinterInfo(";
        // Any other script, such as the "marker" the tests evaluate, yields null.
        if (js == null || !js.startsWith(call) || !js.endsWith(");")) {
            return null;
        }
        return new JSONObject((String) new JSONTokener(js.substring(call.length(), js.length() - 2)).nextValue());
    }

    /**
     * Parse errors and missing keys count as not yet told, so waitUntil keeps polling instead of
     * failing on the first malformed read.
     */
    private boolean pageToldConnected(boolean connected) {
        try {
            JSONObject info = printerInfo();
            return info != null && info.getBoolean("isConnected") == connected;
        } catch (Exception e) {
            return false;
        }
    }
}
