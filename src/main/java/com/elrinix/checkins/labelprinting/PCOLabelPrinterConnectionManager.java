/*
 * Declares what each transport-specific printer connection must provide; the factory builds one
 * for Bluetooth and one for network printers. It covers listing devices, reporting connection and
 * per-device state through listener callbacks, connecting and disconnecting, finding a stored
 * device again from its identity map, printing one queued item, and reporting status. Integer and
 * string sentinels are declared here so implementations and callers share the same success and
 * failure values.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;

import java.util.List;
import java.util.Map;

public interface PCOLabelPrinterConnectionManager {

    int CONNECTION_SUCCEEDED = 0;

    int CONNECTION_FAILED = -1;

    /**
     * Kept well apart from CONNECTION_FAILED (-1), so a status-refresh failure cannot be taken for
     * a connection failure.
     */
    int REFRESH_DEVICE_STATUS_FAILED = -1000;

    /**
     * String sentinel for status text, separate from the integer codes above.
     */
    String GET_DEVICE_STATUS_FAILED = "Error: get device status";


    /**
     * Reports the state of the transport as a whole, tagged with the connection type string; it is
     * not tied to any one device.
     */
    interface ConnectionStateListener {
        void onConnectionOn(String connectionType);
        void onConnectionOff(String connectionType);
        void onConnectionTurningOn(String connectionType);
        void onConnectionTurningOff(String connectionType);
    }

    interface ConnectionDeviceStateListener {
        void onConnectionDeviceConnected(String connectionType, PrinterConnectionDevice connectionDevice);
        void onConnectionDeviceDisconnected(String connectionType, PrinterConnectionDevice connectionDevice);
        void onConnectionDeviceDisconnectRequested(String connectionType, PrinterConnectionDevice connectionDevice);
    }

    /**
     * Passed into connectToDevice and disconnectFromDevice, so each call can report back on the
     * device it acted on.
     */
    interface PrinterConnectionDeviceCallbacks {
        void onConnected(PrinterConnectionDevice connectionDevice);
        void onDisconnected(PrinterConnectionDevice connectionDevice);
        void onConnectionSucceeded(PrinterConnectionDevice connectionDevice);
        void onConnectionFailed(PrinterConnectionDevice connectionDevice);
    }

    String getConnectionType();

    List<PrinterConnectionDevice> availableDevices(Context context);

    void registerForConnectionStateChanges(Context context, PCOLabelPrinterConnectionManager.ConnectionStateListener stateListener);

    void unregisterForConnectionStateChanges(Context context);

    void registerForDeviceStateChanges(Context context, PCOLabelPrinterConnectionManager.ConnectionDeviceStateListener deviceStateListener);

    void unregisterForDeviceStateChanges(Context context);

    boolean isConnected(PrinterConnectionDevice connectionDevice);

    int connectToDevice(PrinterConnectionDevice connectionDevice, PrinterConnectionDeviceCallbacks callbacks);

    boolean disconnectFromDevice(PrinterConnectionDevice connectionDevice, PrinterConnectionDeviceCallbacks callbacks);

    /**
     * Looks up a device by its identity map together with its manufacturer and model, which lets a
     * saved printer be located again.
     */
    PrinterConnectionDevice searchForDevice(Context context, Map<String, String> idInfo, String manufacturer, String model);

    /**
     * Converts a device's identity between a String and map form, paired with
     * encodeConnectionIdInfo; both are declared to throw any Exception, so callers must handle
     * failure.
     */
    Map<String, String> decodeConnectionIdInfo(String encoded) throws Exception;

    String encodeConnectionIdInfo(Map<String, String> decoded) throws Exception;

    /**
     * Implementations decide what counts as a match between an expected and an actual identity
     * map.
     */
    boolean isConnectionIdInfoMatching(Map<String, String> expectedIdInfo, Map<String, String> actualIdInfo);

    boolean printLabel(Context context, PCOPrintQueueItem printQueueItem, PrinterConnectionDevice connectionDevice);

    int getConnectionRetryLimit();

    int getConnectionAttemptBackoffInterval();

    String getDeviceStatus(PrinterConnectionDevice connectionDevice);

    int refreshDeviceStatus(PrinterConnectionDevice connectionDevice);

    boolean readyToPrint(PrinterConnectionDevice connectionDevice);

}
