package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.database.ContentObserver;

import com.elrinix.checkins.content.AsyncTaskLoaderBase;

/**
 * Loads the total of outstanding jobs, waiting plus processing. For example, 3 queued and 1
 * processing gives 4.
 */
public class PrintJobCountLoader extends AsyncTaskLoaderBase<Integer> {

    private PCOPrintQueueManager pcoPrintQueueManager;

    public PrintJobCountLoader(Context context, PCOPrintQueueManager pcoPrintQueueManager) {
        super(context);
        this.pcoPrintQueueManager = pcoPrintQueueManager;
    }

    @Override
    public Integer loadInBackground() {
        return pcoPrintQueueManager.jobsInQueue() + pcoPrintQueueManager.getProcessingJobsCount();
    }

    /**
     * Register an observer class that gets callback when data is changed.
     */
    @Override
    protected void registerContentObserver(ContentObserver mObserver) {
        // With notifyForDescendants false, only changes notified on exactly these Uris trigger a
        // reload. Both are observed because the total depends on both counts.
        getContext().getContentResolver().registerContentObserver(pcoPrintQueueManager.getPrintQueueUri(), false, mObserver);
        getContext().getContentResolver().registerContentObserver(pcoPrintQueueManager.getProcessingJobsUri(), false, mObserver);
    }

    /**
     * Called when data is no longer needed. Override to release any resources.
     */
    @Override
    protected void releaseResources(Integer numJobs) {
    }
}
