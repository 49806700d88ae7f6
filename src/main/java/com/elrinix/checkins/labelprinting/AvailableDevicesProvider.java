/*
 * Source of available printer devices, plus the URI whose notifications signal that the list
 * changed.
 */
package com.elrinix.checkins.labelprinting;

import android.net.Uri;

import java.util.List;

public interface AvailableDevicesProvider {
    Uri getAvailableDevicesUri();
    List<PrinterConnectionDevice> getAvailableDevices();
}
