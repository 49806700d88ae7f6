/*
 * Stores print jobs in a queue, tracks which jobs are being processed and counts both. The two
 * Uris are the targets that the job-count and processing-status loaders register content observers
 * on, so changes to them refresh those loaders.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.net.Uri;

public interface PCOPrintQueueManager {


    /**
     * Name of the directory the queue keeps its files in, shared by all implementations.
     */
    String PRINT_QUEUE_FILE_DIR = "print_queue";

    void addToPrintQueue(Context context, PCOPrintQueueItem printQueueItem, AddToPrintQueueListener callbackListener);

    void addToPrintQueue(Context context, byte[] pdfData, AddToPrintQueueListener callbackListener);

    void clearPrintQueue(Context context);

    PCOPrintQueueItem getNextJobInQueue(Context context);

    void startProcessingJob(Context context);

    void finishProcessingJob(Context context);

    int jobsInQueue();

    int getProcessingJobsCount();

    boolean isQueueEmpty();

    Uri getPrintQueueUri();

    Uri getProcessingJobsUri();
}
