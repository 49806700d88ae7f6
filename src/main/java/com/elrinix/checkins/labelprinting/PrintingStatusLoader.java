/*
 * Reports in the background whether print jobs are stuck. The result is true only when the print
 * queue holds jobs and no label printer is connected. Its content observer is registered on both
 * the print queue URI and the available devices URI.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.database.ContentObserver;

import com.elrinix.checkins.content.AsyncTaskLoaderBase;

public class PrintingStatusLoader extends AsyncTaskLoaderBase<Boolean> {

    private PCOPrintQueueManager pcoPrintQueueManager;
    private LabelPrinterInterface labelPrinterInterface;
    private AvailableDevicesProvider availableDevicesProvider;

    public PrintingStatusLoader(Context context, PCOPrintQueueManager pcoPrintQueueManager, LabelPrinterInterface labelPrinterInterface, AvailableDevicesProvider availableDevicesProvider) {
        super(context);
        this.pcoPrintQueueManager = pcoPrintQueueManager;
        this.labelPrinterInterface = labelPrinterInterface;
        this.availableDevicesProvider = availableDevicesProvider;
    }

    @Override
    public Boolean loadInBackground() {
        // For example, 3 queued jobs with no printer connected yields true; 0 jobs yields false
        // whether or not a printer is connected.
        return pcoPrintQueueManager.jobsInQueue() > 0 && !labelPrinterInterface.isLabelPrinterConnected();
    }

    /**
     * A Boolean result holds nothing that needs freeing.
     */
    @Override
    protected void releaseResources(Boolean data) {
        // do nothing
    }

    @Override
    protected void registerContentObserver(ContentObserver observer) {
        // The observer passed in is registered on both URIs, so a change to the queue or to the
        // available devices can affect the result.
        getContext().getContentResolver().registerContentObserver(pcoPrintQueueManager.getPrintQueueUri(), false, observer);
        getContext().getContentResolver().registerContentObserver(availableDevicesProvider.getAvailableDevicesUri(), false, observer);
    }
}
