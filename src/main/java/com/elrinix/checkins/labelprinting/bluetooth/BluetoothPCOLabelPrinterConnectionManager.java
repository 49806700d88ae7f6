/*
 * Finds, connects and watches Bluetooth label printers for the printing layer. availableDevices
 * walks the adapter's paired devices and asks each configured printer, in list order, whether it
 * can drive that device; matches become PrinterConnectionDevice entries whose connection info map
 * carries the hardware address. Connect, disconnect and status calls go back to the printer object
 * looked up from the device's manufacturer and model. Two broadcast receivers, each registered at
 * most once until unregistered, push adapter power changes and per-device link events to listeners
 * kept in fields that the unregister methods clear. The hardware address is persisted through
 * encodeConnectionIdInfo and read back through decodeConnectionIdInfo as a one-key JSON object.
 */
package com.elrinix.checkins.labelprinting.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.util.Log;

import com.elrinix.checkins.labelprinting.BasePCOLabelPrinterConnectionManager;
import com.elrinix.checkins.labelprinting.PCOLabelPrinter;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterConnectionManager;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothPCOLabelPrinterConnectionManager extends BasePCOLabelPrinterConnectionManager {

    private static final String TAG = "BluetoothPCOLabelPrinterConnectionManager";

    /**
     * While false, none of the Log.d calls guarded by this flag run, so device names are not
     * written to the log.
     */
    private static final boolean DEBUG_LOGGING = false;

    /**
     * Reported as this manager's connection type, stamped on every device it builds and passed to
     * every listener callback.
     */
    private static final String CONNECTION_TYPE = "bluetooth";

    /**
     * Both values leave this class only through getConnectionAttemptBackoffInterval and
     * getConnectionRetryLimit.
     */
    private static final int CONNECTION_ATTEMPT_BACKOFF_INTERVAL = 5000;
    private static final int CONNECTION_RETRY_LIMIT = 5;

    /**
     * Null when the device has no Bluetooth adapter; isConnectionTransportEnabled checks for that
     * before the adapter is used.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Each receiver is non-null only while registered, which lets the register methods skip a
     * second registration and the unregister methods skip unregistering twice.
     */
    private BroadcastReceiver bluetoothStateReceiver;
    private BroadcastReceiver bluetoothDeviceStateReceiver;

    /**
     * Read by the receivers on each broadcast and set to null by the matching unregister method.
     */
    private PCOLabelPrinterConnectionManager.ConnectionStateListener connectionStateListener;
    private PCOLabelPrinterConnectionManager.ConnectionDeviceStateListener connectionDeviceStateListener;

    /**
     * Every element of pcoLabelPrinters must implement BluetoothPCOLabelPrinter, because
     * createPrinterConnectionDevice casts each one; list order decides which printer claims a
     * device that several could drive.
     */
    public BluetoothPCOLabelPrinterConnectionManager(List<PCOLabelPrinter> pcoLabelPrinters) {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.pcoLabelPrinters = pcoLabelPrinters;
    }

    /**
     * Returns an empty list when the adapter is missing or switched off; otherwise only already
     * paired devices are considered, with no discovery scan, and devices no printer accepts are
     * dropped, so three paired devices of which one is accepted give a one-element list.
     */
    @Override
    public List<PrinterConnectionDevice> availableDevices(Context context) {

        List<PrinterConnectionDevice> availableDevices = new ArrayList<>();

        if (!isConnectionTransportEnabled()) {
            return availableDevices;
        }

        if (bluetoothAdapter == null) {
            return availableDevices;
        }

        Set<BluetoothDevice> pairedDevices =
                bluetoothAdapter.getBondedDevices();
        for (BluetoothDevice bluetoothDevice : pairedDevices) {
            PrinterConnectionDevice printerConnectionDevice = createPrinterConnectionDevice(bluetoothDevice);
            if (printerConnectionDevice !=null) {
                availableDevices.add(printerConnectionDevice);
            }
        }
        return availableDevices;
    }

    /**
     * Ignores the manufacturer, model and connection info arguments, so the result is the same as
     * availableDevices for any values passed.
     */
    @Override
    protected List<PrinterConnectionDevice> findAvailableDevices(Context context, String manufacturer,
                                                                 String model, Map<String, String> connectionIdInfoMap) {
        return availableDevices(context);
    }

    // Returns a device for the first printer that can connect to the given Bluetooth device, or null
    private PrinterConnectionDevice createPrinterConnectionDevice(BluetoothDevice bluetoothDevice) {
        BluetoothPCOLabelPrinter nextPrinter;
        PrinterConnectionDevice printerConnectionDevice;
        // The first printer in list order whose canConnectToDevice accepts the device wins; later
        // printers are not asked.
        for (PCOLabelPrinter nextLabelPrinterGenericRef : pcoLabelPrinters) {
            nextPrinter = (BluetoothPCOLabelPrinter) nextLabelPrinterGenericRef;
            if (nextPrinter.canConnectToDevice(bluetoothDevice)) {
                if (DEBUG_LOGGING) Log.d(TAG, "looking for matching printer and found one for device name " + bluetoothDevice.getName());
                // The map holds only the hardware address, the same single key that
                // encodeConnectionIdInfo writes and decodeConnectionIdInfo reads back.
                Map<String, String> bluetoothConnectionInfo = new HashMap<String, String>();
                bluetoothConnectionInfo.put(BluetoothPCOLabelPrinter.BLUETOOTH_HARDWARE_ADDRESS_KEY, bluetoothDevice.getAddress());
                printerConnectionDevice = new PrinterConnectionDevice(getConnectionType(),
                        nextPrinter.displayName(), nextPrinter.manufacturerName(),
                        nextPrinter.modelName(), bluetoothConnectionInfo, bluetoothDevice);
                return printerConnectionDevice;
            }
        }
        if (DEBUG_LOGGING) Log.d(TAG, "looked for a matching printer but none found for device name " + bluetoothDevice.getName());
        return null;
    }

    /**
     * The printer is looked up again from the device's manufacturer and model, so a device whose
     * pair matches no configured printer returns CONNECTION_FAILED without calling any callback.
     */
    @Override
    public int connectToDevice(PrinterConnectionDevice printerConnectionDevice,
                               PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks connectionDeviceCallbacks) {
        PCOLabelPrinter pcoLabelPrinter = findPCOLablePrinter(printerConnectionDevice.manufacturer,
                printerConnectionDevice.model);
        if (pcoLabelPrinter != null) {
            if (DEBUG_LOGGING) Log.d(TAG, "found matching printer for device trying to connect to printer");
            // On a failed connect, disconnectFromDevice runs and fires onDisconnected, so
            // callbacks see a disconnect instead of onConnected before CONNECTION_FAILED is
            // returned.
            if (!pcoLabelPrinter.connectToPrinter(printerConnectionDevice)) {
                disconnectFromDevice(printerConnectionDevice, connectionDeviceCallbacks);
                return CONNECTION_FAILED;
            } else {
                // Callbacks are optional; with null the outcome is reported only through the
                // return value.
                if (connectionDeviceCallbacks != null) {
                    connectionDeviceCallbacks.onConnected(printerConnectionDevice);
                }
                return CONNECTION_SUCCEEDED;
            }
        } else {
            if (DEBUG_LOGGING) Log.d(TAG, "tried to connectToDevice but could not find matching label printer for device ");
            return CONNECTION_FAILED;
        }
    }

    /**
     * Always returns true and fires onDisconnected whenever callbacks are given, even when no
     * matching printer was found and nothing was disconnected.
     */
    @Override
    public boolean disconnectFromDevice(PrinterConnectionDevice printerConnectionDevice,
                                        PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks connectionDeviceCallbacks) {
        PCOLabelPrinter pcoLabelPrinter = findPCOLablePrinter(printerConnectionDevice.manufacturer,
                printerConnectionDevice.model);
        if (pcoLabelPrinter != null) {
            if (DEBUG_LOGGING) Log.d(TAG, "trying to disconnect but found a printer to disconnect from");
            pcoLabelPrinter.disconnectFromPrinter(printerConnectionDevice);
        }
        if (connectionDeviceCallbacks != null) {
            connectionDeviceCallbacks.onDisconnected(printerConnectionDevice);
        }
        return true;
    }

    /**
     * Reports the printer's isAvailable for this device, and false when no configured printer
     * matches the device's manufacturer and model.
     */
    @Override
    public boolean isConnected(PrinterConnectionDevice printerConnectionDevice) {
        PCOLabelPrinter pcoLabelPrinter = findPCOLablePrinter(printerConnectionDevice.manufacturer,
                printerConnectionDevice.model);
        if (pcoLabelPrinter != null) {
            if (DEBUG_LOGGING) Log.d(TAG, "can check if connected because we have a printer instance");
            return pcoLabelPrinter.isAvailable(printerConnectionDevice);
        }
        return false;
    }

    @Override
    public void registerForConnectionStateChanges(Context context,
                                                  PCOLabelPrinterConnectionManager.ConnectionStateListener connectionStateListener) {

        // Without the Bluetooth system feature the call returns before storing the listener, so
        // any earlier listener stays in place and no receiver is registered.
        if (!deviceHasBluetooth(context)) {
            if (DEBUG_LOGGING) Log.d(TAG, "*doesn't* have bluetooth so won't register for connection state changes");
            return;
        }

        if (DEBUG_LOGGING) Log.d(TAG, "has blueooth so DO register for conneciton state changes");

        // A repeated call only swaps the listener; the receiver from the first call keeps serving
        // it.
        this.connectionStateListener = connectionStateListener;
        if (bluetoothStateReceiver == null) {
            bluetoothStateReceiver = new BluetoothStateBroadcastReceiver();
            context.registerReceiver(bluetoothStateReceiver,
                    new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
    }

    private boolean deviceHasBluetooth(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
    }

    /**
     * Clears the listener even when no receiver was registered; unregisterReceiver needs the
     * context used at registration, as Android throws IllegalArgumentException for a receiver that
     * context does not know.
     */
    @Override
    public void unregisterForConnectionStateChanges(Context context) {
        this.connectionStateListener = null;
        if (bluetoothStateReceiver != null) {
            context.unregisterReceiver(bluetoothStateReceiver);
            bluetoothStateReceiver = null;
        }
    }

    /**
     * Unlike registerForConnectionStateChanges, this registers without checking for the Bluetooth
     * feature.
     */
    @Override
    public void registerForDeviceStateChanges(Context context,
                                              PCOLabelPrinterConnectionManager.ConnectionDeviceStateListener connectionDeviceStateListener) {
        this.connectionDeviceStateListener = connectionDeviceStateListener;

        // One receiver instance is registered under three single-action filters, and the single
        // unregisterReceiver call in unregisterForDeviceStateChanges removes all three.
        if (bluetoothDeviceStateReceiver == null) {
            bluetoothDeviceStateReceiver = new BluetoothDeviceBroadcastReceiever();
            context.registerReceiver(bluetoothDeviceStateReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED));
            context.registerReceiver(bluetoothDeviceStateReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
            context.registerReceiver(bluetoothDeviceStateReceiver,
                    new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        }
    }

    @Override
    public void unregisterForDeviceStateChanges(Context context) {
        this.connectionDeviceStateListener = null;
        if (bluetoothDeviceStateReceiver != null) {
            context.unregisterReceiver(bluetoothDeviceStateReceiver);
            bluetoothDeviceStateReceiver = null;
        }
    }

    /**
     * True only with an adapter present and powered on.
     */
    private boolean isConnectionTransportEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Writes a one-key JSON object with the address under bluetooth_hardware_address; other map
     * entries are dropped, and a missing address leaves the key out because JSONObject.put with a
     * null value removes the name.
     */
    @Override
    public String encodeConnectionIdInfo(Map<String, String> connectionIdInfoMap) throws JSONException {
        JSONObject connectionIdInfoJSON = new JSONObject();
        connectionIdInfoJSON.put(BluetoothPCOLabelPrinter.BLUETOOTH_HARDWARE_ADDRESS_KEY,
                connectionIdInfoMap.get(BluetoothPCOLabelPrinter.BLUETOOTH_HARDWARE_ADDRESS_KEY));
        return connectionIdInfoJSON.toString();
    }

    /**
     * Reverses encodeConnectionIdInfo into a fresh one-entry map; getString throws JSONException
     * when the key is absent, as for an object encoded from a map lacking the address, and turns a
     * non-string value into its string form.
     */
    @Override
    public Map<String, String> decodeConnectionIdInfo(String connectionIdInfoEncoded) throws JSONException {
        JSONObject connectionIdInfoJSON = new JSONObject(connectionIdInfoEncoded);
        Map<String, String> connectionIdInfoMap = new HashMap<String, String>();
        connectionIdInfoMap.put(BluetoothPCOLabelPrinter.BLUETOOTH_HARDWARE_ADDRESS_KEY,
                connectionIdInfoJSON.getString(BluetoothPCOLabelPrinter.BLUETOOTH_HARDWARE_ADDRESS_KEY));
        return connectionIdInfoMap;
    }

    @Override
    public int getConnectionAttemptBackoffInterval() {
        return CONNECTION_ATTEMPT_BACKOFF_INTERVAL;
    }

    @Override
    public int getConnectionRetryLimit() {
        return CONNECTION_RETRY_LIMIT;
    }

    @Override
    public String getConnectionType() {
        return CONNECTION_TYPE;
    }

    // Forwards Bluetooth adapter power state changes to the connection state listener
    private class BluetoothStateBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing EXTRA_STATE reads as BluetoothAdapter.ERROR, which matches no case, so
                // it and any other unlisted state are ignored.
                switch(intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR)) {
                    case BluetoothAdapter.STATE_OFF:
                        if (DEBUG_LOGGING) Log.d(TAG, "bluetooth state changed to OFF");
                        // The listener is null after unregisterForConnectionStateChanges, so each
                        // case checks before calling.
                        if (connectionStateListener != null) {
                            connectionStateListener.onConnectionOff(getConnectionType());
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        if (DEBUG_LOGGING) Log.d(TAG, "bluetooth state changed to TURNING OFF");
                        if (connectionStateListener != null) {
                            connectionStateListener.onConnectionTurningOff(getConnectionType());
                        }
                        break;
                    case BluetoothAdapter.STATE_ON:
                        if (DEBUG_LOGGING) Log.d(TAG, "bluetooth state changed to ON");
                        if (connectionStateListener != null) {
                            connectionStateListener.onConnectionOn(getConnectionType());
                        }
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        if (DEBUG_LOGGING) Log.d(TAG, "bluetooth state changed to TURNING ON");
                        if (connectionStateListener != null) {
                            connectionStateListener.onConnectionTurningOn(getConnectionType());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Turns ACL link events for any remote device into listener calls, one per action registered
     * in registerForDeviceStateChanges.
     */
    private class BluetoothDeviceBroadcastReceiever extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The printer device is built before the action is checked and is null for devices no
            // configured printer accepts; that null goes to the listener unchanged, so listeners
            // get events for non-printer devices too.
            PrinterConnectionDevice connectionDevice = createPrinterConnectionDevice(device);
            if (DEBUG_LOGGING) Log.d(TAG, "got device connection state change: " + action);
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                if (DEBUG_LOGGING) Log.d(TAG, "bluetooth device connection state changed to connected");
                connectionDeviceStateListener.onConnectionDeviceConnected(getConnectionType(), connectionDevice);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                if (DEBUG_LOGGING) Log.d(TAG, "bluetooth device connection state changed to DISCONNECTED");
                connectionDeviceStateListener.onConnectionDeviceDisconnected(getConnectionType(), connectionDevice);
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                if (DEBUG_LOGGING) Log.d(TAG, "bluetooth device connection state changed to DISCONNECT_REQUESTED");
                connectionDeviceStateListener.onConnectionDeviceDisconnectRequested(getConnectionType(), connectionDevice);
            }
        }
    }
}
