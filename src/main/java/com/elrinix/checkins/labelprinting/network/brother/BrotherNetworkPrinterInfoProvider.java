/*
 * Prepares the Brother SDK's PrinterInfo for network printers. It selects the NET port and copies
 * the IP and MAC address from a device's connection map. Subclasses supply only the SDK model. A
 * null device or null map leaves the addresses untouched, and a missing key sets that address to
 * null.
 */
package com.elrinix.checkins.labelprinting.network.brother;

import com.brother.ptouch.sdk.PrinterInfo;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;
import com.elrinix.checkins.labelprinting.network.NetworkPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.printers.brother.BaseBrotherPrinterInfoProvider;

public abstract class BrotherNetworkPrinterInfoProvider extends BaseBrotherPrinterInfoProvider {

    @Override
    protected PrinterInfo.Port getPrinterPort() {
        return PrinterInfo.Port.NET;
    }

    @Override
    protected void setupPrinterConnectionInfo(PrinterInfo printerInfo, PrinterConnectionDevice printerConnectionDevice) {
        if (printerConnectionDevice != null) {
            if (printerConnectionDevice.connectionIdInfoMap != null) {
                printerInfo.ipAddress = printerConnectionDevice.connectionIdInfoMap.get(NetworkPCOLabelPrinter.NETWORK_IP_ADDRESS_KEY);
                printerInfo.macAddress = printerConnectionDevice.connectionIdInfoMap.get(NetworkPCOLabelPrinter.NETWORK_MAC_ADDRESS_KEY);
            }
        }
    }
}
