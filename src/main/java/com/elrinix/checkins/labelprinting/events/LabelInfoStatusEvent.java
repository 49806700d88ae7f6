/*
 * Immutable event that carries a printer's label information together with the manufacturer and
 * model it belongs to; toString prints all three fields.
 */
package com.elrinix.checkins.labelprinting.events;

import com.elrinix.checkins.labelprinting.PCOLabelInfo;

public class LabelInfoStatusEvent {

    /**
     * Assigned once in the constructor and never changed.
     */
    public final PCOLabelInfo pcoLabelInfo;
    public final String manufacturer;
    public final String model;

    public LabelInfoStatusEvent(PCOLabelInfo pcoLabelInfo, String manufacturer, String model) {
        this.pcoLabelInfo = pcoLabelInfo;
        this.manufacturer = manufacturer;
        this.model = model;
    }

    @Override
    public String toString() {
        return "LabelInfoStatusEvent{" +
                "pcoLabelInfo=" + pcoLabelInfo +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                '}';
    }
}
