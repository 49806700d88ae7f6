/*
 * Stores and reads back the chosen default printer, each call resolving through a Context: its
 * names, its connection type and its connection id map. Writing and reading the id map also take
 * the connection manager and may throw any exception, so callers must handle failure.
 * clearDefaultPrinter removes the choice.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;

import java.util.Map;

public interface DefaultPrinterManager {

    String getDefaultPrinterManufacturerName(Context context);

    String getDefaultPrinterModelName(Context context);

    String getDefaultPrinterDeviceDisplayName(Context context);

    String getDefaultPrinterConnectionType(Context context);

    boolean isDefaultPrinterSet(Context context);

    Map<String, String> getDefaultPrinterConnectionIdInfo(Context context, PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager) throws Exception;

    void setDefaultPrinter(
            Context context,
            String connectionType,
            String deviceDisplayName,
            String deviceManufacturerName,
            String deviceModelName,
            Map<String, String> connectionIdInfo,
            PCOLabelPrinterConnectionManager pcoLabelPrinterConnectionManager) throws Exception;

    void clearDefaultPrinter(Context context);
}
