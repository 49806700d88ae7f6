/*
 * Drives a Citizen CMP-30 label printer over Bluetooth on top of the Citizen CPCL base class.
 * canConnectToDevice filters candidate devices by Bluetooth class and name. connectToPrinter opens
 * the port, starts a RequestHandler thread in the printerRequestHandlerThread field, and then
 * counts the connection as good only if one status refresh comes back normal.
 * disconnectFromPrinter closes the port and interrupts that thread. isAvailable needs both the
 * open port and the printer's own availability, so it only reports true after a successful
 * connect.
 */
package com.elrinix.checkins.labelprinting.bluetooth.citizen;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.norvazo.port.android.BluetoothPort;
import com.norvazo.request.android.RequestHandler;
import com.elrinix.checkins.analytics.EventLogUtils;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;
import com.elrinix.checkins.labelprinting.bluetooth.BluetoothPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.printers.citizen.BaseCitizenCPCLLabelPrinter;

import java.io.IOException;

public class CitizenCMP30PCOLabelPrinter extends BaseCitizenCPCLLabelPrinter implements BluetoothPCOLabelPrinter {
    private static final boolean DEBUG_LOGGING = false;

    private static final String TAG = CitizenCMP30PCOLabelPrinter.class.getSimpleName();

    private static final String PROTOCOL_STRING = "bluetooth";

    private static final String DISPLAY_NAME = "Citizen CMP-30 " + BluetoothPCOLabelPrinter.CONNECTION_TYPE_DISPLAY;
    private static final String MODEL_NAME = "CMP-30";


    /**
     * Taken once in the constructor from the static BluetoothPort.getInstance() accessor and used
     * for every connect, disconnect and isConnected check.
     */
    private BluetoothPort bluetoothPort;

    /**
     * canConnectToDevice matches this name as a whole and ignores case.
     */
    private static final String DEFAULT_SYSTEM_DEVICE_NAME = "Mobile Printer";
    /**
     * canConnectToDevice matches this as a case-sensitive prefix, so "CMP_1234" passes and
     * "cmp_1234" does not.
     */
    private static final String DEFAULT_SYSTEM_DEVICE_NAME_PREFIX = "CMP_";

    public CitizenCMP30PCOLabelPrinter() {
        super();
        bluetoothPort = BluetoothPort.getInstance();
    }

/* PCOLabelPrinter IMPLEMENTATION */

    @Override
    public String displayName() {
        return DISPLAY_NAME;
    }

    @Override
    public String modelName() {
        return MODEL_NAME;
    }

/* BluetoothPCOLabelPrinter IMPLEMENTATION */

    @Override
    public String protocolString() {
        return PROTOCOL_STRING;
    }

    @Override
    public boolean connectToPrinter(PrinterConnectionDevice printerConnectionDevice) {
        // Stays false unless the status refresh returns DEVICE_STATUS_NORMAL. An IOException from
        // connect is logged and also gives false, and in that case no handler thread is started.
        boolean result = false;
        try {
            // The cast expects the connection device to wrap a BluetoothDevice; any other type
            // throws a ClassCastException, which the IOException catch does not handle.
            BluetoothDevice bluetoothDevice = (BluetoothDevice) printerConnectionDevice.device;
            bluetoothPort.connect(bluetoothDevice);
            // start a thread to handle pending printer requests;
            // an interrupted thread cannot be restarted, so a new one is made on every connect
            printerRequestHandlerThread = new Thread(new RequestHandler());
            printerRequestHandlerThread.start();

            // The status check runs only after the port is open and the handler thread is running.
            int resultCode = refreshPrinterStatus(printerConnectionDevice);
            //only consider it successful if single printer status call to ensure readiness yields no error
            if (resultCode == DEVICE_STATUS_NORMAL) {
                result = true;
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    @Override
    public void disconnectFromPrinter(PrinterConnectionDevice printerConnectionDevice) {
        try {
            // A failure while closing the port is only logged, so the handler thread below is
            // still stopped.
            bluetoothPort.disconnect();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // stop the printer request handler thread started on connect
        if (printerRequestHandlerThread != null && printerRequestHandlerThread.isAlive()) {
            printerRequestHandlerThread.interrupt();
        }
    }

    @Override
    public boolean isAvailable(PrinterConnectionDevice printerConnectionDevice) {
        // Short-circuits, so the printer's availability is not checked while the port is closed.
        return bluetoothPort.isConnected() && isPrinterAvailable();
    }

    @Override
    public boolean canConnectToDevice(BluetoothDevice bluetoothDevice) {
        // Both conditions must hold: the device is in the imaging major class or offers the RENDER
        // service, and its name is "Mobile Printer" or starts with "CMP_". For example, an imaging
        // device named "CMP_01" passes, and a device with a null name fails on both name tests.
        return bluetoothDevice != null &&
                (bluetoothDevice.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING
                        || bluetoothDevice.getBluetoothClass().hasService(BluetoothClass.Service.RENDER)
                ) &&
                (DEFAULT_SYSTEM_DEVICE_NAME.equalsIgnoreCase(bluetoothDevice.getName())
                        || (bluetoothDevice.getName() != null && bluetoothDevice.getName().startsWith(DEFAULT_SYSTEM_DEVICE_NAME_PREFIX))
                );
    }

/* BaseCitizenCPCLLabelPrinter OVERRIDES */

    @Override
    protected void onInitiatingPrinting() {
        // Each print job records an analytics event whose name includes the display name.
        EventLogUtils.getInstance().logCustomEvent("Printing to " + DISPLAY_NAME + " Printer");
    }

    @Override
    public String toString() {
        return DISPLAY_NAME + " label printer";
    }

}
