/*
 * Immutable event that carries a printer's status together with the manufacturer and model of the
 * printer it came from; toString prints all three fields.
 */
package com.elrinix.checkins.labelprinting.events;

import com.elrinix.checkins.labelprinting.PCODeviceStatus;

public class DeviceStatusEvent {

    /**
     * Assigned once in the constructor and never changed.
     */
    public final PCODeviceStatus pcoDeviceStatus;
    public final String manufacturer;
    public final String model;

    public DeviceStatusEvent(PCODeviceStatus pcoDeviceStatus, String manufacturer, String model) {
        this.pcoDeviceStatus = pcoDeviceStatus;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    @Override
    public String toString() {
        return "DeviceStatusEvent{" +
                "pcoDeviceStatus=" + pcoDeviceStatus +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
