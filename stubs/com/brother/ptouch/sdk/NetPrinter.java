/*
 * Stand-in for the Brother print SDK (com.brother.ptouch.sdk), which cannot be had here. It lets
 * the app run without Brother devices and holds only the members the app uses. Printers are read
 * from the file named by the system property "brother.printers"; what they print is written to the
 * directory named by "brother.output". See Printer for the details.
 */
package com.brother.ptouch.sdk;

/**
 * A printer found on the network: one line of the printer list.
 */
public class NetPrinter {

    public String ipAddress;
    public String macAddress;
    public String modelName;
    public String location;
    public String serNo;
}
