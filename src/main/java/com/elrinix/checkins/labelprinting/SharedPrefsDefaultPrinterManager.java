/*
 * Keeps the default printer in the app's default SharedPreferences as five string entries. The
 * connection id map is stored as one string: the caller's connection manager encodes it on save
 * and decodes it on read. Saving writes all five entries in one editor, and clearing removes all
 * five in one editor. A printer counts as set only when every entry is present.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Map;

public class SharedPrefsDefaultPrinterManager implements DefaultPrinterManager {

    // Default printer keys
    private static final String DEFAULT_PRINTER_CONNECTION_TYPE_KEY = "default_printer_connection_type";
    /**
     * Together with the connection type key, these five keys form one default-printer record;
     * setDefaultPrinter, isDefaultPrinterSet and clearDefaultPrinter must all use the same set.
     */
    private static final String DEFAULT_PRINTER_DEVICE_DISPLAY_NAME_KEY = "default_printer_device_display_name";
    private static final String DEFAULT_PRINTER_DEVICE_MANUFACTURER_NAME_KEY = "default_printer_device_manufacturer_name";
    private static final String DEFAULT_PRINTER_DEVICE_MODEL_NAME_KEY = "default_printer_device_model_name";
    private static final String DEFAULT_PRINTER_CONNECTION_ID_INFO_KEY = "default_printer_connection_id_info";

    @Override
    public void setDefaultPrinter(Context context, String connectionType, String deviceDisplayName, String deviceManufacturerName, String deviceModelName, Map<String, String> connectionIdInfo, PCOLabelPrinterConnectionManager connectionManager) throws Exception {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(DEFAULT_PRINTER_CONNECTION_TYPE_KEY, connectionType);
        editor.putString(DEFAULT_PRINTER_DEVICE_DISPLAY_NAME_KEY, deviceDisplayName);
        editor.putString(DEFAULT_PRINTER_DEVICE_MANUFACTURER_NAME_KEY, deviceManufacturerName);
        editor.putString(DEFAULT_PRINTER_DEVICE_MODEL_NAME_KEY, deviceModelName);
        // The map is turned into a single string by the given connection manager; reading it back
        // needs a manager that decodes the same format.
        editor.putString(DEFAULT_PRINTER_CONNECTION_ID_INFO_KEY, connectionManager.encodeConnectionIdInfo(connectionIdInfo));
        // apply updates the in-memory preferences at once and writes to disk asynchronously, so a
        // read right after this call sees the new values.
        editor.apply();
    }

    @Override
    public boolean isDefaultPrinterSet(Context context) {
        // All five values must be non-null; for example, a record with only a connection type and
        // display name counts as not set.
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_CONNECTION_TYPE_KEY, null) != null
                && PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_DEVICE_DISPLAY_NAME_KEY, null) != null
                && PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_DEVICE_MANUFACTURER_NAME_KEY, null) != null
                && PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_DEVICE_MODEL_NAME_KEY, null) != null
                && PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_CONNECTION_ID_INFO_KEY, null) != null;
    }

    @Override
    public String getDefaultPrinterConnectionType(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_CONNECTION_TYPE_KEY, null);
    }

    @Override
    public String getDefaultPrinterDeviceDisplayName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_DEVICE_DISPLAY_NAME_KEY, null);
    }

    @Override
    public String getDefaultPrinterManufacturerName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_DEVICE_MANUFACTURER_NAME_KEY, null);
    }

    @Override
    public String getDefaultPrinterModelName(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_DEVICE_MODEL_NAME_KEY, null);
    }

    @Override
    public Map<String, String> getDefaultPrinterConnectionIdInfo(Context context, PCOLabelPrinterConnectionManager connectionManager) throws Exception {
        // The stored string goes straight to the connection manager for decoding; when no printer
        // is saved, it receives null.
        return connectionManager.decodeConnectionIdInfo(PreferenceManager.getDefaultSharedPreferences(context).getString(DEFAULT_PRINTER_CONNECTION_ID_INFO_KEY, null));
    }

    /**
     * Removes all five entries in one editor, so isDefaultPrinterSet returns false afterwards.
     */
    @Override
    public void clearDefaultPrinter(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove(DEFAULT_PRINTER_CONNECTION_TYPE_KEY);
        editor.remove(DEFAULT_PRINTER_DEVICE_DISPLAY_NAME_KEY);
        editor.remove(DEFAULT_PRINTER_DEVICE_MANUFACTURER_NAME_KEY);
        editor.remove(DEFAULT_PRINTER_DEVICE_MODEL_NAME_KEY);
        editor.remove(DEFAULT_PRINTER_CONNECTION_ID_INFO_KEY);
        editor.apply();
    }
}
