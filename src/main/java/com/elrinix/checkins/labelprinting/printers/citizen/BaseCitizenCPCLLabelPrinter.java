/*
 * Drives a Citizen label printer through one shared CPCLPrinter, which is created lazily under a
 * lock and used by every method. It builds name labels and security labels from key/value
 * parameter maps, and prints PDF files by rendering each page to a bitmap. printLabels and
 * printPdfLabels wrap each job between startProcessingJob and finishProcessingJob on the queue
 * manager, and the PDF work runs on the disk IO executor. Each label or page follows the same
 * order: setForm, setMedia, setPrinterContrast, the drawing commands, then initiatePrinting.
 * initiatePrinting calls the subclass hook, applies the stored density preference as contrast and
 * sends printForm.
 */
package com.elrinix.checkins.labelprinting.printers.citizen;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.norvazo.jpos.printer.CPCLPrinter;
import com.elrinix.checkins.R;
import com.elrinix.checkins.labelprinting.BasePCOLabelPrinter;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;
import com.elrinix.checkins.utils.ExecutorProvider;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

abstract public class BaseCitizenCPCLLabelPrinter extends BasePCOLabelPrinter {

    private static final String TAG = BaseCitizenCPCLLabelPrinter.class.getSimpleName();

    private static final boolean DEBUG_LOGGING = false;

    public static final String MANUFACTURER_NAME = "Citizen";

    /**
     * Label geometry in printer coordinates. The horizontal size is both the bitmap width and the
     * form width for PDF pages. The vertical size and page height are passed to every setForm
     * call.
     */
    private final static int LABEL_HORIZONTAL_SIZE = 576;
    private final static int LABEL_PAGE_HEIGHT = 441;
    private final static int LABEL_VERTICAL_SIZE = 376;
    // Reduce image height to provide margin on bottom
    private final static int LABEL_VERTICAL_SIZE_IMAGE_MARGIN = 10;

    /**
     * Font type and size pairs for printCPCLText. The date and checked-in-by lines combine the
     * answers font type with the location size, which are both 0.
     */
    private final static int CI_LABEL_NAME_FONT_TYPE = 4;
    private final static int CI_LABEL_NAME_FONT_SIZE = 0;
    private final static int CI_LABEL_ANSWERS_FONT_TYPE = 5;
    private final static int CI_LABEL_ANSWERS_FONT_SIZE = 0;
    private final static int CI_LABEL_LOCATION_FONT_TYPE = 4;
    private final static int CI_LABEL_LOCATION_FONT_SIZE = 0;
    private final static int CI_LABEL_LINE_WIDTH = 1;
    private final static int CI_LABEL_LINE_LENGTH = 452;

    /**
     * Name-label rows from top to bottom, all starting at the same left x. The medical line is
     * placed relative to CI_LABEL_ANSWERS_Y rather than at a fixed row.
     */
    private final static int CI_LABEL_LEFT_X = 20;
    private final static int CI_LABEL_FIRST_NAME_Y = 1;
    private final static int CI_LABEL_LAST_NAME_Y = 125;
    private final static int CI_LABEL_LINE_Y = 178;
    private final static int CI_LABEL_LOCATION_Y = 188;
    private final static int CI_LABEL_DATE_Y = 238;
    private final static int CI_LABEL_CHECKED_IN_BY_Y = 268;
    private final static int CI_LABEL_ANSWERS_Y = 298;

    private final static int CI_LABEL_SECURITY_X = 500;

    /**
     * The security column spans x 468 to 561. The number box uses 357 to 471 when the security
     * column is present, and 447 to 561 when it is not.
     */
    private final static int CI_LABEL_BOX_LEFT_X = 468;
    private final static int CI_LABEL_BOX_RIGHT_X = 561;
    private final static int CI_NUMBER_BOX_LEFT_X = 357;
    private final static int CI_NUMBER_BOX_RIGHT_X = 471;

    /**
     * Read only through getCPCLPrinter, so after the first call every method shares the same
     * instance and its pending form state.
     */
    private CPCLPrinter cpclPrinter = null;
    private final Object cpclPrinterLock = new Object();

    protected Thread printerRequestHandlerThread;

    public BaseCitizenCPCLLabelPrinter() {
        super();
    }

    /**
     * The device argument is ignored. The result is normal only when printerCheck returns exactly
     * 0.
     */
    @Override
    public int refreshPrinterStatus(final PrinterConnectionDevice printerConnectionDevice) {
        // A printer check result of 0 means the printer status could be retrieved
        return getCPCLPrinter().printerCheck() == 0 ? DEVICE_STATUS_NORMAL : DEVICE_STATUS_NOT_NORMAL;
    }

    /**
     * Decodes the status bit flags, and each set bit appends one CRLF-terminated line. For
     * example, 0x06 gives "Paper empty\r\nCover open\r\n". A nonzero status with none of the four
     * low bits set, such as 0x10, returns an empty string.
     */
    @Override
    public String getPrinterStatus(final PrinterConnectionDevice printerConnectionDevice) {
        String currentPrinterStatusStr = "";
        int currentPrinterStatus = getCPCLPrinter().status();
        if (currentPrinterStatus == 0) {
            return "Normal";
        }
        if ((currentPrinterStatus & 0x01) > 0) {
            currentPrinterStatusStr += "Busy\r\n";
        }
        if ((currentPrinterStatus & 0x02) > 0) {
            currentPrinterStatusStr += "Paper empty\r\n";
        }
        if ((currentPrinterStatus & 0x04) > 0) {
            currentPrinterStatusStr += "Cover open\r\n";
        }
        if ((currentPrinterStatus & 0x08) > 0) {
            currentPrinterStatusStr += "Battery low\r\n";
        }
        return currentPrinterStatusStr;
    }

    @Override
    public String manufacturerName() {
        return MANUFACTURER_NAME;
    }

    /**
     * The lock ensures that two threads calling this together cannot each create their own
     * printer.
     */
    private CPCLPrinter getCPCLPrinter() {
        synchronized (cpclPrinterLock) {
            if (cpclPrinter == null) {
                cpclPrinter = new CPCLPrinter();
            }
        }
        return cpclPrinter;
    }

    protected boolean isPrinterAvailable() {
        return getCPCLPrinter() != null && getCPCLPrinter().status() == 0;
    }

    /**
     * Contrast 0 is only provisional, because initiatePrinting resets contrast from the preference
     * just before printForm.
     */
    private void setPrinterContrast() {
        getCPCLPrinter().setContrast(0);
    }

    /**
     * Draws the name label onto the current form and sends it with initiatePrinting. The security
     * column and the number box are drawn only when their parameters are non-empty, and the line
     * and number box adjust to whether the security column exists.
     */
    private void printNameLabel(final Context context, final Map<String, String> printParameters) throws UnsupportedEncodingException {
        int quantity = 1;

        // A missing, empty or non-numeric quantity falls back to 1. A value of "3" is passed to
        // setForm as 3.
        if (!TextUtils.isEmpty(printParameters.get(PARAMETER_KEY_QUANTITY))) {
            try {
                quantity = Integer.valueOf(printParameters.get(PARAMETER_KEY_QUANTITY));
            } catch (NumberFormatException e) {
                quantity = 1;
            }
        }

        // getParameter maps a missing key to "", so a missing code and an empty code both mean
        // nothing is printed.
        boolean hasSecurityToPrint = !getParameter(printParameters, PARAMETER_KEY_SECURITY_CODE).equals("");
        boolean hasNumberToPrint = !getParameter(printParameters, PARAMETER_KEY_CHECK_IN_NUMBER).equals("");

        getCPCLPrinter().setForm(0, 606, LABEL_VERTICAL_SIZE, LABEL_PAGE_HEIGHT, quantity);
        getCPCLPrinter().setMedia(0);

        setPrinterContrast();

        // Name
        getCPCLPrinter().setMagnify(0x02, 0x03);
        // Only the first name is enlarged (2 by 3), because magnification is reset before the last
        // name is drawn.
        getCPCLPrinter().printCPCLText(0, CI_LABEL_NAME_FONT_TYPE, CI_LABEL_NAME_FONT_SIZE, CI_LABEL_LEFT_X, CI_LABEL_FIRST_NAME_Y, printParameters.get(PARAMETER_KEY_FIRST_NAME), 0);
        getCPCLPrinter().resetMagnify();
        getCPCLPrinter().printCPCLText(0, CI_LABEL_NAME_FONT_TYPE, CI_LABEL_NAME_FONT_SIZE, CI_LABEL_LEFT_X, CI_LABEL_LAST_NAME_Y, printParameters.get(PARAMETER_KEY_LAST_NAME), 0);

        // CHILD CI line
        int lineRightX = CI_LABEL_LINE_LENGTH;
        // With no security column, the line grows from 452 to 556, which brings it close to the
        // label's right box edge at 561.
        if (!hasSecurityToPrint){
            lineRightX += 104;
        }
        getCPCLPrinter().printLine(CI_LABEL_LEFT_X, CI_LABEL_LINE_Y, lineRightX, CI_LABEL_LINE_Y, CI_LABEL_LINE_WIDTH);

        getCPCLPrinter().printCPCLText(0, CI_LABEL_LOCATION_FONT_TYPE, CI_LABEL_LOCATION_FONT_SIZE, CI_LABEL_LEFT_X, CI_LABEL_LOCATION_Y, printParameters.get(PARAMETER_KEY_LOCATION_NAME), 0);
        getCPCLPrinter().printCPCLText(0, CI_LABEL_ANSWERS_FONT_TYPE, CI_LABEL_LOCATION_FONT_SIZE, CI_LABEL_LEFT_X, CI_LABEL_DATE_Y, printParameters.get(PARAMETER_KEY_DATE), 0);

        String checkedInByName = printParameters.get(PARAMETER_KEY_CHECKED_IN_BY);

        String checkedInBy = null;
        // With a name of "Ann", the text becomes "Ann, " followed by the phone parameter. An empty
        // or missing name is passed through unchanged.
        if (!TextUtils.isEmpty(checkedInByName)) {
            checkedInBy = checkedInByName + ", " + printParameters.get(PARAMETER_KEY_CHECKED_IN_BY_PHONE);
        } else {
            checkedInBy = checkedInByName;
        }
        getCPCLPrinter().printCPCLText(0, CI_LABEL_ANSWERS_FONT_TYPE, CI_LABEL_LOCATION_FONT_SIZE, CI_LABEL_LEFT_X, CI_LABEL_CHECKED_IN_BY_Y, checkedInBy, 0);
        // Medical notes go at y 298 when there are no answers, or 30 lower at 328 when answers
        // take that row.
        int nextLineY = CI_LABEL_ANSWERS_Y;
        // Answers, then medical notes below them
        if (!TextUtils.isEmpty(printParameters.get(PARAMETER_KEY_ANSWERS))) {
            getCPCLPrinter().printCPCLText(0, CI_LABEL_ANSWERS_FONT_TYPE, CI_LABEL_ANSWERS_FONT_SIZE, CI_LABEL_LEFT_X, nextLineY, printParameters.get(PARAMETER_KEY_ANSWERS), 0);
            nextLineY += 30;
        }

        getCPCLPrinter().printCPCLText(0, CI_LABEL_ANSWERS_FONT_TYPE, CI_LABEL_ANSWERS_FONT_SIZE, CI_LABEL_LEFT_X, nextLineY, printParameters.get(PARAMETER_KEY_MEDICAL), 0);

        // Security code, printed one character per row
        if (hasSecurityToPrint) {
            // Each character gets its own row at x 500, with rows starting at y 10 and 82 apart. A
            // four-character code therefore lands at y 10, 92, 174 and 256, all inside the box
            // that ends at 336. The loop runs only to the trimmed length of the code.
            int securitySpacing = 10;
            String securityCode = printParameters.get(PARAMETER_KEY_SECURITY_CODE);
            if (securityCode != null) {
                for (int idx = 0; idx < TextUtils.getTrimmedLength(securityCode); idx++) {
                    String ch = securityCode.substring(idx, idx + 1);
                    getCPCLPrinter().setMagnify(0x03, 0x03);
                    getCPCLPrinter().printCPCLText(0, 7, 0, CI_LABEL_SECURITY_X, securitySpacing, ch, 0);
                    securitySpacing += 82;
                }
            }
            getCPCLPrinter().resetMagnify();
            getCPCLPrinter().printBox(CI_LABEL_BOX_LEFT_X, 0, CI_LABEL_BOX_RIGHT_X, 336, 3);
        }

        // Number
        if (hasNumberToPrint) {
            String checkInNumber = getParameter(printParameters, PARAMETER_KEY_CHECK_IN_NUMBER);

            int left;
            int right;
            if (hasSecurityToPrint) {
                left = CI_NUMBER_BOX_LEFT_X;
                right = CI_NUMBER_BOX_RIGHT_X;
            } else {
                left = 447;
                right = CI_LABEL_BOX_RIGHT_X;
            }

            // Both layouts give a 114-wide box and 28 per digit. For "12", the text is 56 wide and
            // starts at 357 + (114 - 56) / 2 = 386. Five or more digits produce a negative offset,
            // so the text starts left of the box.
            int boxWidth = right - left;

            int singleDigitSpace = (boxWidth / 4);
            int checkNumberSpace = checkInNumber.length() * singleDigitSpace;

            int xPosToStartDrawingCheckinNumber = left + ((boxWidth - checkNumberSpace)/2);

            getCPCLPrinter().printCPCLText(0, 4, 0, xPosToStartDrawingCheckinNumber, 286, checkInNumber, 0);
            getCPCLPrinter().printBox(left, 280, right, 336, 3);
        }

        // Sends this label as its own form, so each map in a batch becomes a separate print job on
        // the printer.
        initiatePrinting(context);

    }

    /**
     * Prints the date, an optional list of numbers, the enlarged security code with its Code 39
     * barcode, a fixed message and a framing box. It then sends the form with initiatePrinting.
     */
    private void printSecurityLabel(final Context context, final Map<String, String> printParameters) throws UnsupportedEncodingException {

        int quantity = 1;

        if (!TextUtils.isEmpty(printParameters.get(PARAMETER_KEY_QUANTITY))) {
            try {
                quantity = Integer.valueOf(printParameters.get(PARAMETER_KEY_QUANTITY));
            } catch (NumberFormatException e) {
                quantity = 1;
            }
        }

        getCPCLPrinter().setForm(0, 606, LABEL_VERTICAL_SIZE, LABEL_PAGE_HEIGHT, quantity);

        getCPCLPrinter().setMedia(0);
        getCPCLPrinter().setJustification(1);

        setPrinterContrast();

        getCPCLPrinter().printCPCLText(0, 4, 0, 20, 1, printParameters.get(PARAMETER_KEY_DATE), 0);

        String numberList = getParameter(printParameters, PARAMETER_KEY_NUMBER_LIST);
        String numberListWrap = "";

        // A list of up to 40 characters sits on one line at y 56. A longer list starts at y 47,
        // and any wrapped part goes 22 lower at y 69.
        if (!numberList.equals("")) {

            int listPos = 47;

            if (numberList.length() > 40) {
                // Wrap the list onto a second line once the first line would exceed 40 characters
                String[] words = numberList.split("\\s+");
                if (words.length > 0) {
                    String newList = words[0];
                    boolean wrapped = false;
                    // This is a greedy wrap. Words are added to the first line until the next word
                    // would push it past 40 characters, and every remaining word goes to the
                    // second line whatever its length. For example, five 9-character words make 49
                    // characters, which splits into 39 characters plus the fifth word. A single
                    // word longer than 40 characters never wraps.
                    for (int i = 1; i < words.length; i++) {
                        String extendedLine = newList + " " + words[i];
                        if (!wrapped && extendedLine.length() > 40) {
                            numberList = newList;
                            newList = words[i];
                            wrapped = true;
                        } else {
                            newList = extendedLine;
                        }
                    }
                    if (wrapped) {
                        numberListWrap = newList;
                    }
                }
            } else {
                listPos = 56;
            }

            getCPCLPrinter().printCPCLText(0, 5, 0, 20, listPos, numberList, 0);

            if (!numberListWrap.equals("")) {
                getCPCLPrinter().printCPCLText(0, 5, 0, 20, listPos + 22, numberListWrap, 0);
            }

        }

        // Only the security code text is enlarged 3 by 3. The barcode below it encodes the same
        // parameter.
        getCPCLPrinter().setMagnify(0x03, 0x03);
        getCPCLPrinter().printCPCLText(0, 4, 1, 20, 95, printParameters.get(PARAMETER_KEY_SECURITY_CODE), 0);
        getCPCLPrinter().resetMagnify();
        getCPCLPrinter().printCPCLBarcode(0, "39", 2, 1, 55, -5, 220, printParameters.get(PARAMETER_KEY_SECURITY_CODE), 0);
        getCPCLPrinter().printCPCLText(0, 5, 0, 20, 310, SECURITY_LABEL_MESSAGE, 0);
        // Justification is returned to 0 before the box and before the next label's drawing
        // commands.
        getCPCLPrinter().setJustification(0);
        getCPCLPrinter().printBox(60, 100, 511, 290, 3);

        initiatePrinting(context);

    }

    private String getParameter(Map<String, String> parameters, String key) {
        String parameter = parameters.get(key);
        return parameter == null ? "" : parameter;
    }

    /**
     * Sends each map to the builder for its label type, and maps with a missing or unknown type
     * are skipped. An exception from one label stops the rest of the batch and skips
     * finishProcessingJob.
     */
    @Override
    protected void printLabels(final Context context, final PrinterConnectionDevice device,
                               final List<Map<String, String>> printParametersList) throws UnsupportedEncodingException {
        pcoPrintQueueManager.startProcessingJob(context);

        for (Map<String, String> printParameters: printParametersList) {

            String labelType = printParameters.get(PARAMETER_LABEL_TYPE);
            if (NAME_LABEL_TYPE.equals(labelType)) {
                printNameLabel(context, printParameters);
            } else if (SECURITY_LABEL_TYPE.equals(labelType)) {
                printSecurityLabel(context, printParameters);
            }
        }

        pcoPrintQueueManager.finishProcessingJob(context);
    }

    /**
     * The hook runs first. Contrast is then set to 1 when the high-density preference is on, or 0
     * otherwise (the default is off). This overrides the earlier setPrinterContrast call, and
     * contrast must be set before printForm sends the form.
     */
    private void initiatePrinting(Context context) throws UnsupportedEncodingException {
        onInitiatingPrinting();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean cpclHighDensity = sp.getBoolean(context.getString(R.string.high_density_for_citizen_printer_preference_key), false);
        getCPCLPrinter().setContrast(cpclHighDensity ? 1 : 0);
        getCPCLPrinter().printForm();
    }

    /**
     * Subclasses run this before every form is sent, once per label and once per PDF page.
     */
    abstract protected void onInitiatingPrinting();

    /**
     * The job is started on the calling thread, but rendering runs on the disk IO executor. The
     * finally block ends the job even when printing fails, and errors are only logged. The PDF is
     * deleted only after every page has printed without an exception.
     */
    @Override
    protected void printPdfLabels(final Context context, final PrinterConnectionDevice device, final String pdfLocation) {
        pcoPrintQueueManager.startProcessingJob(context);

        ExecutorProvider.getInstance().getDiskIOExecutor().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    File pdfFile = new File(pdfLocation);
                    printPdfPages(pdfFile, context);
                    if (pdfFile.exists()) {
                        pdfFile.delete();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error printing PDF file: " + e.getMessage());
                } finally {
                    pcoPrintQueueManager.finishProcessingJob(context);
                }
            }
        });

    }

    /**
     * One 576 by 366 bitmap (the label height less a 10-unit bottom margin) is reused for every
     * page. Each page opens its own form with quantity 1 and is sent separately. A PDF with zero
     * pages prints nothing.
     */
    private void printPdfPages(File pdfFile, Context context) throws IOException {
        PdfRenderer pdfRenderer = null;
        ParcelFileDescriptor fileDescriptor = null;
        try {
            // create a bitmap to render to with the size of our label less the bottom margin
            Bitmap bitmap = Bitmap.createBitmap(LABEL_HORIZONTAL_SIZE, LABEL_VERTICAL_SIZE - LABEL_VERTICAL_SIZE_IMAGE_MARGIN, Bitmap.Config.ARGB_8888);

            fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
            pdfRenderer = new PdfRenderer(fileDescriptor);
            int totalPages = pdfRenderer.getPageCount();
            // The page number counts from 1, so openPage receives page - 1 to stay within the
            // renderer's 0-based range.
            for (int page = 1; page <= totalPages; page++) {
                getCPCLPrinter().setForm(0, LABEL_HORIZONTAL_SIZE, LABEL_VERTICAL_SIZE, LABEL_PAGE_HEIGHT, 1);
                getCPCLPrinter().setMedia(0);

                setPrinterContrast();

                PdfRenderer.Page currentPage = pdfRenderer.openPage(page - 1);
                // The bitmap is cleared to white before each render so that the previous page's
                // pixels and the bitmap's initial transparency do not reach the printer.
                Canvas canvas = new Canvas(bitmap);

                // fill the canvas with white
                canvas.drawColor(Color.WHITE);

                currentPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);

                // close the page
                currentPage.close();

                // draw our bitmap to the printer
                getCPCLPrinter().printBitmap(bitmap, 0, 0);

                // print the page
                initiatePrinting(context);
            }

            bitmap.recycle();

        } finally {
            // A failed page reaches the caller, which then keeps the PDF.
            if (pdfRenderer != null) {
                // Close failures are logged rather than thrown, so an exception from printing a
                // page still reaches the caller. The renderer is closed before the descriptor it
                // reads from.
                try {
                    pdfRenderer.close();
                } catch (Exception e) {
                    Log.e(TAG, "Error closing PDR renderer: " + e.getMessage());
                }
            }

            if (fileDescriptor != null) {
                try {
                    fileDescriptor.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing file descriptor: " + e.getMessage());
                }
            }
        }
    }

}
