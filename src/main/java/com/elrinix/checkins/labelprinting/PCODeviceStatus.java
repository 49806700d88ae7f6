/*
 * Exposes a printer device's status as a single string value.
 */
package com.elrinix.checkins.labelprinting;

public interface PCODeviceStatus {
    String getStatus();
}
