/*
 * Loads the list of available printer devices off the main thread through an
 * AvailableDevicesProvider, and reloads whenever that provider's devices URI is notified.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.database.ContentObserver;

import com.elrinix.checkins.content.AsyncTaskLoaderBase;

import java.util.List;

public class AvailableDevicesLoader extends AsyncTaskLoaderBase<List<PrinterConnectionDevice>> {

    private AvailableDevicesProvider availableDevicesProvider;

    public AvailableDevicesLoader(Context context, AvailableDevicesProvider availableDevicesProvider) {
        super(context);
        this.availableDevicesProvider = availableDevicesProvider;
    }

    @Override
    public List<PrinterConnectionDevice> loadInBackground() {
        return availableDevicesProvider.getAvailableDevices();
    }

    @Override
    protected void releaseResources(List<PrinterConnectionDevice> data) {
        // nothing
    }

    @Override
    protected void registerContentObserver(ContentObserver observer) {
        // Passing false for notifyForDescendants means only notifications on this exact URI
        // trigger a reload; the base class registers once, on first start.
        getContext().getContentResolver().registerContentObserver(availableDevicesProvider.getAvailableDevicesUri(), false, observer);
    }
}
