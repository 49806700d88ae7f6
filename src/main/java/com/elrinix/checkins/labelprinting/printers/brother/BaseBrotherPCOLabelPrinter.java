/*
 * Drives Brother label printers through the Brother SDK's Printer, using one lazily created
 * Printer per instance and one process-wide semaphore so that connecting, status refreshes and
 * print jobs take turns with the device. Subclasses supply the transport hooks (open and close
 * connection, start and end command, setup when a Printer is created), while a PrinterInfoProvider
 * rewrites the SDK settings each time the Printer is fetched. A status refresh records the SDK
 * error code, which availability and status text then read, and posts label and device events to
 * the bus on the main thread. Printing runs on background threads that register with the print
 * queue manager, print name labels then security labels (or PDF pages), and set cut flags from the
 * user's cutting preference.
 */
package com.elrinix.checkins.labelprinting.printers.brother;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.brother.ptouch.sdk.LabelInfo;
import com.brother.ptouch.sdk.Printer;
import com.brother.ptouch.sdk.PrinterInfo;
import com.brother.ptouch.sdk.PrinterStatus;
import com.elrinix.checkins.R;
import com.elrinix.checkins.application.BusProvider;
import com.elrinix.checkins.labelprinting.BasePCOLabelPrinter;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;
import com.elrinix.checkins.labelprinting.events.DeviceStatusEvent;
import com.elrinix.checkins.labelprinting.events.LabelInfoStatusEvent;
import com.elrinix.checkins.labelprinting.printers.brother.BrotherLabelDataGenerator.PrintData;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

public abstract class BaseBrotherPCOLabelPrinter extends BasePCOLabelPrinter {

    public static final String MANUFACTURER_NAME = "Brother";

    private static final String TAG = "BaseBrotherPCOLabelPrinter";
    private static final boolean DEBUG_LOGGING = false;

    /**
     * Supplies model, port, connection and layout settings; getPrinter applies them to the
     * Printer's PrinterInfo on every call.
     */
    private final PrinterInfoProvider printerInfoProvider;
    /**
     * Builds the bitmap and copy count for each name or security label row; a null result makes
     * the print loop skip that row.
     */
    private final LabelDataGenerator<PrintData> labelDataGenerator;

    /**
     * Guards the lazy creation and reconfiguration of printer inside getPrinter.
     */
    private final Object printerLock = new Object();

    /**
     * Stays null until the first getPrinter call, which makes isAvailable return false; after that
     * the same Printer is reused.
     */
    protected Printer printer;

    /**
     * Error code from the most recent status refresh; disconnectFromPrinter resets it to
     * ERROR_NONE.
     */
    private PrinterInfo.ErrorCode lastErrorCode = PrinterInfo.ErrorCode.ERROR_NONE;

    /**
     * Static, so this single fair permit is shared by every instance of this class and its
     * subclasses, and jobs waiting for the printer are served in arrival order.
     */
    private static Semaphore printerResourceMutex = new Semaphore(1, true);

    /**
     * Bound to the main looper so bus events raised on print or status threads are delivered on
     * the main thread.
     */
    private Handler eventHandler = new Handler(Looper.getMainLooper());


    public BaseBrotherPCOLabelPrinter(PrinterInfoProvider printerInfoProvider,
                                      LabelDataGenerator<PrintData> labelDataGenerator) {
            this.printerInfoProvider = printerInfoProvider;
            this.labelDataGenerator = labelDataGenerator;
    }

    @Override
    public boolean connectToPrinter(PrinterConnectionDevice printerConnectionDevice) {
        try {
            printerResourceMutex.acquire();
            try {
                getPrinter(printerConnectionDevice);
                openConnection();
            } finally {
                printerResourceMutex.release();
            }
        } catch (InterruptedException e) {}
        // Success is judged by a fresh status query made after the permit is released;
        // refreshPrinterStatus acquires the same semaphore, which is not reentrant, so calling it
        // while holding the permit would block. An interrupted acquire skips the connect but still
        // queries status.
        return refreshPrinterStatus(printerConnectionDevice) == DEVICE_STATUS_NORMAL;
    }

    @Override
    public void disconnectFromPrinter(PrinterConnectionDevice printerConnectionDevice) {
        // With the error cleared, isAvailable depends only on whether a Printer exists until the
        // next refresh.
        lastErrorCode = PrinterInfo.ErrorCode.ERROR_NONE;
        closeConnection();
    }

    protected abstract void closeConnection();
    protected abstract void openConnection();

    protected abstract void startCommand();
    protected abstract void endCommand();
    protected abstract void onInitiatingPrinting();
    protected abstract void setupNewPrinter(Printer newPrinter);

    @Override
    public String manufacturerName() {
        return MANUFACTURER_NAME;
    }

    @Override
    public boolean isAvailable(PrinterConnectionDevice printerConnectionDevice) {
        // Reads cached state only and does not query the device, so the answer is as current as
        // the last refreshPrinterStatus call.
        return printer != null && lastErrorCode == PrinterInfo.ErrorCode.ERROR_NONE;
    }

    @Override
    public int refreshPrinterStatus(PrinterConnectionDevice printerConnectionDevice) {
        try {
            printerResourceMutex.acquire();
            try {
                Printer printer = getPrinter(printerConnectionDevice);
                // startCommand and endCommand bracket the label and status queries; endCommand runs
                // in the finally block, so it also runs when a query throws.
                startCommand();
                LabelInfo info = printer.getLabelInfo();
                // When the reported index is not -1 it is copied into the printer settings, so
                // later jobs use the label actually loaded.
                if (info.labelNameIndex != -1) {
                    PrinterInfo printerInfo = printer.getPrinterInfo();
                    printerInfo.labelNameIndex = info.labelNameIndex;
                    printer.setPrinterInfo(printerInfo);
                }
                sendLabelInfoStatus(info);
                PrinterStatus status = printer.getPrinterStatus();
                lastErrorCode = status.errorCode;
                sendDeviceStatus(lastErrorCode.toString());
                // Cover open and missing cassette still count as normal, so connectToPrinter
                // succeeds in those states; any other error returns DEVICE_STATUS_NOT_NORMAL after
                // the finally block, and ERROR_WRONG_LABEL also closes the connection first.
                if (status.errorCode == PrinterInfo.ErrorCode.ERROR_NONE
                        || status.errorCode == PrinterInfo.ErrorCode.ERROR_COVER_OPEN
                        || status.errorCode == PrinterInfo.ErrorCode.ERROR_NO_CASSETTE) {
                    return DEVICE_STATUS_NORMAL;
                } else if (status.errorCode == PrinterInfo.ErrorCode.ERROR_WRONG_LABEL) {
                    closeConnection();
                }
            } finally {
                endCommand();
                printerResourceMutex.release();
            }
        } catch (Exception ex) {}
        // Reached on any non-normal status and on any swallowed failure, such as an interrupted
        // acquire or an SDK exception; lastErrorCode keeps its previous value if the status query
        // never ran.
        return DEVICE_STATUS_NOT_NORMAL;
    }

    private void sendLabelInfoStatus(LabelInfo labelInfo) {
        // Posts the label index as a string code; a null LabelInfo posts nothing.
        if (labelInfo != null) {
            BrotherLabelInfo brotherLabelInfo = new BrotherLabelInfo();
            brotherLabelInfo.setLabelCode(String.valueOf(labelInfo.labelNameIndex));
            postEvent(new LabelInfoStatusEvent(brotherLabelInfo,
                    manufacturerName(), modelName()));
        }
    }

    private void sendDeviceStatus(String statusString) {
        BrotherDeviceStatus status = new BrotherDeviceStatus();
        status.setStatusString(statusString);
        postEvent(new DeviceStatusEvent(status,
                manufacturerName(), modelName()));
    }

    private void postEvent(final Object event) {
        // The calling thread only queues the event; the bus receives it later on the main thread.
        eventHandler.post(new Runnable() {
            @Override
            public void run() {
                BusProvider.getInstance().post(event);
            }
        });
    }


    @Override
    public String getPrinterStatus(PrinterConnectionDevice printerConnectionDevice) {
        // Example: ERROR_NONE yields "Normal", while ERROR_COVER_OPEN yields the enum name
        // "ERROR_COVER_OPEN".
        return (lastErrorCode == PrinterInfo.ErrorCode.ERROR_NONE
                ? "Normal" : lastErrorCode.toString());
    }

    @Override
    protected void printLabels(Context context, PrinterConnectionDevice printerConnectionDevice,
                               List<Map<String, String>> labelData) throws UnsupportedEncodingException {
        // Returns at once; printing happens on a new thread, so its errors are only logged there
        // and never reach the caller.
        new LabelDataPrinterThread(context, printerConnectionDevice, labelData).start();
    }

    @Override
    protected void printPdfLabels(Context context, PrinterConnectionDevice printerConnectionDevice,
                                  String pdfFile) {
        new PdfPrinterThread(context, printerConnectionDevice, pdfFile).start();
    }

    private String getParameter(Map<String, String> labelData, String key) {
        String sourceValue = labelData.get(key);
        // Missing keys read as empty strings, so label type and quantity checks never see null.
        return (sourceValue == null ? "" : sourceValue);
    }

    /**
     * Prints a batch of label rows in one command session, name labels in landscape first and
     * security labels after; rows of any other type are skipped and not counted toward the cut
     * total.
     */
    private class LabelDataPrinterThread extends Thread
    {

        private Context context;
        private PrinterConnectionDevice printerConnectionDevice;
        private List<Map<String, String>> labelData;

        public LabelDataPrinterThread(Context context,
                                      PrinterConnectionDevice printerConnectionDevice,
                                      List<Map<String, String>> labelData)
        {
            this.context = context;
            this.printerConnectionDevice = printerConnectionDevice;
            this.labelData = labelData;
        }

        @Override
        public void run() {
            try {
                try {
                    // The outer finally calls finishProcessingJob even if this call or the acquire
                    // throws, so each start is matched by a finish.
                    pcoPrintQueueManager.startProcessingJob(context);
                    printerResourceMutex.acquire();
                    try {
                        if (labelData != null) {
                            Printer printer = getPrinter(printerConnectionDevice);
                            onInitiatingPrinting();
                            startCommand();
                            PrinterInfo printerInfo = printer.getPrinterInfo();
                            // The SDK gets the app's files directory as its work path for this
                            // job.
                            printerInfo.workPath = context.getFilesDir().getAbsolutePath();
                            printerInfo.orientation = PrinterInfo.Orientation.LANDSCAPE;
                            printerInfo.printQuality = PrinterInfo.PrintQuality.DOUBLE_SPEED;

                            LabelInfo info = printer.getLabelInfo();
                            if (info.labelNameIndex != -1) {
                                printerInfo.labelNameIndex = info.labelNameIndex;
                            }
                            printer.setPrinterInfo(printerInfo);
                            // The total across both label types lets isCutAtEnd spot the final
                            // label; e.g. a name row with quantity 2 and a security row with
                            // quantity 1 give 3, and the running total reaches 3 only on the
                            // security label.
                            int totalLabels = getTotalLabelCount(labelData);
                            int totalCompletedLabels = 0;
                            for (Map<String, String> data : labelData) {
                                if (NAME_LABEL_TYPE.equals(getParameter(data, PARAMETER_LABEL_TYPE))) {
                                    PrintData printData = labelDataGenerator.createNameLabelData(context,
                                            data);
                                    if (printData != null) {
                                        // One printImage call prints numberOfCopies copies, so the
                                        // running total advances by the row's quantity, not by
                                        // one.
                                        printerInfo.numberOfCopies = printData.quantity;
                                        totalCompletedLabels += printData.quantity;
                                        printerInfo.isAutoCut = isAutoCut(context);
                                        printerInfo.isCutAtEnd = isCutAtEnd(context, totalLabels, totalCompletedLabels);
                                        printer.setPrinterInfo(printerInfo);
                                        printer.printImage(printData.bitmap);
                                        // The bitmap is recycled right after printing because
                                        // nothing reuses it.
                                        if (printData.bitmap != null) {
                                            printData.bitmap.recycle();
                                        }
                                    }
                                }
                            }
                            // Security labels are printed after all name labels, in portrait orientation
                            printerInfo.orientation = PrinterInfo.Orientation.PORTRAIT;
                            printer.setPrinterInfo(printerInfo);
                            // A second pass over the same list, picking out only the security
                            // rows.
                            for (Map<String, String> data : labelData) {
                                if (SECURITY_LABEL_TYPE.equals(getParameter(data, PARAMETER_LABEL_TYPE))) {
                                    PrintData printData = labelDataGenerator.createSecurityLabelData(context,
                                            data);
                                    if (printData != null) {
                                        printerInfo.numberOfCopies = printData.quantity;
                                        totalCompletedLabels += printData.quantity;
                                        printerInfo.isAutoCut = isAutoCut(context);
                                        printerInfo.isCutAtEnd = isCutAtEnd(context, totalLabels, totalCompletedLabels);
                                        printer.setPrinterInfo(printerInfo);
                                        printer.printImage(printData.bitmap);
                                        if (printData.bitmap != null) {
                                            printData.bitmap.recycle();
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        endCommand();
                        printerResourceMutex.release();
                    }
                } catch (Exception ex) {
                    Log.e(TAG, "Error printing labels: " + ex.getMessage());
                }
            } finally
            {
                pcoPrintQueueManager.finishProcessingJob(context);
            }
        }
    }

    /**
     * Prints every page of a PDF file in one command session under the shared semaphore, then
     * deletes the file.
     */
    private class PdfPrinterThread extends Thread
    {

        private Context context;
        private PrinterConnectionDevice printerConnectionDevice;
        private String pdfFile;

        public PdfPrinterThread(Context context,
                                PrinterConnectionDevice printerConnectionDevice,
                                String pdfFile)
        {
            this.context = context;
            this.printerConnectionDevice = printerConnectionDevice;
            this.pdfFile = pdfFile;
        }

        @Override
        public void run() {
            try {
                pcoPrintQueueManager.startProcessingJob(context);
                printerResourceMutex.acquire();
                try {
                    if (pdfFile != null) {
                        Printer printer = getPrinter(printerConnectionDevice);
                        onInitiatingPrinting();
                        startCommand();
                        PrinterInfo printerInfo = printer.getPrinterInfo();
                        printerInfo.workPath = context.getFilesDir().getAbsolutePath();
                        printerInfo.orientation = PrinterInfo.Orientation.LANDSCAPE;
                        printerInfo.printQuality = PrinterInfo.PrintQuality.DOUBLE_SPEED;
                        LabelInfo info = printer.getLabelInfo();
                        if (info.labelNameIndex != -1) {
                            printerInfo.labelNameIndex = info.labelNameIndex;
                        }
                        printer.setPrinterInfo(printerInfo);
                        int pageCount = printer.getPDFFilePages(pdfFile);
                        // Pages are numbered from 1, so with "every group" cutting the cut at end
                        // is set only on page pageCount; a page count of 0 prints nothing but
                        // still deletes the file.
                        for (int pageNumber = 1; pageNumber <= pageCount; pageNumber++) {
                            printerInfo.isAutoCut = isAutoCut(context);
                            printerInfo.isCutAtEnd = isCutAtEnd(context, pageCount, pageNumber);
                            printer.setPrinterInfo(printerInfo);
                            printer.printPdfFile(pdfFile, pageNumber);
                        }
                        // The PDF file is removed only after every page has printed. An exception
                        // skips the delete, while endCommand still runs in the finally block.
                        File fileToDelete = new File(pdfFile);
                        if (fileToDelete.exists()) {
                            fileToDelete.delete();
                        }
                    }
                } finally {
                    endCommand();
                    printerResourceMutex.release();
                }
            } catch (Exception ex) {
                Log.e(TAG, "Error printing labels: " + ex.getMessage());
            } finally
            {
                pcoPrintQueueManager.finishProcessingJob(context);
            }
        }
    }

    /**
     * Returns the shared Printer, creating it on first use with a default label index and running
     * the subclass's setupNewPrinter hook once; an existing Printer keeps its own PrinterInfo, so
     * a label index picked up by an earlier status query or print job carries over. In both cases
     * the provider then rewrites model, port, connection and layout fields, which do not include
     * the label index, before the settings are pushed back.
     */
    private Printer getPrinter(PrinterConnectionDevice printerConnectionDevice)
    {
        // The PrinterInfoProvider maps the PrinterConnectionDevice onto the
        // Brother SDK's PrinterInfo for the targeted printer.
        synchronized(printerLock) {
            PrinterInfo printerInfo;
            if (printer == null) {
                printer = new Printer();
                printerInfo = new PrinterInfo();
                printerInfo.labelNameIndex = LabelInfo.QL700.W17H54.ordinal();
                setupNewPrinter(printer);
            } else {
                printerInfo = printer.getPrinterInfo();
            }
            printerInfoProvider.setupPrinterInfo(printerInfo, printerConnectionDevice);
            printer.setPrinterInfo(printerInfo);
        }
        return printer;
    }

    /**
     * Sums the quantities of name and security rows only; a null list gives 0.
     */
    private int getTotalLabelCount(List<Map<String, String>> labelData)
    {
        int labelCount = 0;
        if (labelData != null) {
            for (Map<String, String> data : labelData) {
                if (!NAME_LABEL_TYPE.equals(getParameter(data, PARAMETER_LABEL_TYPE)) &&
                    !SECURITY_LABEL_TYPE.equals(getParameter(data, PARAMETER_LABEL_TYPE))) {
                    continue;
                }
                labelCount += getLabelQuantity(data);
            }
        }
        return labelCount;
    }

    /**
     * Falls back to 1 when the quantity is missing, empty or not an integer; e.g. "3" gives 3 and
     * "x" gives 1.
     */
    private int getLabelQuantity(Map<String, String> printData)
    {
        int quantity = 1;
        if (!"".equals(getParameter(printData, PARAMETER_KEY_QUANTITY)))
        {
            try {
                quantity = Integer.valueOf(getParameter(printData, PARAMETER_KEY_QUANTITY));
            } catch (NumberFormatException ex) {
                // ignore
            }
        }
        return quantity;
    }

    /**
     * Reads the preference on every call, so a change applies to the next label of a running job.
     * Together with isCutAtEnd, "every group" turns off per-label cuts and leaves one cut after
     * the last label.
     */
    private boolean isAutoCut(Context context) {
        // Auto cut unless the cutting preference is "never" or "every group"
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefForLabelCutting = sharedPreferences.getString(context.getString(R.string.brother_printer_label_cutting_preference_key),
                context.getString(R.string.brother_printer_label_cutting_default_value));
        return !(TextUtils.equals(prefForLabelCutting,
                context.getString(R.string.brother_printer_label_cutting_never_value))
                ||
                TextUtils.equals(prefForLabelCutting,
                        context.getString(R.string.brother_printer_label_cutting_every_group_value)));
    }

    /**
     * Example: with "every group", a total of 3 and a running count of 2 return false, while 3 and
     * 3 return true; any other preference returns false.
     */
    private boolean isCutAtEnd(Context context, int totalLabelCount, int currentCount) {
        // With "every group" cutting, cut only after the last label of the job
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String prefForLabelCutting = sharedPreferences.getString(context.getString(R.string.brother_printer_label_cutting_preference_key),
                context.getString(R.string.brother_printer_label_cutting_default_value));
        return (TextUtils.equals(prefForLabelCutting,
                context.getString(R.string.brother_printer_label_cutting_every_group_value)) && totalLabelCount == currentCount);
    }

}
