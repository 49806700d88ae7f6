package com.elrinix.checkins.content;

import android.content.Context;
import android.database.ContentObserver;

import androidx.loader.content.AsyncTaskLoader;

/**
 * Loader that caches its last result and reloads whenever a watched content URI is notified.
 * Subclasses choose the URI and how a result is freed.
 */
public abstract class AsyncTaskLoaderBase<D> extends AsyncTaskLoader<D> {

    /**
     * Last delivered result. It is handed out again on restart and released when replaced or on
     * reset.
     */
    private D mData;
    /**
     * Created on the first start and kept until reset, so each loader registers one observer at
     * most.
     */
    private ForceLoadContentObserver mObserver;

    public AsyncTaskLoaderBase(Context context) {
        super(context);
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override public void deliverResult(D data) {
        if (isReset()) {
            // An async query came in while the loader is reset.  We
            // don't need the result.
            releaseResources(data);
            return;
        }
        D oldData = mData;
        mData = data;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(data);
        }

        // At this point we can release the resources associated with
        // 'oldData' if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldData != null && oldData != data) {
            releaseResources(oldData);
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override protected void onStartLoading() {
        if (mData != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mData);
        }

        // Start watching for changes in the app data.
        if (mObserver == null) {
            mObserver = new ForceLoadContentObserver();
            registerContentObserver(mObserver);
        }

        // takeContentChanged also clears the flag, so a change seen while stopped causes exactly
        // one reload.
        if (takeContentChanged() || mData == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override protected void onReset() {
        // Ensure the loader is stopped
        onStopLoading();

        // At this point we can release the resources associated with
        // 'data' if needed.
        if (mData != null) {
            releaseResources(mData);
            mData = null;
        }

        // The Loader is being reset, so we should stop monitoring for
        // changes.
        if (mObserver != null) {
            getContext().getContentResolver().unregisterContentObserver(mObserver);
            mObserver = null;
        }
    }

    /**
     * Helper function to take care of releasing resources associated
     * with an actively loaded data set.
     */
    protected abstract void releaseResources(D data);

    /**
     * Must register with the context's content resolver, because onReset unregisters the observer
     * from there.
     */
    protected abstract void registerContentObserver(ContentObserver observer);
}
