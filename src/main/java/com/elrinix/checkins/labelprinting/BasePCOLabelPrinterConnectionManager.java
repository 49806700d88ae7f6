/*
 * Routes each device operation to the registered PCOLabelPrinter whose manufacturer and model
 * match the device, returning a failure value when none matches. Subclasses fill pcoLabelPrinters
 * and supply device discovery. searchForDevice then picks, from the discovered devices, the one
 * whose connection id map matches the one asked for.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;

import java.util.List;
import java.util.Map;

public abstract class BasePCOLabelPrinterConnectionManager implements PCOLabelPrinterConnectionManager {

    private static final String TAG = BasePCOLabelPrinterConnectionManager.class.getSimpleName();

    private static final boolean DEBUG_LOGGING = false;

    /**
     * Must be assigned by the subclass before any lookup; findPCOLablePrinter iterates it without
     * a null check.
     */
    protected List<PCOLabelPrinter> pcoLabelPrinters;

    @Override
    public int refreshDeviceStatus(PrinterConnectionDevice device) {
        int status = REFRESH_DEVICE_STATUS_FAILED;
        PCOLabelPrinter pcolablePrinter = findPCOLablePrinter(device.manufacturer, device.model);
        if (pcolablePrinter != null) {
            status = pcolablePrinter.refreshPrinterStatus(device);
        }
        return status;
    }

    @Override
    public String getDeviceStatus(PrinterConnectionDevice device) {
        String status = GET_DEVICE_STATUS_FAILED;
        PCOLabelPrinter pcolablePrinter = findPCOLablePrinter(device.manufacturer, device.model);
        if (pcolablePrinter != null) {
            status = pcolablePrinter.getPrinterStatus(device);
        }
        return status;
    }

    @Override
    public boolean readyToPrint(PrinterConnectionDevice device) {
        PCOLabelPrinter pcolablePrinter = findPCOLablePrinter(device.manufacturer, device.model);
        if (pcolablePrinter != null) {
            return pcolablePrinter.isAvailable(device);
        }
        return false;
    }

    @Override
    public boolean printLabel(Context context, PCOPrintQueueItem pcoPrintQueueItem, PrinterConnectionDevice device) {
        // True means only that a matching printer took the item; the printing outcome is not
        // reported back.
        boolean result = false;
        PCOLabelPrinter pcolablePrinter = findPCOLablePrinter(device.manufacturer, device.model);
        if (pcolablePrinter != null) {
            pcolablePrinter.printLabel(context, device, pcoPrintQueueItem);
            result = true;
        }
        return result;
    }

    /**
     * search for a device and return it (if it exists)
     */
    @Override
    public PrinterConnectionDevice searchForDevice(Context context, Map<String, String> connectionIdInfo, String manufacturer, String model) {
        // Returns the first matching device in discovery order. Returns null when the requested
        // map is null, when no device has a map, or when none match.
        List<PrinterConnectionDevice> availableDevices = findAvailableDevices(context, manufacturer, model, connectionIdInfo);
        if (availableDevices.size() > 0) {
            for (PrinterConnectionDevice device : availableDevices) {
                Map<String, String> thisConnectionIdInfo = device.connectionIdInfoMap;
                if (thisConnectionIdInfo != null && connectionIdInfo != null) {
                    if (isConnectionIdInfoMatching(thisConnectionIdInfo, connectionIdInfo)) {
                        return device;
                    }
                }
            }
        }
        return null;
    }

    @Override
    public boolean isConnectionIdInfoMatching(Map<String, String> connectionIdInfoMap1, Map<String, String> connectionIdInfoMap2) {
        // Map.equals compares key-value pairs regardless of order, so {a=1,b=2} matches {b=2,a=1}
        // but not {a=1}. Subclasses may override this for looser matching.
        return connectionIdInfoMap1.equals(connectionIdInfoMap2);
    }

    protected abstract List<PrinterConnectionDevice> findAvailableDevices(Context context, String manufacturer, String model, Map<String, String> connectionIdInfo);

    /**
     * Comparison ignores case on both names, e.g. "ABC" matches "abc", and the first printer in
     * list order wins.
     */
    protected PCOLabelPrinter findPCOLablePrinter(String manufacturer, String model) {
        for (PCOLabelPrinter pcoLabelPrinter : pcoLabelPrinters) {
            if (pcoLabelPrinter.manufacturerName().equalsIgnoreCase(manufacturer) && pcoLabelPrinter.modelName().equalsIgnoreCase(model)) {
                return pcoLabelPrinter;
            }
        }
        return null;
    }
}
