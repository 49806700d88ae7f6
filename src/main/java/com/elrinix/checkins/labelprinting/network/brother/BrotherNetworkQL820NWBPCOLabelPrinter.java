/*
 * Ties the network Brother printer to the QL-820NWB. Its model name drives the network search and
 * the model check on found printers, and its display name starts each device label.
 * onInitiatingPrinting logs an analytics event. All discovery and connection behavior comes from
 * BrotherNetworkPCOLabelPrinter.
 */
package com.elrinix.checkins.labelprinting.network.brother;

import com.elrinix.checkins.analytics.EventLogUtils;
import com.elrinix.checkins.labelprinting.printers.brother.BrotherLabelDataGenerator;
import com.elrinix.checkins.labelprinting.printers.brother.LabelDataGenerator;
import com.elrinix.checkins.labelprinting.printers.brother.PrinterInfoProvider;

public class BrotherNetworkQL820NWBPCOLabelPrinter extends BrotherNetworkPCOLabelPrinter {

    private static final String TAG = BrotherNetworkQL820NWBPCOLabelPrinter.class.getSimpleName();
    private static final boolean DEBUG_LOGGING = false;

    private static final String DISPLAY_NAME = "Brother QL-820NWB (Wi-Fi)";
    private static final String MODEL_NAME = BrotherNetworkPrinterConstants.MODEL_NAME_QL_820NWB;

    public BrotherNetworkQL820NWBPCOLabelPrinter(PrinterInfoProvider printerInfoProvider, LabelDataGenerator<BrotherLabelDataGenerator.PrintData> labelDataGenerator) {
        super(printerInfoProvider, labelDataGenerator);
    }

    @Override
    protected void onInitiatingPrinting() {
        EventLogUtils.getInstance().logCustomEvent("Printing to Brother QL-820NWB WiFi Printer");
    }

    @Override
    public String displayName() {
        return DISPLAY_NAME;
    }

    @Override
    public String modelName() {
        return MODEL_NAME;
    }
}
