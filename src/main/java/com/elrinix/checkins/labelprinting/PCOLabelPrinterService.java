/*
 * Runs a foreground Android service that keeps at most one label printer connected, finds printers
 * through a list of managers (one per connection type), reconnects to a stored default printer and
 * sends queued print jobs to the connected device. On create it starts a search for the default
 * printer and a general device search, registers itself with every manager for radio and device
 * events, and posts its notification. Connection work runs in AsyncTasks: the background part
 * calls performConnectionProcessing, and the main-thread part reports through
 * onConnectionSucceeded or onConnectionFailed. currentPrinterConnectionDevice is set only in
 * onConnected and cleared only in onDisconnected. State reaches the UI through notifyChange on
 * three content URIs and through bus events posted on the main thread, and after each successful
 * connection a scheduler checks printer status every ten seconds.
 */
package com.elrinix.checkins.labelprinting;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.loader.content.Loader;

import com.elrinix.checkins.R;
import com.elrinix.checkins.application.BusProvider;
import com.elrinix.checkins.content.ContentProviderAuthority;
import com.elrinix.checkins.labelprinting.events.PermissionsNotCorrectForPrintingEvent;
import com.elrinix.checkins.labelprinting.events.PrinterDeviceConnectionFailedEvent;
import com.elrinix.checkins.labelprinting.events.PrinterDeviceConnectionSucceededEvent;
import com.elrinix.checkins.labelprinting.events.PrinterDeviceDisconnectedEvent;
import com.elrinix.checkins.utils.ExecutorProvider;
import com.elrinix.checkins.utils.FileUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The service is both started (action intents in onStartCommand) and bound (the local binder). It
 * implements the manager listener and callback interfaces so managers can report radio, device and
 * connection changes to it. It also implements the provider interfaces so the loaders it creates
 * can read the searching, connecting and available-device state.
 */
public class PCOLabelPrinterService extends Service implements LabelPrinterInterface,
        PCOLabelPrinterConnectionManager.ConnectionStateListener,
        PCOLabelPrinterConnectionManager.ConnectionDeviceStateListener,
        PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks,
        DeviceSearchStatusProvider,
        ConnectingStatusProvider,
        AvailableDevicesProvider {

    /**
     * Tag passed to every Log.e call in this class.
     */
    private String TAG = PCOLabelPrinterService.class.getSimpleName();
    private static final boolean DEBUG_LOGGING = false;

    /**
     * Asset file read by runPdfPrintTest. Its text is passed to the String overload of
     * addToPrintQueue, which Base64-decodes it, so the file must hold Base64 text.
     */
    private static final String TEST_LABEL_DATA_FILENAME = "test_label_data.dat";
    /**
     * Milliseconds, used both as the initial delay and as the gap between printer status checks,
     * so the first check runs about 10 s after connecting.
     */
    private static final int PRINTER_STATUS_REFRESH_INTERVAL = 10000;
    /**
     * The count of non-normal status results in a row that forces an automatic disconnect. For
     * example, the sequence abnormal, abnormal, normal resets the count to 0, while three abnormal
     * results in a row disconnect.
     */
    private static final int CONSECUTIVE_DEVICE_STATUS_CHECK_FAILURE_LIMIT = 3;

    /**
     * No data is read from this URI here; it is only the target of notifyChange when the searching
     * flag flips, and getSearchingStatusUri returns it.
     */
    private static final Uri SEARCHING_FOR_AVAILABLE_DEVICES_STATUS_CONTENT_URI =
            Uri.parse("content://" + ContentProviderAuthority.AUTHORITY + "/com.elrinix.checkins.labelprinter/searching_for_available_devices");

    /**
     * Target of notifyChange whenever the connecting flag flips; getConnectingStatusUri returns
     * it.
     */
    private static final Uri CONNECTING_TO_DEVICE_STATUS_CONTENT_URI =
            Uri.parse("content://" + ContentProviderAuthority.AUTHORITY + "/com.elrinix.checkins.labelprinter/connecting_to_device");

    /**
     * Target of notifyChange when the stored device list is replaced or when the connected device
     * is set or cleared.
     */
    private static final Uri AVAILABLE_DEVICES_CONTENT_URI =
            Uri.parse("content://" + ContentProviderAuthority.AUTHORITY + "/com.elrinix.checkins.labelprinter/available_devices");

    /**
     * Placeholder scheduler that runs nothing. startCheckingPrinterStatus shuts it down and
     * assigns a fresh single-thread scheduler on every successful connection.
     */
    private ScheduledExecutorService printerStatusCheckScheduler = Executors.newScheduledThreadPool(1);

    /**
     * Bound to the main looper in onCreate, before any other step runs. Background threads (the
     * status scheduler, the disk executor, connection tasks) use it to post bus events and toasts
     * on the main thread.
     */
    private Handler uiThreadPostHandler;

    // Binder given to clients
    private final IBinder mBinder = new LocalLabelPrinterServiceBinder();

    /**
     * Written from the connection task's background thread through setConnectingToDevice, which
     * also announces each change.
     */
    private boolean connectingToDevice = false;

    /**
     * Written only on the main thread by SearchForAvailableDevicesTask. searchForAvailableDevices
     * uses it to refuse a second search while one is running.
     */
    private boolean searchingForDevices = false;

    /**
     * Volatile because it is written from callbacks and read from background threads. The
     * busy-wait in performConnectionProcessing and the status check both depend on seeing changes
     * made elsewhere. A null value means no printer is connected.
     */
    private volatile PrinterConnectionDevice currentPrinterConnectionDevice;

    /**
     * Result of the last completed device search. It is cleared and refilled in place, never
     * replaced, and callers only ever receive clones of its entries.
     */
    private List<PrinterConnectionDevice> printerConnectionDevices = new ArrayList<>();


    /**
     * Static, so disconnects are serialized across every instance of the service, not just this
     * one.
     */
    private static final Object currentPrinterDeviceAccessLock = new Object();


    /**
     * One manager per connection type. findPCOPrinterLabelConnectionManager returns the first
     * whose type string equals the requested one.
     */
    private List<PCOLabelPrinterConnectionManager> pcoLabelPrinterConnectionManagers =
            PCOPrintComponentFactory.getInstance().createPCOLabelPrinterConnectionManagers();

    private PCOPrintQueueManager pcoPrintQueueManager = PCOPrintComponentFactory.getInstance().createPCOPrintQueueManager();

    private DefaultPrinterManager defaultPrinterManager = PCOPrintComponentFactory.getInstance().createDefaultPrinterManager();

    /**
     * Kept so connectToDevice can cancel a manual connection that is still running, and so
     * isConnecting can report one.
     */
    private PrinterDeviceConnectionTask connectionTask;

    /**
     * Kept so a search task that still reports RUNNING can be cancelled before a new one starts.
     */
    private SearchForAvailableDevicesTask searchTask;

    /**
     * Kept so searchForDefaultDevice starts at most one auto-connect search at a time.
     */
    private SearchForDeviceForAutoConnectTask searchForDeviceForAutoConnectTask;

    /**
     * Touched from the scheduler thread and reset on the main thread in onConnectionSucceeded, so
     * each connection starts counting failures from zero.
     */
    private int consecutiveDeviceStatusCheckFailures = 0;


    /**
     * Setup order matters: the handler must exist before anything can post events or toasts. The
     * default-printer search is queued before the general scan so auto-connect starts as early as
     * possible. startForeground runs last, inside showNotification.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        uiThreadPostHandler = new Handler(this.getMainLooper());

        // Auto-connect to the stored default printer only happens when one has been saved by an
        // earlier successful connection.
        if (defaultPrinterManager.isDefaultPrinterSet(this)) {
            searchForDefaultDevice();
        }

        searchForAvailableDevices();

        // After this call the managers report radio on/off and device attach/detach to this
        // service. onDestroy undoes it.
        registerReceivers();

        showNotification();

    }


    /**
     * Handles three action strings; a null intent or any other action does nothing.
     * START_NOT_STICKY tells the system not to recreate the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            if (ACTION_CLEAR_DEFAULT_PRINTER.equals(intent.getAction())) {
                clearDefaultPrinter();
            } else if (ACTION_SEARCH_FOR_AVAILABLE_DEVICES.equals(intent.getAction())) {
                searchForAvailableDevices();
            } else if (ACTION_PROCESS_JOBS_IN_QUEUE.equals(intent.getAction())) {
                processJobsInQueue();
            }
        }

        return START_NOT_STICKY;
    }

    /**
     * Same-process clients receive the binder below, whose getService returns this instance
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {

        return mBinder;
    }


    /**
     * Unregisters first so no manager callback arrives during teardown. It then disconnects as a
     * manual disconnect, so no toast is shown, and removes the foreground notification.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceivers();
        disconnectFromDevice(true);

        stopForeground(true);
    }

    /**
     * Stops the service when the user removes the app's task, which leads to onDestroy and the
     * disconnect there.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        stopSelf();
    }

    /**
     * On API 26 and later a notification must name an existing channel, so the channel is created
     * first; creating it again with the same id does not add a duplicate. Notification id 100 ties
     * the notification to startForeground.
     */
    private void showNotification() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    "printer_service_notification_channel_id", getString(R.string.printer_service_notification_title_text), NotificationManager.IMPORTANCE_LOW));
        }

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "printer_service_notification_channel_id");
        mBuilder.setSmallIcon(R.drawable.ic_stat_print)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setContentTitle(getString(R.string.printer_service_notification_title_text))
                .setContentText(getString(R.string.printer_service_notification_content_text)).setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .build();

        startForeground(100, mBuilder.build());
    }


    /**
     * Lets any thread publish on the bus: the event is delivered later on the main thread, never
     * on the caller's thread.
     */
    private void postEvent(final Object event) {
        uiThreadPostHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });

    }

    /**
     * Only external-storage write permission is checked. Both processJobsInQueue and onConnected
     * gate printing on this result.
     */
    private boolean arePermissionsCorrectForPrinting() { // add other permissions as needed to print
        return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED);
    }


    /**
     * Connected means a current device is recorded. That happens in onConnected, not when a
     * connection task reports success.
     */
    @Override
    public boolean isLabelPrinterConnected() {
        return currentPrinterConnectionDevice != null;
    }

    @Override
    public PrinterConnectionDevice getConnectedDevice() {
        return currentPrinterConnectionDevice;
    }

    /**
     * Returns false unless both devices and both id maps are non-null. The comparison uses the
     * manager for the argument's type, and returns false if no manager handles that type. The
     * current device's type is not compared separately.
     */
    @Override
    public boolean isCurrentConnectedDevice(PrinterConnectionDevice printerConnectionDevice) {
        if (currentPrinterConnectionDevice != null
                && printerConnectionDevice != null
                && currentPrinterConnectionDevice.connectionIdInfoMap != null
                && printerConnectionDevice.connectionIdInfoMap != null) {
            PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager =
                    findPCOPrinterLabelConnectionManager(printerConnectionDevice.type);
            if (pcoLabelPrinterConnectionManager != null) {
                return pcoLabelPrinterConnectionManager.isConnectionIdInfoMatching(
                        currentPrinterConnectionDevice.connectionIdInfoMap, printerConnectionDevice.connectionIdInfoMap);
            }
        }
        return false;
    }

    /**
     * Does nothing while a search is flagged. onPreExecute sets the flag on the calling thread
     * during executeOnExecutor, so a second call right after this one returns without starting
     * another task.
     */
    @Override
    public void searchForAvailableDevices() {

        if (!isSearchingForDevices()) {
            // Cancellation only matters if a task still reports RUNNING while the flag is already
            // false. cancel(true) also interrupts its thread.
            if (searchTask != null && searchTask.getStatus() == AsyncTask.Status.RUNNING) {
                searchTask.cancel(true);
                if (!searchTask.isCancelled()) {
                    searchTask.cancel(true);
                }
                searchTask = null;
            }

            searchTask = new SearchForAvailableDevicesTask();
            // Searches run on AsyncTask's shared thread pool rather than the serial executor used
            // by execute(), so a long scan does not wait behind, or hold up, connection tasks.
            searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The device must be non-null, because its type is read once isCurrentConnectedDevice returns
     * false. If the device is already current, or no manager handles its type, nothing happens.
     */
    @Override
    public void connectToDevice(PrinterConnectionDevice printerConnectionDevice) {
        if (!isCurrentConnectedDevice(printerConnectionDevice)) { // do not attempt connection if device is already connected
            PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager =
                    findPCOPrinterLabelConnectionManager(printerConnectionDevice.type); // find manager based on device type
            if (pcoLabelPrinterConnectionManager != null) {
                // A new manual request replaces any manual connection still running. Cancelling
                // stops that task's retry loop at its next check.
                if (connectionTask != null && connectionTask.getStatus() == AsyncTask.Status.RUNNING) {
                    connectionTask.cancel(true);
                    if (!connectionTask.isCancelled()) {
                        connectionTask.cancel(true);
                    }
                    connectionTask = null;
                }
                connectionTask = new PrinterDeviceConnectionTask(pcoLabelPrinterConnectionManager,
                        printerConnectionDevice, this);
                // execute() uses AsyncTask's serial executor, so this task and the auto-connect
                // task run one after another, never at the same time.
                connectionTask.execute();
            }
        }
    }

    /**
     * Only covers the manual connection task. An auto-connect search that is connecting is tracked
     * by isSearchingForDefaultDevice instead.
     */
    private boolean isConnecting() {
        return connectionTask != null && connectionTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    private boolean isSearchingForDefaultDevice() {
        return searchForDeviceForAutoConnectTask != null &&
                searchForDeviceForAutoConnectTask.getStatus() == AsyncTask.Status.RUNNING;
    }

    /**
     * A public disconnect counts as manual, so no toast is shown.
     */
    @Override
    public void disconnectFromDevice() {
        disconnectFromDevice(true);
    }

    /**
     * Asks the device's manager to disconnect but does not clear the current device;
     * onDisconnected does that. The toast is posted through the handler because the status-check
     * thread also calls this method.
     */
    private void disconnectFromDevice(boolean manuallyDisconnected) {
        synchronized(currentPrinterDeviceAccessLock) {
            if (currentPrinterConnectionDevice != null) {
                PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager =
                        findPCOPrinterLabelConnectionManager(currentPrinterConnectionDevice.type);
                if (pcoLabelPrinterConnectionManager != null) {
                    pcoLabelPrinterConnectionManager.disconnectFromDevice(currentPrinterConnectionDevice, this);
                    if (!manuallyDisconnected) {
                        uiThreadPostHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(PCOLabelPrinterService.this, getResources().getString(R.string.printer_disconnected_msg), Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                }
            }
        }
    }

    @Override
    public void addToPrintQueue(PCOPrintQueueItem pcoPrintQueueItem, AddToPrintQueueListener listener) {
        pcoPrintQueueManager.addToPrintQueue(this, pcoPrintQueueItem, listener);
    }


    /**
     * Base64 decoding and queue insertion run on the disk executor. Invalid Base64 throws
     * IllegalArgumentException, which is only logged, so the listener is never called in that
     * case.
     */
    @Override
    public void addToPrintQueue(final String labelData, final AddToPrintQueueListener listener) {

        ExecutorProvider.getInstance().getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    byte[] labelDataBytes = Base64.decode(labelData, Base64.DEFAULT);
                    pcoPrintQueueManager.addToPrintQueue(PCOLabelPrinterService.this, labelDataBytes, listener);
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });

    }

    /**
     * Does nothing without a connected device whose manager reports readyToPrint. Otherwise it
     * takes jobs until the queue reports empty, rechecking permission before each job.
     */
    @Override
    public void processJobsInQueue() {
        if (currentPrinterConnectionDevice != null) {
            PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager =
                    findPCOPrinterLabelConnectionManager(currentPrinterConnectionDevice.type);
            if (pcoLabelPrinterConnectionManager != null &&
                    pcoLabelPrinterConnectionManager.readyToPrint(currentPrinterConnectionDevice)) {
                while (!pcoPrintQueueManager.isQueueEmpty()) {
                    PCOPrintQueueItem nextJob = pcoPrintQueueManager.getNextJobInQueue(this);
                    if (nextJob != null) {
                        if (arePermissionsCorrectForPrinting()) {
                            // A PDF job sent to a printer without PDF support has already been
                            // taken from the queue, so it is dropped, not printed.
                            if (nextJob.isPdf && !currentPrinterConnectionDevice.supportsPdfPrinting(this)) {
                                // PDF jobs are dropped when the printer cannot print PDFs
                            } else {
                                pcoLabelPrinterConnectionManager.printLabel(this, nextJob, currentPrinterConnectionDevice);
                            }

                        } else {
                            // Printing will be attempted when permissions are good
                            // so need to put this job back in queue until
                            // that happens
                            pcoPrintQueueManager.addToPrintQueue(PCOLabelPrinterService.this, nextJob, null);
                            // The loop stops after re-queuing the job; otherwise it would take the
                            // same job back forever.
                            postEvent(new PermissionsNotCorrectForPrintingEvent());
                            break;
                        }
                    }
                }
            }
        }
    }


    /**
     * There are currently 2 kinds of tests, label data and pdf
     * The kind depends on whether the printer supports PDF printing
     */
    @Override
    public void runPrinterTest() {
        // Nothing happens when no printer is connected. Either test ends with processJobsInQueue
        // once its job is queued.
        if (currentPrinterConnectionDevice != null) {
            if (!currentPrinterConnectionDevice.supportsPdfPrinting(this)) {
                runLabelDataPrintTest();
            } else {
                runPdfPrintTest(this);
            }
        }
    }


    /**
     * The test job is built from a fixed field map. Its listener prints as soon as the queue
     * manager confirms the item was added.
     */
    private void runLabelDataPrintTest() {
        PCOPrintQueueItem testPrintQueueItem = new PCOPrintQueueItem(true, generateTestLabelData(), false);
        addToPrintQueue(testPrintQueueItem, new AddToPrintQueueListener() {
            @Override
            public void onAddedToPrintQueue() {
                processJobsInQueue();
            }
        });

    }

    /**
     * A LinkedHashMap keeps the fields in insertion order. Every key uses index 0 and quantity is
     * "1", so the data describes one name label.
     */
    private Map<String, String> generateTestLabelData() {
        Map<String, String> nameLabelData = new LinkedHashMap<>();
        nameLabelData.put("name_labels[0][first_name]", "Kevin");
        nameLabelData.put("name_labels[0][last_name]", "McCallister");
        nameLabelData.put("name_labels[0][location_name]", "Lake Avenue");
        nameLabelData.put("name_labels[0][answers]", "Snacks OK");
        nameLabelData.put("name_labels[0][medical_notes]", "Afraid of being left alone");
        nameLabelData.put("name_labels[0][security_code]", "8Y2M");
        nameLabelData.put("name_labels[0][quantity]", "1");
        nameLabelData.put("name_labels[0][current_date]", "Mon. Dec 12 - 6:00am");
        nameLabelData.put("name_labels[0][label_type]", "NameLabel");
        nameLabelData.put("name_labels[0][checked_in_by]", "Kate McCallister");
        nameLabelData.put("name_labels[0][checked_in_by_phone_number]", "(555)555-0100");

        return nameLabelData;
    }

    /**
     * The asset is read on the disk executor, then passed through the Base64 overload, which
     * queues its decoded bytes on the executor again. A missing asset or bad Base64 is only
     * logged.
     */
    private void runPdfPrintTest(final Context context) {

        ExecutorProvider.getInstance().getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String labelData = FileUtils.loadTestLabelDataFromAssets(context, TEST_LABEL_DATA_FILENAME);
                    addToPrintQueue(labelData, new AddToPrintQueueListener() {
                        @Override
                        public void onAddedToPrintQueue() {
                            processJobsInQueue();
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, e.getMessage());
                }
            }
        });

    }



    /**
     * Reports how many jobs are waiting in the queue.
     */
    @Override
    public int getJobsInPrintQueue() {
        return pcoPrintQueueManager.jobsInQueue();
    }

    /**
     * Reports how many jobs the queue manager counts as processing, kept separate from the waiting
     * count above.
     */
    @Override
    public int getJobsInProcessingQueue() {
        return pcoPrintQueueManager.getProcessingJobsCount();
    }


    /**
     * Only the queue is cleared; the printer connection stays up.
     */
    @Override
    public void cancelPrinting() {
        pcoPrintQueueManager.clearPrintQueue(this);
    }

    /**
     * The default is cleared before disconnecting, so later connection-on events find no default
     * and do not reconnect. The disconnect is marked automatic, so the user sees a toast.
     */
    @Override
    public void clearDefaultPrinter() {
        defaultPrinterManager.clearDefaultPrinter(this);
        if (isLabelPrinterConnected()) {
            disconnectFromDevice(false);
        }
    }

    /**
     * Each loader gets this service as its state provider. Loaders that track printing or job
     * counts also get the queue manager.
     */
    @Override
    public Loader<Boolean> createConnectingStatusLoader() {
        return new ConnectingStatusLoader(this, this);
    }

    @Override
    public Loader<Boolean> createPrintingStatusLoader() {
        return new PrintingStatusLoader(this, pcoPrintQueueManager, this, this);
    }

    @Override
    public Loader<Boolean> createDeviceSearchStatusLoader() {
        return new DeviceSearchStatusLoader(this, this);
    }

    @Override
    public Loader<List<PrinterConnectionDevice>> createAvailableDevicesLoader() {
        return new AvailableDevicesLoader(this, this);
    }

    @Override
    public Loader<Boolean> createPrintJobProcessingStatusLoader() {
        return new PrintJobProcessingStatusLoader(this, pcoPrintQueueManager);
    }

    @Override
    public Loader<Integer> createPrintJobCountLoader() {
        return new PrintJobCountLoader(this, pcoPrintQueueManager);
    }


    /**
     * Drops the current printer only when its type is the one whose radio went off, with a toast.
     * A rescan runs either way, so the list no longer shows devices on that connection.
     */
    @Override
    public void onConnectionOff(String connectionType) {
        // if current connection is for turned off printer type, disconnect
        if (isLabelPrinterConnected()
                && getConnectedDevice().type.equals(connectionType)) {
            disconnectFromDevice(false);
        }

        // regardless of whether current device matches state, search for available devices
        searchForAvailableDevices(); // TODO to save data/battery consider throttling these kinds of requests

    }

    /**
     * Starts an auto-connect search only when nothing is connected, a default is stored, its type
     * is the one turning on, and no manual connection is running. A rescan follows in every case.
     */
    @Override
    public void onConnectionOn(String connectionType) {
        // check to see if that matches default printer
        if (!isLabelPrinterConnected()  // do not attempt if already connected to a device
                && defaultPrinterManager.isDefaultPrinterSet(this) // no need to proceed if no default printer is set
                && defaultPrinterManager.getDefaultPrinterConnectionType(this).equals(connectionType)
                && !isConnecting()) {
            // search for and connect to device
            searchForDefaultDevice();
        }
        // then search for available devices
        searchForAvailableDevices(); // TODO: to save data/battery consider throttling these kinds of requests
    }

    /**
     * Left empty, so disconnect requests reported by a manager are ignored.
     */
    @Override
    public void onConnectionDeviceDisconnectRequested(String deviceType, PrinterConnectionDevice printerConnectionDevice) {
    }

    /**
     * Uses the same guards as onConnectionOn. A device that attaches is not connected directly: if
     * its id info matches the stored default, a fresh default search runs. Errors reading the
     * stored default are logged and ignored.
     */
    @Override
    public void onConnectionDeviceConnected(String connectionType, PrinterConnectionDevice printerConnectionDevice) {
        if (!isLabelPrinterConnected()  // do not attempt if already connected to a device
                && defaultPrinterManager.isDefaultPrinterSet(this) // no need to proceed if no default printer is set
                && defaultPrinterManager.getDefaultPrinterConnectionType(this).equals(connectionType)
                && !isConnecting()) {
            PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager = findPCOPrinterLabelConnectionManager(connectionType);
            if (pcoLabelPrinterConnectionManager != null) {
                try {
                    Map<String, String> defaultPrinterConnectionIdInfo = defaultPrinterManager.getDefaultPrinterConnectionIdInfo(this, pcoLabelPrinterConnectionManager);
                    Map<String, String> printerConnectionDeviceIdInfo = printerConnectionDevice.connectionIdInfoMap;
                    if (pcoLabelPrinterConnectionManager.isConnectionIdInfoMatching(defaultPrinterConnectionIdInfo, printerConnectionDeviceIdInfo)) {
                        searchForDefaultDevice();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error getting default printer info: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Disconnect events for devices other than the current one are ignored. A match is treated as
     * automatic, so a toast appears.
     */
    @Override
    public void onConnectionDeviceDisconnected(String connectionType, PrinterConnectionDevice printerConnectionDevice) {
        if (isCurrentConnectedDevice(printerConnectionDevice)) {
            disconnectFromDevice(false);
        }
    }

    /**
     * Every device that connects is stored as the new default before it becomes current. If that
     * save throws, or the type has no manager, the exception is caught and logged, the device
     * stays unrecorded and no printing starts.
     */
    @Override
    public void onConnected(final PrinterConnectionDevice printerConnectionDevice) {
        PCOLabelPrinterConnectionManager appConnectionManager = findPCOPrinterLabelConnectionManager(printerConnectionDevice.type);
        try {
            defaultPrinterManager.setDefaultPrinter(this, appConnectionManager.getConnectionType(),
                    printerConnectionDevice.name, printerConnectionDevice.manufacturer,
                    printerConnectionDevice.model, printerConnectionDevice.connectionIdInfoMap, appConnectionManager);
            currentPrinterConnectionDevice = printerConnectionDevice;
            // Lets observers reload the list so this device now shows as connected.
            notifyAvailableDevicesUpdated(); // update current device in list to connected status
            // attempt auto print
            if (arePermissionsCorrectForPrinting()) {
                // process jobs in queue
                processJobsInQueue();
            } else {
                postEvent(new PermissionsNotCorrectForPrintingEvent());
            }
        } catch (Exception e) {
            Log.e(TAG, "Error setting default printer: " + e.getMessage());
        }
    }

    /**
     * Runs on the main thread from performPostConnectionProcessing, so the toast can be shown
     * directly. Restarting the status check here gives each connection its own failure count and
     * scheduler.
     */
    @Override
    public void onConnectionSucceeded(PrinterConnectionDevice printerConnectionDevice) {
        consecutiveDeviceStatusCheckFailures = 0; // reset consecutive device status check failure count
        startCheckingPrinterStatus();
        postEvent(new PrinterDeviceConnectionSucceededEvent(printerConnectionDevice));
        Toast.makeText(this, getResources().getString(R.string.printer_connected_msg), Toast.LENGTH_SHORT).show();
    }

    /**
     * Retries have already run out in performConnectionProcessing by this point, so this only
     * reports the failure.
     */
    @Override
    public void onConnectionFailed(PrinterConnectionDevice printerConnectionDevice) {
        postEvent(new PrinterDeviceConnectionFailedEvent(printerConnectionDevice));
        Toast.makeText(this, R.string.printer_connected_failed_msg, Toast.LENGTH_SHORT).show();
    }


    /**
     * Clearing the device ends the busy-wait in performConnectionProcessing. It also makes the
     * next status check shut down its own scheduler.
     */
    @Override
    public void onDisconnected(PrinterConnectionDevice printerConnectionDevice) {
        currentPrinterConnectionDevice = null;
        notifyAvailableDevicesUpdated(); // update current device in list to disconnected status
        postEvent(new PrinterDeviceDisconnectedEvent(printerConnectionDevice));
    }

    @Override
    public void onConnectionTurningOn(String connectionType) {
        // TODO see if there are ways to let the user know that it turning on (if applicable)
    }

    @Override
    public void onConnectionTurningOff(String connectionType) {
        // TODO see if there are ways to let the user know that it turning off (if applicable)
    }

    @Override
    public boolean isSearchingForDevices() {
        return searchingForDevices;
    }

    /**
     * Observers are only notified on a real change, so repeating the same value causes no reload.
     */
    private void setSearchingForDevices(boolean searchingForDevices) {
        if (searchingForDevices != this.searchingForDevices) {
            this.searchingForDevices = searchingForDevices;
            getContentResolver().notifyChange(getSearchingStatusUri(), null);
        }
    }

    @Override
    public Uri getSearchingStatusUri() {
        return SEARCHING_FOR_AVAILABLE_DEVICES_STATUS_CONTENT_URI ;
    }

    @Override
    public boolean isConnectingToDevice() {
        return connectingToDevice;
    }


    /**
     * Called from the connection task's background thread, both before and after the retry loop.
     */
    private void setConnectingToDevice(boolean connectingToDevice) {
        if (connectingToDevice != this.connectingToDevice) {
            this.connectingToDevice = connectingToDevice;
            getContentResolver().notifyChange(getConnectingStatusUri(), null);
        }
    }

    @Override
    public Uri getConnectingStatusUri() {
        return CONNECTING_TO_DEVICE_STATUS_CONTENT_URI;
    }

    /**
     * Returns a new list that is never null. The connected flag is set on each element's clone()
     * result, not on the stored entries. For example, for three stored devices where the second
     * matches the current device, the flags come out false, true, false.
     */
    @Override
    public List<PrinterConnectionDevice> getAvailableDevices() {

        List<PrinterConnectionDevice> copyOfAvailableDevices = new ArrayList<>();

        if (printerConnectionDevices != null && printerConnectionDevices.size() > 0) {
            for(PrinterConnectionDevice printerConnectionDevice : printerConnectionDevices) {
                PrinterConnectionDevice copiedDevice = printerConnectionDevice.clone();
                if (isCurrentConnectedDevice(printerConnectionDevice)) { // this would need to change if ever it becomes possible for multiple devices with same IP addr to be connected
                    copiedDevice.connected = true;
                } else {
                    copiedDevice.connected = false;
                }
                copyOfAvailableDevices.add(copiedDevice);
            }
        } else if (isLabelPrinterConnected()) { // default to the connected device if nothing has yet been returned from service
            PrinterConnectionDevice connectedDevice = getConnectedDevice();
            if (connectedDevice != null) { // but only add if not null
                PrinterConnectionDevice copiedDevice = connectedDevice.clone();
                copiedDevice.connected = true;
                copyOfAvailableDevices.add(copiedDevice);
            }
        }

        // Do not need to clone since already have copies of the list items in this method
        return copyOfAvailableDevices;
    }

    @Override
    public Uri getAvailableDevicesUri() {
        return AVAILABLE_DEVICES_CONTENT_URI;
    }

    /**
     * Sent when the device list is replaced and when the current device is set or cleared.
     */
    private void notifyAvailableDevicesUpdated() {
        getContentResolver().notifyChange(getAvailableDevicesUri(), null);
    }


    /**
     * Linear scan in list order; the first manager whose type equals connectionType wins. Returns
     * null when none matches.
     */
    private PCOLabelPrinterConnectionManager findPCOPrinterLabelConnectionManager(String connectionType) {
        for(PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager : pcoLabelPrinterConnectionManagers) {
            if (pcoLabelPrinterConnectionManager.getConnectionType().equals(connectionType)) {
                return pcoLabelPrinterConnectionManager;
            }
        }
        return null;
    }

    /**
     * Reads the stored id info, manufacturer and model, then starts the auto-connect task unless
     * one is already running. Errors reading stored values are logged and nothing starts.
     */
    private void searchForDefaultDevice() {
        if (defaultPrinterManager.isDefaultPrinterSet(this)) {
            PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager =
                    findPCOPrinterLabelConnectionManager(defaultPrinterManager.getDefaultPrinterConnectionType(this));
            if (pcoLabelPrinterConnectionManager != null) {
                try {
                    Map<String, String> defaultConnectionIdInfo =
                            defaultPrinterManager.getDefaultPrinterConnectionIdInfo(this, pcoLabelPrinterConnectionManager);
                    String printerManufacturer = defaultPrinterManager.getDefaultPrinterManufacturerName(this);
                    String printerModel = defaultPrinterManager.getDefaultPrinterModelName(this);
                    if (!isSearchingForDefaultDevice()) {
                        searchForDeviceForAutoConnectTask = new SearchForDeviceForAutoConnectTask(defaultConnectionIdInfo,
                                printerManufacturer, printerModel, pcoLabelPrinterConnectionManager, this);
                        searchForDeviceForAutoConnectTask.execute();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error searching for device: " + e.getMessage());
                }
            }
        }
    }


    /**
     * Searches for one stored device and connects to it on the same background thread if it is
     * found and not already current. The outcome goes through the same post-connection path as a
     * manual connection.
     */
    private class SearchForDeviceForAutoConnectTask extends AsyncTask<Void,Void,PrinterConnectionDevice> {

        private Map<String, String> connectionIdInfoMap;
        private String manufacturer;
        private String model;
        private PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager;
        private PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks printerConnectionDeviceCallbacks;
        /**
         * Stays null when the device was not found or was already current; onPostExecute then
         * reports nothing.
         */
        private Integer printerConnectionResult;

        public SearchForDeviceForAutoConnectTask(Map<String, String> connectionIdInfoMap,
                                                 String manufacturer, String model,
                                                 PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager,
                                                 PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks printerConnectionDeviceCallbacks) {
            this.connectionIdInfoMap = connectionIdInfoMap;
            this.manufacturer = manufacturer;
            this.model = model;
            this.pcoLabelPrinterConnectionManager = pcoLabelPrinterConnectionManager;
            this.printerConnectionDeviceCallbacks = printerConnectionDeviceCallbacks;
        }


        /**
         * Returns the found device even when no connection was attempted, so the result field, not
         * this value, decides whether anything is reported.
         */
        @Override
        protected PrinterConnectionDevice doInBackground(Void... voids) {
            PrinterConnectionDevice printerConnectionDevice = pcoLabelPrinterConnectionManager.searchForDevice(PCOLabelPrinterService.this,
                    connectionIdInfoMap, manufacturer, model);
            if (printerConnectionDevice != null && !isCurrentConnectedDevice(printerConnectionDevice)) {
                printerConnectionResult =
                        PCOLabelPrinterService.this
                                .performConnectionProcessing(pcoLabelPrinterConnectionManager,
                                        printerConnectionDevice, printerConnectionDeviceCallbacks, this);
            }
            return printerConnectionDevice;
        }

        /**
         * Runs on the main thread. AsyncTask makes the field written in doInBackground visible
         * here.
         */
        @Override
        protected void onPostExecute(PrinterConnectionDevice printerConnectionDevice) {
            super.onPostExecute(printerConnectionDevice);

            if (printerConnectionDevice != null && printerConnectionResult != null) {
                PCOLabelPrinterService.this
                    .performPostConnectionProcessing(printerConnectionResult,
                            printerConnectionDevice, printerConnectionDeviceCallbacks);
            }
        }
    }

    /**
     * Each manager gets this service as both its connection-state and its device-state listener.
     * unregisterReceivers removes both.
     */
    private void registerReceivers() {
        for(PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager : pcoLabelPrinterConnectionManagers) {
            pcoLabelPrinterConnectionManager.registerForConnectionStateChanges(this, this);
            pcoLabelPrinterConnectionManager.registerForDeviceStateChanges(this, this);
        }
    }

    /**
     * Counterpart of registerReceivers, called from onDestroy.
     */
    private void unregisterReceivers() {
        for(PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager : pcoLabelPrinterConnectionManagers) {
            pcoLabelPrinterConnectionManager.unregisterForConnectionStateChanges(this);
            pcoLabelPrinterConnectionManager.unregisterForDeviceStateChanges(this);
        }
    }

    /**
     * Collects devices from every manager off the main thread. The searching flag is true from
     * onPreExecute until onPostExecute or onCancelled.
     */
    private class SearchForAvailableDevicesTask extends AsyncTask<Void, Void, List<PrinterConnectionDevice>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            setSearchingForDevices(true);
        }

        @Override
        protected List<PrinterConnectionDevice> doInBackground(Void... voids) {

            // Results are concatenated in manager order; the same device reported by two managers
            // appears twice.
            List<PrinterConnectionDevice> availableDevices = new ArrayList<>();
            for(PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager : pcoLabelPrinterConnectionManagers) {
                List<PrinterConnectionDevice> devices = pcoLabelPrinterConnectionManager.availableDevices(PCOLabelPrinterService.this);
                if (devices != null) {
                    availableDevices.addAll(devices);
                }
                // Cancellation is only checked after each manager returns, so a scan already in
                // progress finishes first.
                if (isCancelled()) {
                    break;
                }
            }
            // always add the default device
            addDefaultPrinterConnectionDevice(availableDevices);
            return availableDevices;
        }

        /**
         * Runs only if the task was not cancelled. The stored list is cleared and refilled in
         * place, then observers are told to reload.
         */
        @Override
        protected void onPostExecute(List<PrinterConnectionDevice> printerConnectionDevices) {
            super.onPostExecute(PCOLabelPrinterService.this.printerConnectionDevices);
            setSearchingForDevices(false);
            PCOLabelPrinterService.this.printerConnectionDevices.clear();
            if (printerConnectionDevices != null) {
                PCOLabelPrinterService.this.printerConnectionDevices.addAll(printerConnectionDevices);
            }

            notifyAvailableDevicesUpdated();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setSearchingForDevices(false);
        }
    }

    /**
     * Shutting down the previous scheduler stops its future runs without interrupting a check
     * already running, so only the new loop keeps going. With fixed delay, each 10 s gap starts
     * after the previous check ends. Three abnormal results from a connection at t=0 therefore
     * disconnect at about t=30 s or later.
     */
    private void startCheckingPrinterStatus() {
        printerStatusCheckScheduler.shutdown();
        Runnable statusCheck = new Runnable() {
            @Override
            public void run() {
                // Runs on the scheduler thread, not the main thread, so the disconnect it may
                // trigger posts its toast through uiThreadPostHandler. A device cleared by a
                // disconnect finds no manager, so the scheduler is shut down below.
                PrinterConnectionDevice checkedDevice = currentPrinterConnectionDevice;
                // Works on one read of the volatile field, so a disconnect during the check cannot
                // swap the device mid-check.
                PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager = checkedDevice == null ? null
                        : findPCOPrinterLabelConnectionManager(checkedDevice.type);
                if (pcoLabelPrinterConnectionManager != null
                        && pcoLabelPrinterConnectionManager.isConnected(checkedDevice)) {
                    // check to see how many consecutive times that we've failed
                    // if under limit increase by one
                    // if over limit disconnect
                    int statusResultCode = pcoLabelPrinterConnectionManager
                            .refreshDeviceStatus(checkedDevice);
                    // Any result other than DEVICE_STATUS_NORMAL counts as a failure.
                    if (statusResultCode != PCOLabelPrinter.DEVICE_STATUS_NORMAL) {
                        consecutiveDeviceStatusCheckFailures++;
                        // The counter is not reset here. After the disconnect, the next run finds
                        // no device and shuts the scheduler down; the counter is reset when the
                        // next connection succeeds.
                        if (consecutiveDeviceStatusCheckFailures >= CONSECUTIVE_DEVICE_STATUS_CHECK_FAILURE_LIMIT) {
                            // disconnect because refreshDeviceStatus considers that
                            // printer to be not likely to be able to communicate
                            disconnectFromDevice(false); // auto disconnect should show message
                        }
                    } else {
                        consecutiveDeviceStatusCheckFailures = 0; // reset the failure count when successful
                    }
                } else {
                    // Reached when no device is recorded, no manager handles it, or the manager
                    // reports it not connected. Future runs stop until the next successful
                    // connection starts a new scheduler.
                    printerStatusCheckScheduler.shutdown();
                }
            }
        };

        // The new scheduler must be assigned before scheduling, because the check shuts down
        // whatever scheduler the field holds when it runs.
        printerStatusCheckScheduler = Executors.newScheduledThreadPool(1);

        printerStatusCheckScheduler.scheduleWithFixedDelay(statusCheck,
                PRINTER_STATUS_REFRESH_INTERVAL, PRINTER_STATUS_REFRESH_INTERVAL,
                TimeUnit.MILLISECONDS);

    }

    /**
     * Manual connection: connects with retries off the main thread, then reports success or
     * failure on the main thread.
     */
    private class PrinterDeviceConnectionTask extends AsyncTask<Void, Void, Integer> {

        private PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager;
        private PrinterConnectionDevice printerConnectionDevice;
        private PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks printerConnectionDeviceCallbacks;

        public PrinterDeviceConnectionTask(PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager,
                                           PrinterConnectionDevice printerConnectionDevice,
                                           PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks printerConnectionDeviceCallbacks) {
            this.pcoLabelPrinterConnectionManager = pcoLabelPrinterConnectionManager;
            this.printerConnectionDevice = printerConnectionDevice;
            this.printerConnectionDeviceCallbacks = printerConnectionDeviceCallbacks;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Passes itself so the retry loop can stop when connectToDevice cancels this task.
         */
        @Override
        protected Integer doInBackground(Void... voids) {
            return performConnectionProcessing(pcoLabelPrinterConnectionManager, printerConnectionDevice,
                    printerConnectionDeviceCallbacks, this);
        }

        @Override
        protected void onPostExecute(Integer connectionResult) {
            super.onPostExecute(connectionResult);
            performPostConnectionProcessing(connectionResult, printerConnectionDevice, printerConnectionDeviceCallbacks);
        }
    }

    /**
     * Runs on a background thread. If a printer is already connected, it disconnects and spins
     * until onDisconnected clears the current device. It then tries up to the manager's retry
     * limit, sleeping backoff × attempt after each failed attempt, including the last one.
     */
    private Integer performConnectionProcessing(PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager,
                                                PrinterConnectionDevice printerConnectionDevice,
                                                PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks printerConnectionDeviceCallbacks,
                                                AsyncTask connectionAsyncTask) {
        // If the retry limit is 0 or less, the loop never runs and this initial success value is
        // returned without any attempt.
        Integer printerDeviceConnectionResult = PCOLabelPrinterConnectionManager.CONNECTION_SUCCEEDED;
        setConnectingToDevice(true);
        if (isLabelPrinterConnected()) {
            disconnectFromDevice();
            while(isLabelPrinterConnected()) {
                // wait for broadcast confirming disconnection if currently connected
                // prevents situations where for example where you click and selected a new printer
                // while already connected to one and expect to disconnect from current and connect
                // to new device; in this case new device won't appear as available until disconnection
                // has propagated.
            }
        }

        // With limit 3 and a 1000 ms backoff, three failures sleep 1000, 2000 and 3000 ms and
        // return CONNECTION_FAILED after about 6 s. Cancelling with cancel(true) interrupts the
        // sleep, and the isCancelled check ends the loop.
        for(int i=1; i<=pcoLabelPrinterConnectionManager.getConnectionRetryLimit()
                && !connectionAsyncTask.isCancelled(); i++) {
            printerDeviceConnectionResult =
                    pcoLabelPrinterConnectionManager.connectToDevice(printerConnectionDevice,
                            printerConnectionDeviceCallbacks);
            // Only CONNECTION_FAILED triggers another attempt; any other result ends the loop and
            // is returned as is.
            if (printerDeviceConnectionResult == PCOLabelPrinterConnectionManager.CONNECTION_FAILED) { // connection failed, back off and retry
                try {
                    Thread.sleep(pcoLabelPrinterConnectionManager.getConnectionAttemptBackoffInterval() * i);
                } catch (InterruptedException ie) {
                    // Not much to do here
                }
            } else {
                break;
            }
        }

        // Cleared on every path out of the loop, including cancellation.
        setConnectingToDevice(false);
        return printerDeviceConnectionResult;
    }

    /**
     * Runs on the main thread. CONNECTION_SUCCEEDED goes to onConnectionSucceeded, and every other
     * value, such as CONNECTION_FAILED, goes to onConnectionFailed. A null callbacks object means
     * nothing is reported.
     */
    private void performPostConnectionProcessing(Integer printerDeviceConnectionResult, PrinterConnectionDevice printerConnectionDevice,
                                                 PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks printerConnectionDeviceCallbacks) {
        if (printerDeviceConnectionResult == PCOLabelPrinterConnectionManager.CONNECTION_SUCCEEDED) { // connection successful
            if (printerConnectionDeviceCallbacks != null) {
                printerConnectionDeviceCallbacks.onConnectionSucceeded(printerConnectionDevice);
            }
        } else {
            if (printerConnectionDeviceCallbacks != null) {
                printerConnectionDeviceCallbacks.onConnectionFailed(printerConnectionDevice);
            }
        }
    }

    /**
     * Runs on the search task's background thread and adds the stored default to the list it is
     * given. It adds nothing when no default is stored, its type has no manager, the manager
     * cannot find it, or a listed entry's id info already matches it.
     */
    private void addDefaultPrinterConnectionDevice(List<PrinterConnectionDevice> printerConnectionDevices) {
        if (defaultPrinterManager.isDefaultPrinterSet(this)) {
            PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager =
                    findPCOPrinterLabelConnectionManager(defaultPrinterManager.getDefaultPrinterConnectionType(this));
            if (pcoLabelPrinterConnectionManager != null) {
                try {
                    Map<String, String> defaultConnectionIdInfo =
                            defaultPrinterManager.getDefaultPrinterConnectionIdInfo(this, pcoLabelPrinterConnectionManager);
                    String printerManufacturer = defaultPrinterManager.getDefaultPrinterManufacturerName(this);
                    String printerModel = defaultPrinterManager.getDefaultPrinterModelName(this);
                    PrinterConnectionDevice pcoConnectionDevice =
                            pcoLabelPrinterConnectionManager.searchForDevice(this, defaultConnectionIdInfo,
                                    printerManufacturer, printerModel);
                    if (pcoConnectionDevice != null) {
                        // only add to list if not already available
                        boolean alreadyInList = false;
                        for(PrinterConnectionDevice printerConnectionDevice : printerConnectionDevices) {
                            if (pcoLabelPrinterConnectionManager.isConnectionIdInfoMatching(
                                    printerConnectionDevice.connectionIdInfoMap,
                                    defaultConnectionIdInfo)) {
                                alreadyInList = true;
                                break;
                            }
                        }
                        if (!alreadyInList) {
                            // If default printer is not visible, for some reason, list it anyway
                            // so that user knows that you can go to this printer
                            printerConnectionDevices.add(pcoConnectionDevice);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error searching for default device: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Same-process binder: getService hands clients this service instance, so their calls run
     * directly on it without IPC.
     */
    private class LocalLabelPrinterServiceBinder extends Binder implements ILocalLabelPrinterServiceBinder {
        @Override
        public LabelPrinterInterface getService() {
            // Return this class so clients can call public methods
            return PCOLabelPrinterService.this;
        }
    }


}
