/*
 * Selects the SDK's QL_820NWB model; port and addresses come from
 * BrotherNetworkPrinterInfoProvider.
 */
package com.elrinix.checkins.labelprinting.network.brother;

import com.brother.ptouch.sdk.PrinterInfo;

public class BrotherNetworkQL820NWBPrinterInfoProvider extends BrotherNetworkPrinterInfoProvider {

    @Override
    protected PrinterInfo.Model getPrinterInfoModel() {
        return PrinterInfo.Model.QL_820NWB;
    }
}
