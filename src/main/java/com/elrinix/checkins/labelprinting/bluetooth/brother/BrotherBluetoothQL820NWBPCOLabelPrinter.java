/*
 * Describes one Bluetooth printer model: it recognises paired devices by service class and name
 * prefix, supplies the display and model names stored on each PrinterConnectionDevice, and logs an
 * analytics event when printing starts.
 */
package com.elrinix.checkins.labelprinting.bluetooth.brother;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;

import com.elrinix.checkins.analytics.EventLogUtils;
import com.elrinix.checkins.labelprinting.bluetooth.BluetoothPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.printers.brother.BrotherLabelDataGenerator;
import com.elrinix.checkins.labelprinting.printers.brother.LabelDataGenerator;
import com.elrinix.checkins.labelprinting.printers.brother.PrinterInfoProvider;

public class BrotherBluetoothQL820NWBPCOLabelPrinter extends BrotherBluetoothPCOLabelPrinter {

    /**
     * Appends the shared CONNECTION_TYPE_DISPLAY tag after a space, giving the model name followed
     * by (BT).
     */
    private static final String DISPLAY_NAME = "Brother QL-820NWB" + " "
            + BluetoothPCOLabelPrinter.CONNECTION_TYPE_DISPLAY;
    private static final String MODEL_NAME = "QL-820NWB";

    private static final String DEFAULT_SYSTEM_DEVICE_NAME_PREFIX = "QL-820NWB";

    public BrotherBluetoothQL820NWBPCOLabelPrinter(PrinterInfoProvider printerInfoProvider,
                                                   LabelDataGenerator<BrotherLabelDataGenerator.PrintData> labelDataProvider) {
        super(printerInfoProvider, labelDataProvider);
    }

    @Override
    public boolean canConnectToDevice(BluetoothDevice bluetoothDevice) {
        // Requires the object transfer service class in addition to the device name prefix
        if (bluetoothDevice !=null
                && bluetoothDevice.getBluetoothClass().hasService(BluetoothClass.Service.OBJECT_TRANSFER)
                && bluetoothDevice.getName() != null) {
            // startsWith is case-sensitive and anchored at the start, so a name that begins with
            // the prefix and adds a suffix matches, while a lowercase name or one with the prefix
            // later on does not.
            return bluetoothDevice.getName().startsWith(DEFAULT_SYSTEM_DEVICE_NAME_PREFIX);
        }
        return false;
    }

    @Override
    protected void onInitiatingPrinting() {
        EventLogUtils.getInstance().logCustomEvent("Printing to Brother QL-820NWB Bluetooth Printer");
    }

    @Override
    public String displayName() {
        return DISPLAY_NAME;
    }

    /**
     * Together with manufacturerName, this value is what the connection manager uses to find this
     * printer again for connect, disconnect and status checks.
     */
    @Override
    public String modelName() {
        return MODEL_NAME;
    }
}
