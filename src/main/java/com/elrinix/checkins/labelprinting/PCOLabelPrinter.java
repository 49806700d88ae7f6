/*
 * Contract for one printer model: connect, check availability and status, print a queued item, and
 * identify itself by manufacturer, model, display name and protocol. Its constants define the flat
 * label data keys that BasePCOLabelPrinter unpacks, and the key that carries a queued PDF's path.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;

public interface PCOLabelPrinter {

    // PUBLIC KEYS
    String PDF_LOCATION = "pdf_location";

    // DEVICE STATUS CONSTANTS
    int DEVICE_STATUS_NORMAL = 0;
    int DEVICE_STATUS_NOT_NORMAL = -1;

    // LABEL DATA CONSTANTS
    String NAME_LABEL_TYPE = "NameLabel";
    String SECURITY_LABEL_TYPE = "SecurityLabel";
    String SECURITY_LABEL_MESSAGE = "Retain for child pickup";
    String PARAMETER_LABEL_TYPE = "label_type";
    String NAME_LABEL_BATCH_KEY_PREFIX = "name_labels";
    String SECURITY_LABEL_BATCH_KEY_PREFIX = "security_labels";

    String PARAMETER_KEY_FIRST_NAME = "first_name";
    String PARAMETER_KEY_LAST_NAME = "last_name";
    String PARAMETER_KEY_LOCATION_NAME = "location_name";
    String PARAMETER_KEY_ANSWERS = "answers";
    String PARAMETER_KEY_MEDICAL = "medical_notes";
    String PARAMETER_KEY_SECURITY_CODE = "security_code";
    String PARAMETER_KEY_QUANTITY = "quantity";
    String PARAMETER_KEY_DATE = "current_date";
    String PARAMETER_KEY_CHECKED_IN_BY = "checked_in_by";
    String PARAMETER_KEY_CHECKED_IN_BY_PHONE = "checked_in_by_phone_number";
    String PARAMETER_KEY_CHECK_IN_NUMBER = "check_in_number";

    /**
     * Order matters: BasePCOLabelPrinter.findLabels reads these in sequence and stops at the first
     * missing one. A name label therefore needs all twelve keys, name_labels[0][first_name]
     * through name_labels[0][check_in_number], to be complete.
     */
    String[] NAME_LABEL_KEYS = {
            PARAMETER_KEY_FIRST_NAME,
            PARAMETER_KEY_LAST_NAME,
            PARAMETER_KEY_LOCATION_NAME,
            PARAMETER_KEY_ANSWERS,
            PARAMETER_KEY_MEDICAL,
            PARAMETER_KEY_SECURITY_CODE,
            PARAMETER_KEY_QUANTITY,
            PARAMETER_KEY_DATE,
            PARAMETER_LABEL_TYPE,
            PARAMETER_KEY_CHECKED_IN_BY,
            PARAMETER_KEY_CHECKED_IN_BY_PHONE,
            PARAMETER_KEY_CHECK_IN_NUMBER,
    };

    String PARAMETER_KEY_NUMBER_LIST = "number_list";

    /**
     * Security labels need all five of these under security_labels[index][key]; current_date,
     * security_code, quantity and label_type are shared with name labels.
     */
    String[] SECURITY_LABEL_KEYS = {
            PARAMETER_KEY_DATE,
            PARAMETER_KEY_SECURITY_CODE,
            PARAMETER_KEY_QUANTITY,
            PARAMETER_LABEL_TYPE,
            PARAMETER_KEY_NUMBER_LIST,
    };

    // LABEL PRINTING LIFE-CYCLE
    boolean connectToPrinter(PrinterConnectionDevice deviceInfo);
    void disconnectFromPrinter(PrinterConnectionDevice deviceInfo);
    boolean isAvailable(PrinterConnectionDevice device);
    /**
     * Returns an int status, which BasePCOLabelPrinterConnectionManager passes straight back from
     * refreshDeviceStatus.
     */
    int refreshPrinterStatus(PrinterConnectionDevice deviceInfo);
    String getPrinterStatus(PrinterConnectionDevice device);
    void printLabel(Context context, PrinterConnectionDevice device, PCOPrintQueueItem pcoPrintQueueItem);

    String manufacturerName();

    String modelName();

    String displayName();

    String protocolString();
}
