/*
 * Immutable event naming the printer connection device that connected successfully; toString
 * includes that device for logging.
 */
package com.elrinix.checkins.labelprinting.events;

import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

public class PrinterDeviceConnectionSucceededEvent {

    /**
     * Set once in the constructor; it may be null if the caller passes null.
     */
    public final PrinterConnectionDevice printerConnectionDevice;

    public PrinterDeviceConnectionSucceededEvent(PrinterConnectionDevice printerConnectionDevice) {
        this.printerConnectionDevice = printerConnectionDevice;
    }

    @Override
    public String toString() {
        return "PrinterDeviceConnectionSucceededEvent{" +
                "printerConnectionDevice=" + printerConnectionDevice +
                '}';
    }
}
