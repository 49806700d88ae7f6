/*
 * Stand-in for the Brother print SDK (com.brother.ptouch.sdk), which cannot be had here. It lets
 * the app run without Brother devices and holds only the members the app uses. Printers are read
 * from the file named by the system property "brother.printers"; what they print is written to the
 * directory named by "brother.output". See Printer for the details.
 */
package com.brother.ptouch.sdk;

import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A connection to one Brother printer, chosen by the port, ipAddress and macAddress of the
 * PrinterInfo last given to setPrinterInfo.
 *
 * <p>Which printers exist comes from the plain text file named by the system property
 * "brother.printers", read again on every call. One printer per line, fields separated by tabs
 * (or by commas when the line has no tab), surrounding spaces ignored:
 * <pre>
 * IP address, MAC address, model name, location, serial number, loaded label
 * </pre>
 * The label is the name of a LabelInfo.QL700 constant (any case). Missing trailing fields and
 * empty fields are allowed; an empty IP address keeps the printer out of network discovery, and an
 * empty or unknown label means no label is loaded (labelNameIndex -1). Blank lines and lines
 * starting with # are skipped. Without the property or the file there are no printers.
 *
 * <p>A NET printer is the listed one whose IP address equals printerInfo.ipAddress; a BLUETOOTH
 * printer is the listed one whose MAC address equals printerInfo.macAddress (case ignored), and
 * needs an adapter given to setBluetooth. A printer that is not listed reports
 * ERROR_COMMUNICATION_ERROR.
 *
 * <p>Printing goes to the directory named by the system property "brother.output" (created when
 * missing). printImage writes the bitmap as label-NNNN.png, and both printImage and printPdfFile
 * append one line to print-log.txt there, tab-separated key=value fields:
 * <pre>
 * kind=image|pdf file=... page=N copies=N isAutoCut=B isCutAtEnd=B orientation=... label=... printer=ADDRESS
 * </pre>
 * Without the property, print calls still succeed but leave no trace.
 */
public class Printer {

    public static final String PRINTERS_PROPERTY = "brother.printers";
    public static final String OUTPUT_PROPERTY = "brother.output";
    public static final String PRINT_LOG_FILE_NAME = "print-log.txt";

    /** Serialises writes to the output directory across all Printer instances. */
    private static final Object OUTPUT_LOCK = new Object();

    private PrinterInfo printerInfo = new PrinterInfo();
    private BluetoothAdapter bluetoothAdapter;

    /**
     * The listed network printers (those with an IP address) whose model name ends with
     * modelName. Never null.
     */
    public NetPrinter[] getNetPrinters(String modelName) {
        List<NetPrinter> found = new ArrayList<>();
        String wanted = modelName == null ? "" : modelName.trim();
        for (ListedPrinter listed : readPrinterList()) {
            if (!listed.netPrinter.ipAddress.isEmpty()
                    && listed.netPrinter.modelName.endsWith(wanted)) {
                found.add(listed.netPrinter);
            }
        }
        return found.toArray(new NetPrinter[0]);
    }

    /**
     * The listed printer at ipAddress, or null when there is none.
     */
    public NetPrinter getNetPrinterInfo(String ipAddress) {
        for (ListedPrinter listed : readPrinterList()) {
            if (sameAddress(ipAddress, listed.netPrinter.ipAddress)) {
                return listed.netPrinter;
            }
        }
        return null;
    }

    public void setBluetooth(BluetoothAdapter bluetoothAdapter) {
        this.bluetoothAdapter = bluetoothAdapter;
    }

    /**
     * True when the printer described by the current PrinterInfo is listed.
     */
    public boolean startCommunication() {
        // The real SDK opens a connection to the printer here and fails when it cannot reach it.
        // This stub opens nothing, so the call succeeds for any listed printer even when no device
        // exists.
        return findPrinter() != null;
    }

    /**
     * In the real SDK this closes the connection that startCommunication opened. Here there is no
     * connection, so the call has no effect.
     */
    public void endCommunication() {
        // Nothing is held open between calls.
    }

    /**
     * The label loaded in the printer, labelNameIndex -1 when none is known or the printer is not
     * listed.
     */
    public LabelInfo getLabelInfo() {
        LabelInfo labelInfo = new LabelInfo();
        ListedPrinter listed = findPrinter();
        if (listed != null) {
            labelInfo.labelNameIndex = listed.labelNameIndex;
        }
        return labelInfo;
    }

    public PrinterInfo getPrinterInfo() {
        return printerInfo;
    }

    public void setPrinterInfo(PrinterInfo printerInfo) {
        this.printerInfo = printerInfo;
    }

    public PrinterStatus getPrinterStatus() {
        // The real SDK reads the printer's state and can report conditions such as an open cover
        // or a missing roll. This stub only ever gives ERROR_NONE for a listed printer and
        // ERROR_COMMUNICATION_ERROR otherwise.
        return statusOf(findPrinter());
    }

    /**
     * Prints one bitmap with the current PrinterInfo: saves it as a PNG in the output directory
     * and logs the call.
     */
    public PrinterStatus printImage(Bitmap bitmap) {
        ListedPrinter listed = findPrinter();
        PrinterStatus status = statusOf(listed);
        if (listed == null) {
            return status;
        }
        if (bitmap == null) {
            throw new IllegalArgumentException("printImage needs a bitmap");
        }
        File outputDirectory = outputDirectory();
        if (outputDirectory == null) {
            return status;
        }
        synchronized (OUTPUT_LOCK) {
            // One PNG is written whatever numberOfCopies says. The real SDK prints that many
            // labels, while here the count only reaches the log line.
            File imageFile = nextImageFile(outputDirectory);
            try (OutputStream out = new FileOutputStream(imageFile)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Bitmap.compress failed for " + imageFile);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            appendToLog(outputDirectory, "image", imageFile.getName(), 1, listed);
        }
        return status;
    }

    /**
     * Number of pages in the PDF file at path, 0 when it cannot be read. Apache PDFBox reads the
     * file (android.graphics.pdf.PdfRenderer does not run under Robolectric).
     */
    public int getPDFFilePages(String path) {
        if (path == null || !new File(path).isFile()) {
            return 0;
        }
        try (PDDocument document = Loader.loadPDF(new File(path))) {
            return document.getNumberOfPages();
        } catch (IOException e) {
            return 0;
        }
    }

    /**
     * Prints one page (numbered from 1) of the PDF file at path with the current PrinterInfo:
     * logs the call. The page must exist in the file.
     */
    public PrinterStatus printPdfFile(String path, int page) {
        ListedPrinter listed = findPrinter();
        PrinterStatus status = statusOf(listed);
        if (listed == null) {
            return status;
        }
        int pageCount = getPDFFilePages(path);
        if (page < 1 || page > pageCount) {
            throw new IllegalArgumentException("No page " + page + " in " + path
                    + " (" + pageCount + " pages)");
        }
        File outputDirectory = outputDirectory();
        if (outputDirectory == null) {
            return status;
        }
        synchronized (OUTPUT_LOCK) {
            // The real SDK renders and prints the page. Here only the log line is written, and no
            // image of the page is kept.
            appendToLog(outputDirectory, "pdf", path, page, listed);
        }
        return status;
    }

    // ---- the printer list ----

    private static class ListedPrinter {
        final NetPrinter netPrinter = new NetPrinter();
        String labelName = "";
        int labelNameIndex = -1;
    }

    private static List<ListedPrinter> readPrinterList() {
        List<ListedPrinter> printers = new ArrayList<>();
        String listPath = System.getProperty(PRINTERS_PROPERTY);
        if (listPath == null || listPath.trim().isEmpty()) {
            return printers;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(new File(listPath.trim()).toPath(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return printers;
        }
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            String[] fields = line.split(line.indexOf('\t') >= 0 ? "\t" : ",", -1);
            ListedPrinter listed = new ListedPrinter();
            listed.netPrinter.ipAddress = field(fields, 0);
            listed.netPrinter.macAddress = field(fields, 1);
            listed.netPrinter.modelName = field(fields, 2);
            listed.netPrinter.location = field(fields, 3);
            listed.netPrinter.serNo = field(fields, 4);
            String label = field(fields, 5);
            for (LabelInfo.QL700 value : LabelInfo.QL700.values()) {
                if (value.name().equalsIgnoreCase(label)) {
                    listed.labelName = value.name();
                    listed.labelNameIndex = value.ordinal();
                }
            }
            printers.add(listed);
        }
        return printers;
    }

    private static String field(String[] fields, int index) {
        return index < fields.length ? fields[index].trim() : "";
    }

    private static boolean sameAddress(String wanted, String listed) {
        return wanted != null && !wanted.trim().isEmpty() && listed != null
                && wanted.trim().equalsIgnoreCase(listed.trim());
    }

    /**
     * The listed printer that the current PrinterInfo addresses, or null.
     */
    private ListedPrinter findPrinter() {
        PrinterInfo info = printerInfo;
        if (info == null || info.port == null) {
            return null;
        }
        if (info.port == PrinterInfo.Port.BLUETOOTH && bluetoothAdapter == null) {
            return null;
        }
        for (ListedPrinter listed : readPrinterList()) {
            if (info.port == PrinterInfo.Port.NET
                    ? sameAddress(info.ipAddress, listed.netPrinter.ipAddress)
                    : sameAddress(info.macAddress, listed.netPrinter.macAddress)) {
                return listed;
            }
        }
        return null;
    }

    private static PrinterStatus statusOf(ListedPrinter listed) {
        PrinterStatus status = new PrinterStatus();
        status.errorCode = listed != null
                ? PrinterInfo.ErrorCode.ERROR_NONE
                : PrinterInfo.ErrorCode.ERROR_COMMUNICATION_ERROR;
        return status;
    }

    // ---- output ----

    private static File outputDirectory() {
        String outputPath = System.getProperty(OUTPUT_PROPERTY);
        if (outputPath == null || outputPath.trim().isEmpty()) {
            return null;
        }
        File directory = new File(outputPath.trim());
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new UncheckedIOException(new IOException("Cannot create " + directory));
        }
        return directory;
    }

    private static File nextImageFile(File directory) {
        for (int number = 1; ; number++) {
            File file = new File(directory, String.format(Locale.US, "label-%04d.png", number));
            if (!file.exists()) {
                return file;
            }
        }
    }

    private void appendToLog(File directory, String kind, String fileName, int page,
                             ListedPrinter listed) {
        PrinterInfo info = printerInfo;
        String label = info.labelNameIndex >= 0
                && info.labelNameIndex < LabelInfo.QL700.values().length
                ? LabelInfo.QL700.values()[info.labelNameIndex].name()
                : String.valueOf(info.labelNameIndex);
        String address = info.port == PrinterInfo.Port.NET
                ? listed.netPrinter.ipAddress : listed.netPrinter.macAddress;
        String line = "kind=" + kind
                + "\tfile=" + clean(fileName)
                + "\tpage=" + page
                + "\tcopies=" + info.numberOfCopies
                + "\tisAutoCut=" + info.isAutoCut
                + "\tisCutAtEnd=" + info.isCutAtEnd
                + "\torientation=" + info.orientation
                + "\tlabel=" + label
                + "\tprinter=" + clean(address)
                + "\n";
        File log = new File(directory, PRINT_LOG_FILE_NAME);
        try (Writer writer = Files.newBufferedWriter(log.toPath(), StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
            writer.write(line);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String clean(String value) {
        return value == null ? "" : value.replaceAll("[\t\r\n]", " ");
    }
}
