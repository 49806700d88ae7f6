/*
 * Configures the SDK's PrinterInfo for Bluetooth printers: the port is fixed to Bluetooth and the
 * MAC address comes from the device's connection info map, while subclasses pick the printer
 * model.
 */
package com.elrinix.checkins.labelprinting.bluetooth.brother;

import com.brother.ptouch.sdk.PrinterInfo;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;
import com.elrinix.checkins.labelprinting.bluetooth.BluetoothPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.printers.brother.BaseBrotherPrinterInfoProvider;

public abstract class BrotherBluetoothPrinterInfoProvider extends BaseBrotherPrinterInfoProvider {

    @Override
    protected PrinterInfo.Port getPrinterPort() {
        return PrinterInfo.Port.BLUETOOTH;
    }

    @Override
    protected void setupPrinterConnectionInfo(PrinterInfo printerInfo, PrinterConnectionDevice printerConnectionDevice) {
        // A null device or map leaves printerInfo untouched; a map without the hardware address
        // key sets macAddress to null.
        if (printerConnectionDevice ==null || printerConnectionDevice.connectionIdInfoMap ==null) {
            return;
        }
        printerInfo.macAddress = printerConnectionDevice.connectionIdInfoMap.get(
                BluetoothPCOLabelPrinter.BLUETOOTH_HARDWARE_ADDRESS_KEY);
    }

}
