/*
 * Immutable event naming the printer connection device that was disconnected; toString includes
 * that device for logging.
 */
package com.elrinix.checkins.labelprinting.events;

import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

public class PrinterDeviceDisconnectedEvent {

    /**
     * Set once in the constructor; it may be null if the caller passes null.
     */
    public final PrinterConnectionDevice printerConnectionDevice;

    public PrinterDeviceDisconnectedEvent(PrinterConnectionDevice printerConnectionDevice) {
        this.printerConnectionDevice = printerConnectionDevice;
    }

    @Override
    public String toString() {
        return "PrinterDeviceDisconnectedEvent{" +
                "printerConnectionDevice=" + printerConnectionDevice +
                '}';
    }
}
