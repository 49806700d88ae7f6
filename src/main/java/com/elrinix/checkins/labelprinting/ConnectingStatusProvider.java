/*
 * Reports whether a device connection is underway, and the URI announcing changes to it.
 */
package com.elrinix.checkins.labelprinting;

import android.net.Uri;

public interface ConnectingStatusProvider {
    Uri getConnectingStatusUri();
    boolean isConnectingToDevice();
}
