/*
 * Checks the printer service's lifecycle under Robolectric, with Brother Wi-Fi printers listed
 * through TestSupport.brotherPrinters. It covers the foreground notification, repeated searches,
 * reconnecting to the saved default, a queued job waiting for storage permission, and the
 * disconnect after failed status checks. An anonymous Otto subscriber, registered on the shared
 * bus in setUp, collects disconnect and permission events into events. tearDown unregisters it and
 * destroys any service. Calling printers again rewrites the printer list mid-test, which is how a
 * test adds printers or makes one stop answering.
 */
package com.elrinix.checkins.labelprinting;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elrinix.checkins.TestSupport;
import com.elrinix.checkins.application.BusProvider;
import com.elrinix.checkins.labelprinting.events.PermissionsNotCorrectForPrintingEvent;
import com.elrinix.checkins.labelprinting.events.PrinterDeviceDisconnectedEvent;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The printer service (and the Brother printer it drives over Wi-Fi, the SDK stand-in). */
@RunWith(RobolectricTestRunner.class)
public class PCOLabelPrinterServiceTest {

    /**
     * Printer lines in the tab-separated layout brotherPrinters takes. HALL is used only to grow a
     * search result from one printer to two.
     */
    private static final String LOBBY = "192.0.2.10\t00:80:77:31:01:07\tQL-720NW\tLobby\tSER1\tW62";
    private static final String HALL = "192.0.2.11\t00:80:77:31:01:08\tQL-810W\tHall\tSER2\tW62";
    /**
     * The channel id the foreground notification must use, and which must also be registered with
     * NotificationManager.
     */
    private static final String CHANNEL = "printer_service_notification_channel_id";

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Object> events = new ArrayList<>();
    private final Object subscriber = new Object() {
        @Subscribe
        public void on(PrinterDeviceDisconnectedEvent event) {
            events.add(event);
        }

        @Subscribe
        public void on(PermissionsNotCorrectForPrintingEvent event) {
            events.add(event);
        }
    };
    private ServiceController<PCOLabelPrinterService> service;

    @Before
    public void setUp() {
        // The bus is a shared instance, so the subscriber is added for each test and removed in
        // tearDown.
        BusProvider.getInstance().register(subscriber);
    }

    @After
    public void tearDown() {
        BusProvider.getInstance().unregister(subscriber);
        // The service is null when a test fails before creating one.
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void runsInTheForegroundWithItsNotificationAndSearchesOnCreate() throws Exception {
        printers(LOBBY);
        service = TestSupport.createPrinterService();

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(CHANNEL, notification.getChannelId());
        assertNotNull(application.getSystemService(NotificationManager.class).getNotificationChannel(CHANNEL));
        TestSupport.waitUntil("printer found", () -> service.get().getAvailableDevices().size() == 1);
        // The display name combines the third and fourth fields of LOBBY, the model and the
        // location.
        assertEquals("Brother QL-720NW (Wi-Fi) - Lobby", service.get().getAvailableDevices().get(0).name);
    }

    @Test
    public void reconnectsTheSavedDefaultPrinterOnCreateUntilTheDefaultIsCleared() throws Exception {
        printers(LOBBY);
        // Connecting records the printer as the default; destroying the service drops the
        // connection but keeps that saved default.
        connectToTheOnlyPrinter();
        service.destroy();
        assertFalse(service.get().isLabelPrinterConnected());

        // A new service connects to the saved printer unprompted; the reported IP is LOBBY's first
        // field.
        service = TestSupport.createPrinterService();
        TestSupport.waitUntil("reconnected without a tap", () -> service.get().isLabelPrinterConnected());
        assertEquals("192.0.2.10", service.get().getConnectedDevice().connectionIdInfoMap.get("network_ip_address"));

        // The clear_default_printer action both disconnects and clears the saved default, and it
        // shows the disconnect toast.
        service.get().onStartCommand(new Intent("clear_default_printer"), 0, 1);
        TestSupport.waitUntil("disconnected", () -> !service.get().isLabelPrinterConnected());
        assertFalse(PCOPrintComponentFactory.getInstance().createDefaultPrinterManager().isDefaultPrinterSet(application));
        assertEquals("Printer disconnected", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchActionAndANetworkChangeSearchAgain() throws Exception {
        // No lines means an empty list. Waiting for the first search to finish keeps its thread
        // out of the snapshot below.
        printers();
        service = TestSupport.createPrinterService();
        TestSupport.waitUntil("first search done", () -> !service.get().isSearchingForDevices());
        assertEquals(0, service.get().getAvailableDevices().size());
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();

        printers(LOBBY);
        // The search_for_available_devices action starts a fresh search that picks up the
        // rewritten list.
        service.get().onStartCommand(new Intent("search_for_available_devices"), 0, 1);
        TestSupport.waitUntil("search action finds one", () -> service.get().getAvailableDevices().size() == 1);

        printers(LOBBY, HALL);
        // A connectivity broadcast also starts a search, which now finds both printers.
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestSupport.waitUntil("network change finds two", () -> service.get().getAvailableDevices().size() == 2);
        // the searches leave no thread of their own behind
        TestSupport.waitUntil("the search threads to end", () -> threadsBefore.containsAll(Thread.getAllStackTraces().keySet()));
    }

    @Test
    public void queuedJobWaitsForTheStoragePermissionThenProcessJobsActionPrintsIt() throws Exception {
        File printed = printers(LOBBY);
        connectToTheOnlyPrinter();
        Map<String, String> label = new LinkedHashMap<>();
        String[] values = {"Sun. Jan 5", "AB12", "3", "SecurityLabel", "7"};
        for (int i = 0; i < values.length; i++) {
            label.put("security_labels[0][" + PCOLabelPrinter.SECURITY_LABEL_KEYS[i] + "]", values[i]);
        }
        // One security label is queued for 3 copies. Storage permission has not been granted in
        // this test, so the job cannot print yet.
        service.get().addToPrintQueue(new PCOPrintQueueItem(true, label, false), null);
        // Cleared so that events[0] below must come from processing the queue.
        events.clear();

        service.get().onStartCommand(new Intent("process_jobs_in_queue"), 0, 1);
        // Idling the main looper delivers the posted permission event. The job stays queued while
        // the event is raised.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, service.get().getJobsInPrintQueue());
        assertTrue(events.get(0) instanceof PermissionsNotCorrectForPrintingEvent);

        // After the grant, the same action prints the job: one portrait image line with copies=3,
        // and the queue empties.
        shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service.get().onStartCommand(new Intent("process_jobs_in_queue"), 0, 1);
        File log = new File(printed, "print-log.txt");
        TestSupport.waitUntil("label printed", () -> log.length() > 0);
        assertEquals(0, service.get().getJobsInPrintQueue());
        String line = Files.readAllLines(log.toPath()).get(0);
        assertTrue(line, line.startsWith("kind=image") && line.contains("\tcopies=3\t") && line.contains("PORTRAIT"));
    }

    @Test
    public void threeFailedStatusChecksDisconnectThePrinter() throws Exception {
        printers(LOBBY);
        connectToTheOnlyPrinter();
        // An empty list makes the connected printer stop answering its status checks.
        long connectedAt = System.currentTimeMillis();
        printers(); // the printer stops answering

        // status checks run every 10 s in real time: the third failure comes about 30 s after connecting
        while (service.get().isLabelPrinterConnected() || events.isEmpty()) {
            // Each pass idles the main looper so that work posted by the status checks runs. The
            // loop fails after 45 s and polls every 50 ms.
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() - connectedAt > 45000) {
                fail("still connected after 45 s");
            }
            Thread.sleep(50);
        }
        long after = System.currentTimeMillis() - connectedAt;
        // More than 25 s shows the disconnect followed several failed checks rather than the first
        // one.
        assertTrue("disconnected after " + after + " ms", after > 25000);
        assertTrue(events.get(0) instanceof PrinterDeviceDisconnectedEvent);
        assertEquals("Printer disconnected", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Rewrites the printer list and returns the folder where printed output and print-log.txt
     * appear.
     */
    private File printers(String... lines) throws Exception {
        return TestSupport.brotherPrinters(tempFolder.getRoot(), lines);
    }

    /**
     * Creates the service, waits until it lists exactly one printer, and connects to that printer.
     */
    private void connectToTheOnlyPrinter() {
        service = TestSupport.createPrinterService();
        TestSupport.waitUntil("printer found", () -> service.get().getAvailableDevices().size() == 1);
        service.get().connectToDevice(service.get().getAvailableDevices().get(0));
        // the toast comes after the connection's own events, so those are all delivered before the clear
        TestSupport.waitUntil("connected", () -> service.get().isLabelPrinterConnected()
                && "Printer connected".equals(ShadowToast.getTextOfLatestToast()));
        // Cleared so later assertions see only events raised after the connection.
        events.clear();
    }
}
