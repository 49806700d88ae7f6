/*
 * Stand-in for the Brother print SDK (com.brother.ptouch.sdk), which cannot be had here. It lets
 * the app run without Brother devices and holds only the members the app uses. Printers are read
 * from the file named by the system property "brother.printers"; what they print is written to the
 * directory named by "brother.output". See Printer for the details.
 */
package com.brother.ptouch.sdk;

/**
 * Result of a status query or a print call.
 */
public class PrinterStatus {

    public PrinterInfo.ErrorCode errorCode = PrinterInfo.ErrorCode.ERROR_NONE;
}
