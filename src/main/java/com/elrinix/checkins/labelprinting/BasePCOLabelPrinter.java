/*
 * Shared printing path for label printers: printLabel accepts a queued item only if the device is
 * available and the item is a batch. It then either reads a PDF file path from the item's label
 * data or unpacks indexed label maps from it. Unpacked labels go to the subclass's printLabels,
 * while the PDF path goes to printPdfLabels. printPdfLabels brackets its disk work with the print
 * queue manager's start and finish job calls, so the processing count rises and falls around it.
 * Errors from either branch are logged and not rethrown.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;
import android.util.Log;

import com.elrinix.checkins.utils.ExecutorProvider;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class BasePCOLabelPrinter implements PCOLabelPrinter {

    private static final String TAG = BasePCOLabelPrinter.class.getSimpleName();

    private static final boolean DEBUG_LOGGING = false;

    protected final PCOPrintQueueManager pcoPrintQueueManager;

    public BasePCOLabelPrinter() {
        // Each printer instance asks the factory for a queue manager; whether instances share one
        // is up to the factory.
        pcoPrintQueueManager = PCOPrintComponentFactory.getInstance().createPCOPrintQueueManager();
    }

    @Override
    public void printLabel(Context context, PrinterConnectionDevice connectedDevice, PCOPrintQueueItem printQueueItem) {
        if (isAvailable(connectedDevice)) {
            // Items with batch false, or a device that is not available, fall through with no
            // printing and no log.
            if (printQueueItem.batch) {
                if (printQueueItem.isPdf) {
                    // find string from pdf_location, and print
                    String pdfLabelFileLocation = findPdfLocation(printQueueItem.labelData);
                    try {
                        printPdfLabels(context, connectedDevice, pdfLabelFileLocation);
                    } catch (Exception ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                } else {
                    // find and batch labels
                    List<Map<String, String>> labels = findLabels(printQueueItem.labelData);
                    try {
                        printLabels(context, connectedDevice, labels);
                    } catch (UnsupportedEncodingException ex) {
                        Log.e(TAG, ex.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Scans flat keys of the form prefix[index][key], e.g. name_labels[0][first_name], collecting
     * one map per index in key-array order. An index stops the scan at its first missing key, but
     * a map already holding some keys before that point is still added. Example: complete indices
     * 0 and 1 with index 2 missing first_name give two name labels. Name labels come before
     * security labels in the result.
     */
    private List<Map<String, String>> findLabels(Map<String, String> labelData) {
        List<Map<String, String>> labels = new ArrayList<>();
        boolean foundLabels = true;
        int count = 0;

        // Loop through name label batch
        while (foundLabels) {
            Map<String, String> labelInfo = new LinkedHashMap<>();
            for (String key : NAME_LABEL_KEYS) {
                String labelFieldKey = NAME_LABEL_BATCH_KEY_PREFIX + "[" + count + "][" + key + "]";
                String labelFieldValue = labelData.get(labelFieldKey);
                if (labelFieldValue != null) {
                    labelInfo.put(key, labelFieldValue);
                } else {
                    foundLabels = false;
                    break;
                }
            }
            if (labelInfo.size() > 0) {
                labels.add(labelInfo);
            }
            count++;
        }

        // Reset loop conditions
        foundLabels = true;
        count = 0;

        // Loop through security label batch
        while (foundLabels) {
            Map<String, String> labelInfo = new LinkedHashMap<>();
            for (String key : SECURITY_LABEL_KEYS) {
                String labelFieldKey = SECURITY_LABEL_BATCH_KEY_PREFIX + "[" + count + "][" + key + "]";
                String labelFieldValue = labelData.get(labelFieldKey);
                if (labelFieldValue != null) {
                    labelInfo.put(key, labelFieldValue);
                } else {
                    foundLabels = false;
                    break;
                }
            }
            if (labelInfo.size() > 0) {
                labels.add(labelInfo);
            }
            count++;
        }
        return labels;
    }

    private String findPdfLocation(Map<String, String> labelData) {
        return labelData.get(PDF_LOCATION);
    }

    protected abstract void printLabels(Context context, PrinterConnectionDevice connectedDevice, List<Map<String, String>> labelInfos) throws UnsupportedEncodingException;

    protected void printPdfLabels(final Context context, final PrinterConnectionDevice connectedDevice, final String pdfLabelFileLocation) {

        // Counted before submission, so observers see the job as processing even while it waits in
        // the executor; the finally below balances it even if deletion throws.
        pcoPrintQueueManager.startProcessingJob(context);

        ExecutorProvider.getInstance().getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File oldPdfFile = new File(pdfLabelFileLocation);
                    if (oldPdfFile.exists()) {
                        oldPdfFile.delete();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error deleting PDF file: " + ex.getMessage());
                } finally {
                    pcoPrintQueueManager.finishProcessingJob(context);
                }
            }
        });
    }
}
