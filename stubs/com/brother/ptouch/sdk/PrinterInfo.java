/*
 * Stand-in for the Brother print SDK (com.brother.ptouch.sdk), which cannot be had here. It lets
 * the app run without Brother devices and holds only the members the app uses. Printers are read
 * from the file named by the system property "brother.printers"; what they print is written to the
 * directory named by "brother.output". See Printer for the details.
 */
package com.brother.ptouch.sdk;

/**
 * Settings for the printer a Printer talks to and for the next print call. Only the fields and
 * enum values the app reads or sets are here.
 */
public class PrinterInfo {

    public enum Model {
        QL_710W,
        QL_720NW,
        QL_810W,
        QL_820NWB
    }

    public enum Port {
        NET,
        BLUETOOTH
    }

    public enum PaperSize {
        CUSTOM
    }

    public enum Orientation {
        LANDSCAPE,
        PORTRAIT
    }

    public enum Halftone {
        PATTERNDITHER
    }

    public enum PrintMode {
        FIT_TO_PAGE
    }

    public enum PjFeedMode {
        PJ_FEED_MODE_FIXEDPAGE
    }

    public enum Align {
        LEFT,
        CENTER
    }

    public enum VAlign {
        TOP
    }

    public enum PrintQuality {
        DOUBLE_SPEED
    }

    public enum ErrorCode {
        ERROR_NONE,
        ERROR_COVER_OPEN,
        ERROR_NO_CASSETTE,
        ERROR_WRONG_LABEL,
        /** The printer addressed by port and ipAddress or macAddress is not in the printer list. */
        ERROR_COMMUNICATION_ERROR
    }

    public static class Margin {
        public int left;
        public int top;
    }

    public Model printerModel;
    public Port port;
    /** Used when port is NET. */
    public String ipAddress;
    /** Used when port is BLUETOOTH. */
    public String macAddress;

    /** Ordinal of a LabelInfo.QL700 constant. */
    public int labelNameIndex = -1;
    public PaperSize paperSize;
    public Orientation orientation;
    public int numberOfCopies = 1;
    public boolean isAutoCut = true;
    public boolean isCutAtEnd;
    public Halftone halftone;
    public PrintMode printMode;
    public PrintQuality printQuality;
    public String workPath;

    public boolean pjCarbon;
    public int pjDensity;
    public PjFeedMode pjFeedMode;
    public Align align;
    public VAlign valign;
    public final Margin margin = new Margin();
    public int customPaperWidth;
    public int customPaperLength;
    public int customFeed;
    public Align paperPosition;
    public int rjDensity;
    public boolean rotate180;
    public boolean peelMode;
}
