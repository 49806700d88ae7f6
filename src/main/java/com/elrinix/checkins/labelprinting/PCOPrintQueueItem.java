/*
 * Holds one print job: whether it is a batch, its label data as string pairs, and whether it is a
 * PDF job. The constructor stores the given map reference as is, so changes the caller makes to
 * that map later are seen through labelData.
 */
package com.elrinix.checkins.labelprinting;

import java.util.Map;

public class PCOPrintQueueItem {
    
    public final boolean batch;
    
    public final Map<String, String> labelData;

    public final boolean isPdf;

    public PCOPrintQueueItem(boolean batch, Map<String, String> labelData, boolean isPdf) {
        this.batch = batch;
        this.labelData = labelData;
        this.isPdf = isPdf;
    }

    @Override
    public String toString() {
        return "PCOPrintQueueItem{" +
                "batch=" + batch +
                ", labelData=" + labelData +
                ", isPdf=" + isPdf +
                '}';
    }
}
