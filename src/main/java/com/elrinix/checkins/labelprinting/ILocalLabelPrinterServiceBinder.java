/*
 * Gives callers access to the label printer service through its LabelPrinterInterface.
 */
package com.elrinix.checkins.labelprinting;

public interface ILocalLabelPrinterServiceBinder {
    LabelPrinterInterface getService();
}
