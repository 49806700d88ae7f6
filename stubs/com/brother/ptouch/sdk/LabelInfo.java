/*
 * Stand-in for the Brother print SDK (com.brother.ptouch.sdk), which cannot be had here. It lets
 * the app run without Brother devices and holds only the members the app uses. Printers are read
 * from the file named by the system property "brother.printers"; what they print is written to the
 * directory named by "brother.output". See Printer for the details.
 */
package com.brother.ptouch.sdk;

/**
 * The label loaded in a printer. labelNameIndex is the ordinal of a QL700 constant, or -1 when no
 * known label is loaded or the printer cannot be reached.
 */
public class LabelInfo {

    /**
     * Label rolls for the QL series. The app stores and compares ordinals, so the order here is
     * the order of the codes it sees.
     */
    public enum QL700 {
        W17H54,
        W62,
        W62RB,
        W60H86,
        W62H100
    }

    public int labelNameIndex = -1;
}
