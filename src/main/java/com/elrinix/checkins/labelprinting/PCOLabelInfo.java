/*
 * Exposes a label's code, name and details as strings.
 */
package com.elrinix.checkins.labelprinting;

public interface PCOLabelInfo {
    String getCode();
    String getName();
    String getDetails();
}
