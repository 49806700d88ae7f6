// Stand-in for the printer maker's library (com.norvazo), which can't be had: written from its
// callers in this app (BluetoothPort, the Citizen label printers), not from the real library.
package com.norvazo.jpos.printer;

import android.graphics.Bitmap;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;
import com.norvazo.request.android.RequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

/**
 * Builds CPCL command text and queues it on RequestQueue; RequestHandler sends it. Every call
 * queues one request: one or more CPCL lines, each ending in "\r\n", in US-ASCII except the
 * text/barcode data, which is encoded in {@link #TEXT_ENCODING}. A label is setForm(...), then
 * the layout calls, then printForm().
 *
 * <p>Status: {@link #printerCheck()} sends {@link #STATUS_REQUEST} (ESC 'h', 0x1B 0x68) and waits
 * at most {@link #STATUS_TIMEOUT_MILLIS} for the printer's answer: exactly one byte, whose bits
 * are {@link #CMP_STS_BUSY}, {@link #CMP_STS_PAPER_EMPTY}, {@link #CMP_STS_COVER_OPEN},
 * {@link #CMP_STS_BATTERY_LOW} (0x00 = ready). While a RequestHandler runs, the request is queued
 * behind the print data already queued (so it does not cut into a label) and the wait for it to
 * be written is bounded by {@link #SEND_TIMEOUT_MILLIS}; with no handler running it is written
 * directly. The answer is read from the port's input stream by polling available(), so a
 * silent printer never blocks the caller. Answers are not matched to requests: the first byte available after the
 * request has gone out (or one already waiting) is taken as the answer.
 */
public class CPCLPrinter {

    /* Rotation (first argument of printCPCLText/printCPCLBarcode); 1, 2, 3 are taken as quarter turns too. */
    public static final int CMP_CPCL_ROTATION_0 = 0;
    public static final int CMP_CPCL_ROTATION_90 = 90;
    public static final int CMP_CPCL_ROTATION_180 = 180;
    public static final int CMP_CPCL_ROTATION_270 = 270;

    /* setMedia: 0 label with gap, 1 black mark, 2 continuous (journal). */
    public static final int CMP_CPCL_LABEL = 0;
    public static final int CMP_CPCL_BLACKMARK = 1;
    public static final int CMP_CPCL_CONTINUOUS = 2;

    /* setJustification */
    public static final int CMP_CPCL_LEFT = 0;
    public static final int CMP_CPCL_CENTER = 1;
    public static final int CMP_CPCL_RIGHT = 2;

    /* printerCheck results */
    public static final int CMP_SUCCESS = 0;
    /** No answer within STATUS_TIMEOUT_MILLIS, or the exchange failed with an IOException. */
    public static final int CMP_STS_NO_RESPONSE_RESULT = -1;
    /** No port streams (never connected). */
    public static final int CMP_STS_NOT_CONNECTED_RESULT = -2;

    /* status() bits, as sent by the printer */
    public static final int CMP_STS_NORMAL = 0x00;
    public static final int CMP_STS_BUSY = 0x01;
    public static final int CMP_STS_PAPER_EMPTY = 0x02;
    public static final int CMP_STS_COVER_OPEN = 0x04;
    public static final int CMP_STS_BATTERY_LOW = 0x08;
    /**
     * status() when the printer gave no answer. Outside the byte range and with none of the four
     * bits above set, so it is non-zero (not available) without claiming a particular condition.
     */
    public static final int CMP_STS_NO_RESPONSE = 0x100;

    /** Status request: ESC 'h'. The printer answers with one status byte. */
    public static final byte[] STATUS_REQUEST = {0x1B, 0x68};
    public static final long STATUS_TIMEOUT_MILLIS = 1500;
    public static final long SEND_TIMEOUT_MILLIS = 5000;
    private static final long POLL_MILLIS = 10;

    public static final String TEXT_ENCODING = "ISO-8859-1";

    private static final String CRLF = "\r\n";

    /** One status exchange at a time across all instances (they share the port). */
    private static final Object STATUS_LOCK = new Object();

    private volatile int lastStatus = CMP_STS_NO_RESPONSE;

    private final RequestQueue queue = RequestQueue.getInstance();

    /* ---------------- form and settings ---------------- */

    /** "! offset hres vres height qty", the header that starts a label. */
    public void setForm(int offset, int horizontalRes, int verticalRes, int height, int quantity) {
        command("! " + offset + " " + horizontalRes + " " + verticalRes + " " + height + " " + quantity);
    }

    /** 0 -> GAP-SENSE (labels), 1 -> BAR-SENSE (black mark), 2 -> JOURNAL (continuous). */
    public void setMedia(int media) {
        switch (media) {
            case CMP_CPCL_BLACKMARK:
                command("BAR-SENSE");
                break;
            case CMP_CPCL_CONTINUOUS:
                command("JOURNAL");
                break;
            case CMP_CPCL_LABEL:
            default:
                command("GAP-SENSE");
                break;
        }
    }

    /** "CONTRAST n" (0 default .. 3 highest). */
    public void setContrast(int contrast) {
        command("CONTRAST " + contrast);
    }

    /** "SETMAG w h": magnifies the resident fonts of the TEXT lines that follow. */
    public void setMagnify(int width, int height) {
        command("SETMAG " + width + " " + height);
    }

    /** "SETMAG 0 0": back to unmagnified fonts. */
    public void resetMagnify() {
        command("SETMAG 0 0");
    }

    /** 0 -> LEFT, 1 -> CENTER, 2 -> RIGHT; applies to the fields that follow. */
    public void setJustification(int justification) {
        switch (justification) {
            case CMP_CPCL_CENTER:
                command("CENTER");
                break;
            case CMP_CPCL_RIGHT:
                command("RIGHT");
                break;
            case CMP_CPCL_LEFT:
            default:
                command("LEFT");
                break;
        }
    }

    /* ---------------- fields ---------------- */

    /**
     * "TEXT font size x y text" (T90/T180/T270 when rotated). A null text prints an empty field;
     * CR/LF in the text become spaces so they cannot end the command early. A non-zero count adds
     * "COUNT n" (the numeric part is changed by n on each further copy).
     */
    public void printCPCLText(int rotation, int font, int size, int x, int y, String text, int count)
            throws UnsupportedEncodingException {
        String head = textCommand(rotation) + " " + font + " " + size + " " + x + " " + y + " ";
        fieldWithData(head, text, count);
    }

    /** "LINE x0 y0 x1 y1 width". */
    public void printLine(int x0, int y0, int x1, int y1, int width) {
        command("LINE " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    /** "BOX x0 y0 x1 y1 width" (top-left and bottom-right corners, line width). */
    public void printBox(int x0, int y0, int x1, int y1, int width) {
        command("BOX " + x0 + " " + y0 + " " + x1 + " " + y1 + " " + width);
    }

    /**
     * "BARCODE type narrow ratio height x y data" (VBARCODE for 90/270). The type is the CPCL
     * symbology name ("39", "128", "93", "UPCA", "EAN13", "I2OF5", "CODABAR", ...), sent as given
     * (upper-cased, trimmed). ratio is the CPCL ratio code (0..4, 20..30). count as in
     * printCPCLText.
     */
    public void printCPCLBarcode(int rotation, String type, int narrowWidth, int ratio, int height,
                                 int x, int y, String data, int count) throws UnsupportedEncodingException {
        int r = normalizeRotation(rotation);
        String name = (r == 90 || r == 270) ? "VBARCODE" : "BARCODE";
        String symbology = type == null ? "128" : type.trim().toUpperCase(java.util.Locale.US);
        String head = name + " " + symbology + " " + narrowWidth + " " + ratio + " " + height + " "
                + x + " " + y + " ";
        fieldWithData(head, data, count);
    }

    /**
     * "EG widthBytes height x y hexdata": the bitmap as 1 bit per pixel, rows top to bottom, most
     * significant bit = leftmost pixel, 1 = black. A pixel is black when it is mostly opaque
     * (alpha >= 128) and its luminance is below 128.
     */
    public void printBitmap(Bitmap bitmap, int x, int y) {
        if (bitmap == null) {
            return;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int widthBytes = (width + 7) / 8;
        StringBuilder sb = new StringBuilder(32 + widthBytes * height * 2);
        sb.append("EG ").append(widthBytes).append(' ').append(height).append(' ')
                .append(x).append(' ').append(y).append(' ');
        int[] row = new int[width];
        for (int j = 0; j < height; j++) {
            bitmap.getPixels(row, 0, width, 0, j, width, 1);
            for (int b = 0; b < widthBytes; b++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int i = b * 8 + bit;
                    if (i < width && isBlack(row[i])) {
                        value |= 0x80 >> bit;
                    }
                }
                sb.append(HEX[value >> 4]).append(HEX[value & 0x0F]);
            }
        }
        command(sb.toString());
    }

    /** "FORM" then "PRINT": ends the label and prints it (quantity copies from setForm). */
    public void printForm() {
        queue.enqueue(("FORM" + CRLF + "PRINT" + CRLF).getBytes(StandardCharsets.US_ASCII));
    }

    /* ---------------- status ---------------- */

    /**
     * Asks the printer for its status once.
     *
     * @return 0 when the printer answered (the byte is then what status() reports),
     * -1 when it did not answer within STATUS_TIMEOUT_MILLIS or the exchange failed,
     * -2 when no port is connected
     */
    public int printerCheck() {
        synchronized (STATUS_LOCK) {
            PortMediator mediator = PortMediator.getInstance();
            InputStream is = mediator.getIs();
            OutputStream os = mediator.getOs();
            if (is == null || os == null) {
                lastStatus = CMP_STS_NO_RESPONSE;
                return CMP_STS_NOT_CONNECTED_RESULT;
            }
            try {
                byte[] request = STATUS_REQUEST.clone(); // own instance: queued requests go by identity
                if (RequestHandler.isRunning()) {
                    // In line with the print data, after whatever is queued: the app thread never
                    // writes to (or blocks on) the stream itself.
                    queue.enqueue(request);
                    if (!queue.awaitRemoved(request, SEND_TIMEOUT_MILLIS)) {
                        queue.remove(request);
                        lastStatus = CMP_STS_NO_RESPONSE;
                        return CMP_STS_NO_RESPONSE_RESULT;
                    }
                } else {
                    // Nobody else writes: send it directly.
                    synchronized (os) {
                        os.write(request);
                        os.flush();
                    }
                }
                long deadline = System.currentTimeMillis() + STATUS_TIMEOUT_MILLIS;
                while (true) {
                    if (is.available() > 0) {
                        int b = is.read();
                        if (b >= 0) {
                            lastStatus = b;
                            return CMP_SUCCESS;
                        }
                        break; // end of stream
                    }
                    if (System.currentTimeMillis() >= deadline) {
                        break;
                    }
                    Thread.sleep(POLL_MILLIS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                // closed stream or lost link: no answer
            }
            lastStatus = CMP_STS_NO_RESPONSE;
            return CMP_STS_NO_RESPONSE_RESULT;
        }
    }

    /**
     * Asks the printer (one printerCheck round trip) and returns its status byte (0 = ready, bits
     * CMP_STS_*), or CMP_STS_NO_RESPONSE (0x100) when it gave none.
     */
    public int status() {
        printerCheck();
        return lastStatus;
    }

    /* ---------------- helpers ---------------- */

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private static boolean isBlack(int argb) {
        int a = (argb >>> 24) & 0xFF;
        if (a < 128) {
            return false;
        }
        int r = (argb >> 16) & 0xFF;
        int g = (argb >> 8) & 0xFF;
        int b = argb & 0xFF;
        return (r * 299 + g * 587 + b * 114) / 1000 < 128;
    }

    private static int normalizeRotation(int rotation) {
        switch (rotation) {
            case 1:
            case 90:
                return 90;
            case 2:
            case 180:
                return 180;
            case 3:
            case 270:
                return 270;
            default:
                return 0;
        }
    }

    private static String textCommand(int rotation) {
        switch (normalizeRotation(rotation)) {
            case 90:
                return "T90";
            case 180:
                return "T180";
            case 270:
                return "T270";
            default:
                return "TEXT";
        }
    }

    private void fieldWithData(String head, String data, int count) throws UnsupportedEncodingException {
        String clean = data == null ? "" : data.replace('\r', ' ').replace('\n', ' ');
        byte[] headBytes = head.getBytes(StandardCharsets.US_ASCII);
        byte[] dataBytes = clean.getBytes(TEXT_ENCODING);
        String tail = CRLF + (count != 0 ? "COUNT " + count + CRLF : "");
        byte[] tailBytes = tail.getBytes(StandardCharsets.US_ASCII);
        byte[] request = new byte[headBytes.length + dataBytes.length + tailBytes.length];
        System.arraycopy(headBytes, 0, request, 0, headBytes.length);
        System.arraycopy(dataBytes, 0, request, headBytes.length, dataBytes.length);
        System.arraycopy(tailBytes, 0, request, headBytes.length + dataBytes.length, tailBytes.length);
        queue.enqueue(request);
    }

    private void command(String line) {
        queue.enqueue((line + CRLF).getBytes(StandardCharsets.US_ASCII));
    }
}
