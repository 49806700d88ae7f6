/*
 * Finds Brother label printers of one model on the local network and fits the base Brother
 * printer's connection hooks to network use. findPrintersOnNetwork retries searchForPrinters,
 * which turns each printer found into a PrinterConnectionDevice carrying its IP and MAC address in
 * a connection map. findPrinterOnNetwork looks up one saved printer by its IP address and
 * refreshes that map. Subclasses supply modelName and displayName, which drive both the search and
 * the device labels. The connection hooks act on the inherited printer field only while it is
 * non-null.
 */
package com.elrinix.checkins.labelprinting.network.brother;

import android.text.TextUtils;
import android.util.Log;

import com.brother.ptouch.sdk.NetPrinter;
import com.brother.ptouch.sdk.Printer;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;
import com.elrinix.checkins.labelprinting.network.NetworkPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.printers.brother.BaseBrotherPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.printers.brother.BrotherLabelDataGenerator;
import com.elrinix.checkins.labelprinting.printers.brother.LabelDataGenerator;
import com.elrinix.checkins.labelprinting.printers.brother.PrinterInfoProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BrotherNetworkPCOLabelPrinter extends BaseBrotherPCOLabelPrinter implements NetworkPCOLabelPrinter {

    private static final String TAG = BrotherNetworkPCOLabelPrinter.class.getSimpleName();
    private static final boolean DEBUG_LOGGING = false;

    private static final String PROTOCOL_STRING = "network";

    /**
     * Upper bound on attempts: attempt index 9 returns done even when it finds nothing, so the
     * loop runs at most ten times.
     */
    private static final int SEARCH_TIMES = 10;

    public BrotherNetworkPCOLabelPrinter(PrinterInfoProvider printerInfoProvider, LabelDataGenerator<BrotherLabelDataGenerator.PrintData> labelDataGenerator) {
        super(printerInfoProvider, labelDataGenerator);
    }

    @Override
    public List<PrinterConnectionDevice> findPrintersOnNetwork() {
        String printerModelName = modelName();
        List<PrinterConnectionDevice> availablePrinters = new ArrayList<>();
        // Repeat the search until it reports done, up to SEARCH_TIMES attempts
        for (int i = 0; i < SEARCH_TIMES; i++) {
            // A non-empty result always sets done, so devices are added during one attempt at most
            // and never duplicated across retries.
            boolean done = searchForPrinters(printerModelName, i, availablePrinters);
            if (done) {
                break;
            }
        }
        // Empty when all ten attempts find nothing or a search throws.
        return availablePrinters;
    }

    /**
     * Returns false only when no printers are found and attempts remain; e.g. times=3 with zero
     * printers gives false, and times=9 gives true.
     */
    private boolean searchForPrinters(String printerModelName, int times, List<PrinterConnectionDevice> availablePrinters) {
        boolean done = true;
        try {
            // A throwaway SDK instance for the search, separate from the inherited printer field
            // used by the connection hooks.
            Printer printer = new Printer();
            NetPrinter[] netPrinters = printer.getNetPrinters(printerModelName);
            int numPrinters = netPrinters.length;
            if (numPrinters > 0) {
                for (int i = 0; i < numPrinters; i++) {
                    // A new map for each device, so devices never share connection info.
                    Map<String, String> connectionIdInfoMap = new HashMap<>();
                    connectionIdInfoMap.put(NETWORK_IP_ADDRESS_KEY, netPrinters[i].ipAddress);
                    connectionIdInfoMap.put(NETWORK_MAC_ADDRESS_KEY, netPrinters[i].macAddress);
                    // The label falls back to the serial number when location is null or empty,
                    // e.g. display name + " - " + serNo.
                    PrinterConnectionDevice device = new PrinterConnectionDevice(protocolString(),
                            displayName() + " - " + (!TextUtils.isEmpty(netPrinters[i].location) ? netPrinters[i].location : netPrinters[i].serNo),
                            manufacturerName(),
                            printerModelName,
                            connectionIdInfoMap,
                            netPrinters[i]);
                    availablePrinters.add(device);
                }
            } else if (times != SEARCH_TIMES - 1) {
                // Nothing found yet; keep searching unless this was the last attempt
                done = false;
            }
        } catch (Exception e) {
            // A failed search ends the retries
            Log.e(TAG, "Error searching for " + printerModelName + " printers, error message=" + e.getMessage());
        }
        return done;
    }

    @Override
    public PrinterConnectionDevice findPrinterOnNetwork(Map<String, String> connectionIdInfo) {
        try {
            Printer printer = new Printer();
            NetPrinter netPrinterInfo = printer.getNetPrinterInfo(connectionIdInfo.get(NETWORK_IP_ADDRESS_KEY));
            if (printerFound(netPrinterInfo)) {
                // Replaces the saved addresses with the ones the printer now reports.
                connectionIdInfo.put(NETWORK_IP_ADDRESS_KEY, netPrinterInfo.ipAddress);
                connectionIdInfo.put(NETWORK_MAC_ADDRESS_KEY, netPrinterInfo.macAddress);
                return new PrinterConnectionDevice(protocolString(),
                        displayName() + " - " + (!TextUtils.isEmpty(netPrinterInfo.location) ? netPrinterInfo.location : netPrinterInfo.serNo),
                        manufacturerName(),
                        modelName(),
                        connectionIdInfo,
                        netPrinterInfo);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error searching for printer with connection id info=" + connectionIdInfo + ", error message=" + e.getMessage());
        }
        return null;
    }

    /**
     * Requires IP, MAC and model to be non-null. Uses endsWith on the trimmed model, so a reported
     * name with extra leading text still matches modelName().
     */
    private boolean printerFound(NetPrinter netPrinterInfo) {
        return netPrinterInfo != null
                && netPrinterInfo.ipAddress != null
                && netPrinterInfo.macAddress != null
                && netPrinterInfo.modelName != null
                && netPrinterInfo.modelName.trim().endsWith(modelName());

    }


    @Override
    protected void openConnection() {
        if (printer != null) {
            printer.startCommunication();
        }
    }

    @Override
    protected void setupNewPrinter(Printer printer) {
        // no-op
    }

    @Override
    protected void closeConnection() {
        if (printer != null) {
            printer.endCommunication();
            printer = null;
        }
    }

    @Override
    protected void startCommand() {
        // Same guarded startCommunication call as openConnection.
        if (printer != null) {
            printer.startCommunication();
        }
    }

    @Override
    protected void endCommand() {
        if (printer != null) {
            printer.endCommunication();
        }
    }

    @Override
    public String protocolString() {
        return PROTOCOL_STRING;
    }
}
