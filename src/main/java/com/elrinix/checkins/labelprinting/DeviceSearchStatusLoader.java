/*
 * Loads the provider's device-search-in-progress flag on a background thread, reloading whenever
 * the provider's searching status URI is notified.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.database.ContentObserver;

import com.elrinix.checkins.content.AsyncTaskLoaderBase;

public class DeviceSearchStatusLoader extends AsyncTaskLoaderBase<Boolean> {

    private DeviceSearchStatusProvider deviceSearchStatusProvider;

    public DeviceSearchStatusLoader(Context context, DeviceSearchStatusProvider deviceSearchStatusProvider) {
        super(context);
        this.deviceSearchStatusProvider = deviceSearchStatusProvider;
    }

    @Override
    public Boolean loadInBackground() {
        return deviceSearchStatusProvider.isSearchingForDevices();
    }

    @Override
    protected void releaseResources(Boolean data) {
        // nothing
    }

    @Override
    protected void registerContentObserver(ContentObserver observer) {
        // With notifyForDescendants false, only this exact URI triggers a reload; the base class
        // registers the observer once, on first start.
        getContext().getContentResolver().registerContentObserver(deviceSearchStatusProvider.getSearchingStatusUri(), false, observer);
    }
}
