package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.database.ContentObserver;

import com.elrinix.checkins.content.AsyncTaskLoaderBase;

/**
 * Loads whether any job is currently being processed.
 */
public class PrintJobProcessingStatusLoader extends AsyncTaskLoaderBase<Boolean> {

    private PCOPrintQueueManager pcoPrintQueueManager;

    public PrintJobProcessingStatusLoader(Context context, PCOPrintQueueManager pcoPrintQueueManager) {
        super(context);
        this.pcoPrintQueueManager = pcoPrintQueueManager;
    }

    @Override
    public Boolean loadInBackground() {
        int numProcessingJobs = pcoPrintQueueManager.getProcessingJobsCount();
        // A count of zero, or below zero, reports false.
        return numProcessingJobs > 0;
    }

    /**
     * Register an observer class that gets callback when data is changed.
     */
    @Override
    protected void registerContentObserver(ContentObserver mObserver) {
        // Only the processing Uri is observed. Queue changes alone need no reload because the
        // result depends only on the processing count.
        getContext().getContentResolver().registerContentObserver(pcoPrintQueueManager.getProcessingJobsUri(), false, mObserver);
    }

    /**
     * Called when data is no longer needed. Override to release any resources.
     */
    @Override
    protected void releaseResources(Boolean processing) {
    }
}
