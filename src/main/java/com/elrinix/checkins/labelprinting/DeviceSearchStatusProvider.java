/*
 * Reports whether a device search is running, and the URI that signals changes to that state.
 */
package com.elrinix.checkins.labelprinting;

import android.net.Uri;

public interface DeviceSearchStatusProvider {
    Uri getSearchingStatusUri();
    boolean isSearchingForDevices();
}
