/*
 * Static helpers for settings. They check dotted IPv4 text and read or write boolean flags in the
 * default shared preferences, with keys and defaults taken from string and boolean resources so
 * every caller uses the same entries.
 */
package com.elrinix.checkins.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elrinix.checkins.R;

public class SettingsUtils {

    public static boolean validIP(String ip) {
        if (ip == null || ip.isEmpty()) {
            return false;
        } else {
            //split the string into 4 integers
            String[] parts = ip.split("\\.");
            //check if we have exactly 4 integers
            if (parts.length != 4) {
                return false;
            }
            try {
                for (String s : parts) {
                    // An empty or non-numeric part throws NumberFormatException and is reported as
                    // invalid. For example, "10..0.1" splits into four parts, one of them empty.
                    int i = Integer.parseInt(s);
                    //check if integer is in range
                    if ((i < 0) || (i > 255)) {
                        return false;
                    }
                }
                //check if the string ends with a dot
                if (ip.endsWith(".")) {
                    return false;
                }

            } catch (NumberFormatException e) {
                //if the string cannot be parsed to an integer
                return false;
            }
        }

        return true;
    }

    public static String getStagingEnabledKey(Context context) {
        return context.getString(R.string.enable_staging_preference_key);
    }

    public static boolean getStagingEnabledDefaultValue(Context context) {
        return context.getResources().getBoolean(R.bool.enable_staging_default_value);
    }

    public static boolean getStagingEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // When the flag has never been written, the resource default decides the result.
        return preferences.getBoolean(getStagingEnabledKey(context), getStagingEnabledDefaultValue(context));
    }

    public static boolean setStagingEnabled(boolean enable, Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously and returns whether the write reached storage;
        // SettingsFragment restarts the app only when this is true.
        return preferences.edit().putBoolean(getStagingEnabledKey(context), enable).commit();
    }

    /**
     * Read the same way as the staging flag, with its own key and default resource.
     */
    public static boolean getUniversalLabelPrintingForCitizenPrinterEnabled(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getBoolean(getUniversalLabelPrintingForCitizenPrinterKey(context), getUniversalLabelPrintingForCitizenPrinterDefaultValue(context));
    }

    private static String getUniversalLabelPrintingForCitizenPrinterKey(Context context) {
        return context.getString(R.string.universal_labels_for_citizen_printer_preference_key);
    }

    private static boolean getUniversalLabelPrintingForCitizenPrinterDefaultValue(Context context) {
        return context.getResources().getBoolean(R.bool.universal_labels_for_citizen_printer_default_value);
    }

}
