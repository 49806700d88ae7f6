/*
 * Immutable event naming the printer connection device whose connection attempt failed; toString
 * includes that device for logging.
 */
package com.elrinix.checkins.labelprinting.events;

import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

public class PrinterDeviceConnectionFailedEvent {

    /**
     * Set once in the constructor; it may be null if the caller passes null.
     */
    public final PrinterConnectionDevice printerConnectionDevice;

    public PrinterDeviceConnectionFailedEvent(PrinterConnectionDevice printerConnectionDevice) {
        this.printerConnectionDevice = printerConnectionDevice;
    }

    @Override
    public String toString() {
        return "PrinterDeviceConnectionFailedEvent{" +
                "printerConnectionDevice=" + printerConnectionDevice +
                '}';
    }
}
