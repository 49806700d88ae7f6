/*
 * Loads the provider's connecting-to-device flag on a background thread and reloads it each time
 * the provider's connecting status URI is notified.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.database.ContentObserver;

import com.elrinix.checkins.content.AsyncTaskLoaderBase;

public class ConnectingStatusLoader extends AsyncTaskLoaderBase<Boolean> {

    private ConnectingStatusProvider connectingStatusProvider;

    public ConnectingStatusLoader(Context context, ConnectingStatusProvider connectingStatusProvider) {
        super(context);
        this.connectingStatusProvider = connectingStatusProvider;
    }

    @Override
    public Boolean loadInBackground() {
        return connectingStatusProvider.isConnectingToDevice();
    }

    @Override
    protected void releaseResources(Boolean data) {
        // nothing
    }

    @Override
    protected void registerContentObserver(ContentObserver observer) {
        // Only notifications on this exact URI, not its descendants, trigger a reload; the base
        // class registers this once, on first start.
        getContext().getContentResolver().registerContentObserver(connectingStatusProvider.getConnectingStatusUri(), false, observer);
    }
}
