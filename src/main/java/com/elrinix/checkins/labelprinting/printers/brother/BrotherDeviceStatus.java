/*
 * Mutable holder that carries a printer status as a plain string behind the PCODeviceStatus
 * interface; the code that reads the SDK's error code sets its name, and getStatus and toString
 * report it.
 */
package com.elrinix.checkins.labelprinting.printers.brother;

import com.elrinix.checkins.labelprinting.PCODeviceStatus;

/**
 * Status of a Brother printer as reported by the SDK, carried as the error code's name (for
 * example "ERROR_NONE"). getStatus returns whatever setStatusString stored, null until it is set.
 */
public class BrotherDeviceStatus implements PCODeviceStatus {

    private String statusString;

    @Override
    public String getStatus() {
        return statusString;
    }

    public void setStatusString(String statusString) {
        this.statusString = statusString;
    }

    @Override
    public String toString() {
        return "BrotherDeviceStatus{" +
                "statusString='" + statusString + '\'' +
                '}';
    }
}
