/*
 * Keeps print jobs in a thread-safe FIFO queue in memory and counts jobs being processed with an
 * atomic counter, both of which are lost when the process ends. Each queue change notifies the
 * print queue URI, and each counter change notifies the processing jobs URI; this is how content
 * observers such as loaders learn to reload. PDF bytes take a longer path: they are written on the
 * disk I/O executor, then queued as an item whose only label data is the file's canonical path
 * under PDF_LOCATION, which BasePCOLabelPrinter reads back.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.elrinix.checkins.content.ContentProviderAuthority;
import com.elrinix.checkins.utils.ExecutorProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * PrintQueueManager that maintains an in-memory queue of
 * PrintQueueItems to print.
 *
 * PDF bytes are not kept on the queue itself.  Instead, they
 * are written to a file in the print queue cache directory, and
 * the queued item references that file by its path.
 */
public class MemoryBasedPCOPrintQueueManager implements PCOPrintQueueManager {

    private static final String TAG = MemoryBasedPCOPrintQueueManager.class.getSimpleName();

    /**
     * Both URIs serve only as notification keys; nothing here queries them, and observers just
     * register on them.
     */
    private static final Uri PRINT_QUEUE_CONTENT_URI =
            Uri.parse(String.format("content://%s/com.elrinix.checkins.labelprinter/memorybasedprintqueue", ContentProviderAuthority.AUTHORITY));

    private static final Uri PROCESSING_JOBS_CONTENT_URI =
            Uri.parse(String.format("content://%s/com.elrinix.checkins.labelprinter/processing_jobs", ContentProviderAuthority.AUTHORITY));

    private Queue<PCOPrintQueueItem> printQueue = new ConcurrentLinkedQueue<>();

    /**
     * Raised by startProcessingJob and lowered by finishProcessingJob; callers must pair the two
     * or the count drifts, since nothing clamps it at zero.
     */
    private AtomicInteger processingJobCount = new AtomicInteger();

    @Override
    public void addToPrintQueue(Context context, PCOPrintQueueItem pcoPrintQueueItem, AddToPrintQueueListener addToPrintQueueListener) {
        // The queue is unbounded, so offer always succeeds; observers are notified before the
        // optional listener runs.
        printQueue.offer(pcoPrintQueueItem);
        context.getContentResolver().notifyChange(getPrintQueueUri(), null);
        if (addToPrintQueueListener != null) {
            addToPrintQueueListener.onAddedToPrintQueue();
        }
    }

    @Override
    public void addToPrintQueue(final Context context, final byte[] pdfWithResizedContentsBytes, final AddToPrintQueueListener listener) {
        ExecutorProvider.getInstance().getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // - use background thread for writing to disk
                    File labelQueueDirectory = getPrintQueueDirectory(context);
                    if (!labelQueueDirectory.exists()) {
                        labelQueueDirectory.mkdir();
                    }
                    // 1) Write bytes to file
                    File pdfFileWithResizedContents = new File(labelQueueDirectory, generatePrintQueueFilename());
                    OutputStream pdfOutputStream = new FileOutputStream(pdfFileWithResizedContents);
                    // The stream is closed in finally so that a failed write still releases the
                    // file handle.
                    try {
                        pdfOutputStream.write(pdfWithResizedContentsBytes);
                    } finally {
                        pdfOutputStream.close();
                    }
                    // 2) Add file reference to print queue
                    Map<String, String> labelData = new LinkedHashMap<>();
                    labelData.put(PCOLabelPrinter.PDF_LOCATION, pdfFileWithResizedContents.getCanonicalPath());
                    PCOPrintQueueItem pcoPrintQueueItem = new PCOPrintQueueItem(true, labelData, true);
                    addToPrintQueue(context, pcoPrintQueueItem, listener);
                } catch (Exception ex) {
                    Log.e(TAG, ex.getMessage());
                }
            }
        });
    }

    @Override
    public void clearPrintQueue(final Context context) {
        // Files are deleted first. printQueue.clear and the notification sit outside the try, so
        // the in-memory queue is emptied even when deletion fails, including when listFiles
        // returns null.
        ExecutorProvider.getInstance().getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File labelQueueDirectory = getPrintQueueDirectory(context);
                    if (labelQueueDirectory.exists()) {
                        File[] files = labelQueueDirectory.listFiles();
                        for (File file : files) {
                            file.delete();
                        }
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error clearing print queue: " + ex.getMessage());
                }
                printQueue.clear();
                context.getContentResolver().notifyChange(getPrintQueueUri(), null);
            }
        });
    }

    @Override
    public int jobsInQueue() {
        return printQueue.size();
    }

    @Override
    public boolean isQueueEmpty() {
        return printQueue.isEmpty();
    }

    @Override
    public PCOPrintQueueItem getNextJobInQueue(Context context) {
        // An empty queue returns null without notifying observers; otherwise the head is removed
        // in FIFO order and the queue URI is notified.
        if (!printQueue.isEmpty()) {
            PCOPrintQueueItem nextJob =  printQueue.poll();
            context.getContentResolver().notifyChange(getPrintQueueUri(), null);
            return nextJob;
        }
        return null;
    }

    @Override
    public Uri getPrintQueueUri() {
        return PRINT_QUEUE_CONTENT_URI;
    }

    @Override
    public void startProcessingJob(Context context) {
        processingJobCount.incrementAndGet();
        context.getContentResolver().notifyChange(getProcessingJobsUri(), null);
    }

    @Override
    public void finishProcessingJob(Context context) {
        processingJobCount.decrementAndGet();
        context.getContentResolver().notifyChange(getProcessingJobsUri(), null);
    }

    @Override
    public int getProcessingJobsCount() {
        return processingJobCount.get();
    }

    @Override
    public Uri getProcessingJobsUri() {
        return PROCESSING_JOBS_CONTENT_URI;
    }

    private File getPrintQueueDirectory(Context context) {
        // The directory is PRINT_QUEUE_FILE_DIR under the app cache directory, and the mkdir call
        // in addToPrintQueue creates only that last level.
        return new File(context.getCacheDir(), PRINT_QUEUE_FILE_DIR);
    }

    private String generatePrintQueueFilename() {
        return UUID.randomUUID().toString();
    }
}
