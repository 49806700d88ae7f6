/*
 * Loads the scanner initializing flag off the main thread; the observer is registered on the
 * status URI, which the initialization service notifies after each change, so every change leads
 * to a reload.
 */
package com.elrinix.checkins.barcodescanning;

import android.content.Context;
import android.database.ContentObserver;

import com.elrinix.checkins.content.AsyncTaskLoaderBase;

/**
 * Reloads the scanner initializing flag whenever the initialization service notifies its status
 * URI.
 */
public class BarCodeScanningInitializingStatusLoader extends AsyncTaskLoaderBase<Boolean> {

    public BarCodeScanningInitializingStatusLoader(Context context) {
        super(context);
    }

    @Override
    public Boolean loadInBackground() {
        // Runs on the loader's background thread.
        return BarCodeScanningUtils.getInstance().getScanInitializing(getContext());
    }

    @Override
    protected void releaseResources(Boolean data) {
        // nothing
    }

    @Override
    protected void registerContentObserver(ContentObserver observer) {
        // Only this exact URI is watched, not its descendants.
        getContext().getContentResolver().registerContentObserver(
                BarCodeScanningUtils.SCAN_INITIALIZING_STATUS_CONTENT_URI, false, observer);
    }
}
