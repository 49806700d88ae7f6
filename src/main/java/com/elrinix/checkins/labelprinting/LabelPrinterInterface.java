/*
 * Operations a label printer service exposes: device search and connection, queueing and
 * processing print jobs, and loaders that report device, search, connection, queue and processing
 * state. The ACTION_ strings name requests for searching, processing the queue and clearing the
 * default printer.
 */
package com.elrinix.checkins.labelprinting;

import androidx.loader.content.Loader;

import java.util.List;

public interface LabelPrinterInterface {

    String ACTION_SEARCH_FOR_AVAILABLE_DEVICES = "search_for_available_devices";
    String ACTION_PROCESS_JOBS_IN_QUEUE = "process_jobs_in_queue";
    String ACTION_CLEAR_DEFAULT_PRINTER = "clear_default_printer";

    void searchForAvailableDevices();

    void connectToDevice(PrinterConnectionDevice device);

    void disconnectFromDevice();

    boolean isCurrentConnectedDevice(PrinterConnectionDevice device);

    boolean isLabelPrinterConnected();

    PrinterConnectionDevice getConnectedDevice();

    void runPrinterTest();

    void clearDefaultPrinter();

    /**
     * Two queueing forms: raw label data as a string, or a prepared queue item; the listener hears
     * when the item has been queued.
     */
    void addToPrintQueue(String labelData, AddToPrintQueueListener addToPrintQueueListener);

    void addToPrintQueue(PCOPrintQueueItem pcoPrintQueueItem, AddToPrintQueueListener addToPrintQueueListener);

    void processJobsInQueue();

    void cancelPrinting();

    Loader<List<PrinterConnectionDevice>> createAvailableDevicesLoader();

    Loader<Boolean> createDeviceSearchStatusLoader();

    Loader<Boolean> createConnectingStatusLoader();

    Loader<Integer> createPrintJobCountLoader();

    Loader<Boolean> createPrintingStatusLoader();

    Loader<Boolean> createPrintJobProcessingStatusLoader();

    int getJobsInPrintQueue();

    int getJobsInProcessingQueue();
}
