/*
 * Runs a printer device search off the main thread as a loader. The constructor captures the
 * connection type, connection id map, manufacturer and model. loadInBackground then picks the
 * first connection manager whose type matches and hands the search to it. The device it finds, or
 * null, becomes the loader result.
 */
package com.elrinix.checkins.settings;

import android.content.Context;
import android.database.ContentObserver;
import android.text.TextUtils;

import com.elrinix.checkins.content.AsyncTaskLoaderBase;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterConnectionManager;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

import java.util.List;
import java.util.Map;

public class DeviceSearchLoader extends AsyncTaskLoaderBase<PrinterConnectionDevice> {
    private static final String TAG = DeviceSearchLoader.class.getSimpleName();

    private String connectionType;

    private Map<String, String> connectionIdInfoMap;

    private String manufacturer;

    private String model;

    private List<PCOLabelPrinterConnectionManager> pcoLabelPrinterConnectionManagers;

    public DeviceSearchLoader(Context context, String connectionType, Map<String, String> connectionIdInfoMap,
                              String manufacturer, String model,
                              List<PCOLabelPrinterConnectionManager> pcoLabelPrinterConnectionManagers) {
        super(context);
        this.connectionType = connectionType;
        this.connectionIdInfoMap = connectionIdInfoMap;
        this.manufacturer = manufacturer;
        this.model = model;
        this.pcoLabelPrinterConnectionManagers = pcoLabelPrinterConnectionManagers;
    }


    @Override
    public PrinterConnectionDevice loadInBackground() {
        // A null manager list or a list with no matching type leaves this null, and the loader
        // then returns null without searching.
        PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager = null;
        if (pcoLabelPrinterConnectionManagers != null) {
            for (PCOLabelPrinterConnectionManager p : pcoLabelPrinterConnectionManagers) {
                // TextUtils.equals treats two nulls as equal, so a null connectionType matches a
                // manager that also reports a null type. Only the first match in list order is
                // used.
                if (TextUtils.equals(connectionType, p.getConnectionType())) {
                    pcoLabelPrinterConnectionManager = p;
                    break;
                }
            }
        }
        return (pcoLabelPrinterConnectionManager != null)
                ? pcoLabelPrinterConnectionManager.searchForDevice(getContext(), connectionIdInfoMap, manufacturer, model)
                : null;
    }

    @Override
    protected void registerContentObserver(ContentObserver observer) {

    }

    @Override
    protected void releaseResources(PrinterConnectionDevice printerConnectionDevice) {

    }
}
