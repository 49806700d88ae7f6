/*
 * Supplies the SDK model enum that the Bluetooth info provider base leaves to subclasses.
 */
package com.elrinix.checkins.labelprinting.bluetooth.brother;

import com.brother.ptouch.sdk.PrinterInfo;

public class BrotherBluetoothQL820NWBPrinterInfoProvider extends BrotherBluetoothPrinterInfoProvider {

    @Override
    protected PrinterInfo.Model getPrinterInfoModel() {
        return PrinterInfo.Model.QL_820NWB;
    }
}
