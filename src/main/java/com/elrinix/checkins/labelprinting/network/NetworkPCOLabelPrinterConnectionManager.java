/*
 * Manages Wi-Fi label printers. It searches for printers by running every registered printer's
 * network scan in parallel, or looks up one printer from stored IP and MAC data, and it sends
 * connect and disconnect to the printer that matches the device's manufacturer and model. Every
 * search first checks that an active network is connected. A CONNECTIVITY_ACTION receiver,
 * registered once and removed on unregister, turns network changes into on and off calls to the
 * current listener. Device identity is saved as a JSON string with the IP and MAC keys.
 */
package com.elrinix.checkins.labelprinting.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrinix.checkins.labelprinting.BasePCOLabelPrinterConnectionManager;
import com.elrinix.checkins.labelprinting.PCOLabelPrinter;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterConnectionManager;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;

public class NetworkPCOLabelPrinterConnectionManager extends BasePCOLabelPrinterConnectionManager {

    private static final boolean DEBUG_LOGGING = false;

    private static final String TAG = NetworkPCOLabelPrinterConnectionManager.class.getSimpleName();

    public static final String CONNECTION_TYPE = "network";

    /**
     * Non-null only while registered; the check in the register method keeps the receiver from
     * being registered twice.
     */
    private BroadcastReceiver networkStateReceiver;

    /**
     * Read by the receiver on every broadcast; it is null after unregistering, which silences
     * callbacks.
     */
    private PCOLabelPrinterConnectionManager.ConnectionStateListener connectionStateListener;

    /**
     * Returned by getConnectionAttemptBackoffInterval; this class does not use it itself.
     */
    private static final int CONNECTION_ATTEMPT_BACKOFF_INTERVAL = 5000;

    private static final int CONNECTION_RETRY_LIMIT = 5;

    /**
     * Every element must be a NetworkPCOLabelPrinter, because the search methods cast to it. The
     * list must also be non-empty for availableDevices, since Executors.newFixedThreadPool throws
     * IllegalArgumentException for zero threads.
     */
    public NetworkPCOLabelPrinterConnectionManager(List<PCOLabelPrinter> pcoLabelPrinters) {
        this.pcoLabelPrinters = pcoLabelPrinters;
    }

/* PCOLabelPrinterConnectionManager IMPLEMENTATION */

    @Override
    public List<PrinterConnectionDevice> availableDevices(Context context) {
        // filled from several pool threads at once
        final List<PrinterConnectionDevice> printerConnectionDevices = Collections.synchronizedList(new ArrayList<PrinterConnectionDevice>());
        if (isConnectionTransportEnabled(context)) {
            // One thread per printer runs all scans at once, so with three printers the wait is
            // about as long as the slowest scan.
            ExecutorService pool = Executors.newFixedThreadPool(pcoLabelPrinters.size());
            List<Future> futures = new ArrayList<Future>();
            for (final PCOLabelPrinter pcoLabelPrinter : pcoLabelPrinters) {
                Future future = pool.submit(new Runnable() {
                    @Override
                    public void run() {
                        NetworkPCOLabelPrinter networkPCOLabelPrinter = (NetworkPCOLabelPrinter) pcoLabelPrinter;
                        // A ClassCastException or a scan failure here reaches the caller only as
                        // an ExecutionException from future.get, which is swallowed.
                        printerConnectionDevices.addAll(networkPCOLabelPrinter.findPrintersOnNetwork());
                    }
                });
                futures.add(future);
            }
            try {
                // Waits for every search. A failed search adds nothing but leaves the others
                // running; an interruption stops the wait, and whatever was gathered so far is
                // returned.
                for (Future future : futures) {
                    try {
                        future.get();
                    } catch (ExecutionException e) {
                        // silently fail
                    }
                }
            } catch (InterruptedException e) {
                // silently fail
            }
            // After a normal wait every task has finished and this only frees the threads; after
            // an interrupt it also interrupts the scans still running.
            pool.shutdownNow();
        }
        // Empty when no active network is connected; otherwise it holds the devices from every
        // scan that finished.
        return printerConnectionDevices;
    }

    @Override
    protected List<PrinterConnectionDevice> findAvailableDevices(Context context, String manufacturer, String model, Map<String, String> deviceIdInfo) {
        // Holds at most one device. It stays empty when the network is down, no printer matches
        // the manufacturer and model, or the lookup returns null.
        List<PrinterConnectionDevice> printerConnectionDevices = new ArrayList<PrinterConnectionDevice>();
        if (isConnectionTransportEnabled(context)) {
            PCOLabelPrinter pcoLabelPrinter = findPCOLablePrinter(manufacturer, model);
            if (pcoLabelPrinter != null) {
                NetworkPCOLabelPrinter networkPCOLabelPrinter = (NetworkPCOLabelPrinter) pcoLabelPrinter;
                PrinterConnectionDevice printerConnectionDevice = networkPCOLabelPrinter.findPrinterOnNetwork(deviceIdInfo);
                if (printerConnectionDevice != null) {
                    printerConnectionDevices.add(printerConnectionDevice);
                }
            }
        }
        return printerConnectionDevices;
    }

    @Override
    public int connectToDevice(PrinterConnectionDevice printerConnectionDevice, PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks callbacks) {
        // Stays CONNECTION_FAILED when no printer matches or the printer refuses the connection.
        int result = CONNECTION_FAILED;
        PCOLabelPrinter pcoLabelPrinter = findPCOLablePrinter(printerConnectionDevice.manufacturer, printerConnectionDevice.model);
        if (pcoLabelPrinter != null) {
            boolean connected = pcoLabelPrinter.connectToPrinter(printerConnectionDevice);
            if (!connected) {
                // A failed connect is still torn down, so the callbacks receive onDisconnected
                // instead of onConnected.
                disconnectFromDevice(printerConnectionDevice, callbacks);
            } else {
                result = CONNECTION_SUCCEEDED;
                if (callbacks != null) {
                    callbacks.onConnected(printerConnectionDevice);
                }
            }
        }
        return result;
    }

    @Override
    public boolean disconnectFromDevice(PrinterConnectionDevice printerConnectionDevice, PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks callbacks) {
        // Always true. The disconnected callback fires even when no printer matches the device.
        boolean result = true;
        PCOLabelPrinter pcoLabelPrinter = findPCOLablePrinter(printerConnectionDevice.manufacturer, printerConnectionDevice.model);
        if (pcoLabelPrinter != null) {
            pcoLabelPrinter.disconnectFromPrinter(printerConnectionDevice);
        }
        if (callbacks != null) {
            callbacks.onDisconnected(printerConnectionDevice);
        }
        return result;
    }

    @Override
    public void registerForConnectionStateChanges(Context context, PCOLabelPrinterConnectionManager.ConnectionStateListener connectionStateListener) {
        // The listener is replaced on every call, but the receiver is registered only on the first
        // call, with that call's Context.
        this.connectionStateListener = connectionStateListener;
        if (networkStateReceiver == null) {
            networkStateReceiver = new NetworkStateBroadcastReceiver();
            IntentFilter networkStateReceiverIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(networkStateReceiver, networkStateReceiverIntentFilter);
        }
    }

    @Override
    public void unregisterForConnectionStateChanges(Context context) {
        connectionStateListener = null;
        if (networkStateReceiver != null) {
            // Android expects the same Context that registered the receiver.
            context.unregisterReceiver(networkStateReceiver);
            networkStateReceiver = null;
        }
    }

    @Override
    public void registerForDeviceStateChanges(Context context, PCOLabelPrinterConnectionManager.ConnectionDeviceStateListener connectionDeviceStateListener) {
        // NO-OP - no way to know or be notified
    }

    @Override
    public void unregisterForDeviceStateChanges(Context context) {
        // NO-OP - no way to know or be notified
    }

    @Override
    public String getConnectionType() {
        return CONNECTION_TYPE;
    }

    @Override
    public int getConnectionAttemptBackoffInterval() {
        return CONNECTION_ATTEMPT_BACKOFF_INTERVAL;
    }

    @Override
    public int getConnectionRetryLimit() {
        return CONNECTION_RETRY_LIMIT;
    }

    /**
     * Reports true for any device, even one never connected, so checks against this manager never
     * fail.
     */
    @Override
    public boolean isConnected(PrinterConnectionDevice printerConnectionDevice) {
        // network printers are always reported as connected
        return true;
    }

    @Override
    public String encodeConnectionIdInfo(Map<String, String> deviceIdInfo) throws Exception {
        // Only the IP and MAC entries are copied. org.json drops a key whose value is null, and
        // decodeConnectionIdInfo then fails on that key.
        JSONObject connectionIdInfo = new JSONObject();
        connectionIdInfo.put(NetworkPCOLabelPrinter.NETWORK_IP_ADDRESS_KEY, deviceIdInfo.get(NetworkPCOLabelPrinter.NETWORK_IP_ADDRESS_KEY));
        connectionIdInfo.put(NetworkPCOLabelPrinter.NETWORK_MAC_ADDRESS_KEY, deviceIdInfo.get(NetworkPCOLabelPrinter.NETWORK_MAC_ADDRESS_KEY));
        return connectionIdInfo.toString();
    }

    @Override
    public Map<String, String> decodeConnectionIdInfo(String connectionIdInfo) throws Exception {
        // getString throws a JSONException if either key is missing, and the exception propagates
        // to the caller. Decoding therefore only works on strings that encodeConnectionIdInfo
        // wrote with both values present.
        JSONObject jsonConnectionIdInfo = new JSONObject(connectionIdInfo);
        Map<String, String> decodedConnectionIdInfo = new HashMap<String, String>();
        decodedConnectionIdInfo.put(
                NetworkPCOLabelPrinter.NETWORK_IP_ADDRESS_KEY,
                jsonConnectionIdInfo.getString(NetworkPCOLabelPrinter.NETWORK_IP_ADDRESS_KEY)
        );
        decodedConnectionIdInfo.put(
                NetworkPCOLabelPrinter.NETWORK_MAC_ADDRESS_KEY,
                jsonConnectionIdInfo.getString(NetworkPCOLabelPrinter.NETWORK_MAC_ADDRESS_KEY)
        );
        return decodedConnectionIdInfo;
    }

/* UTILS */

    private boolean isConnectionTransportEnabled(Context context) {
        // Any connected active network counts, whatever its transport.
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

/* INNER CLASSES */

    private class NetworkStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Each connectivity broadcast checks the active network again and reports on or off
            // with the "network" type; nothing happens while no listener is set.
            if (isConnectionTransportEnabled(context)) {
                if (connectionStateListener != null) {
                    connectionStateListener.onConnectionOn(CONNECTION_TYPE);
                }
            } else {
                if (connectionStateListener != null) {
                    connectionStateListener.onConnectionOff(CONNECTION_TYPE);
                }
            }
        }
    }

}
