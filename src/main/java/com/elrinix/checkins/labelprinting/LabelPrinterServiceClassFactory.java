/*
 * Names PCOLabelPrinterService as the class to use for the label printer service.
 */
package com.elrinix.checkins.labelprinting;

public class LabelPrinterServiceClassFactory {

    public static Class<?> getLabelPrinterServiceClass() {
        return PCOLabelPrinterService.class;
    }
}
