/*
 * Field-less marker event; only its type carries meaning.
 */
package com.elrinix.checkins.labelprinting.events;

public class PermissionsNotCorrectForPrintingEvent {

    @Override
    public String toString() {
        return "PermissionsNotCorrectForPrintingEvent{}";
    }
}
