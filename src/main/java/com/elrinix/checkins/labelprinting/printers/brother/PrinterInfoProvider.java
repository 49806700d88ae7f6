/*
 * Contract for filling a Brother SDK PrinterInfo from the chosen printer connection device.
 */
package com.elrinix.checkins.labelprinting.printers.brother;

import com.brother.ptouch.sdk.PrinterInfo;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

public interface PrinterInfoProvider {
    void setupPrinterInfo(PrinterInfo printerInfo, PrinterConnectionDevice printerConnectionDevice);
}
