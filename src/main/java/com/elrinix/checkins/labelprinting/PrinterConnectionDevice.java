/*
 * Describes one printer found on a transport: its connection type, display name, manufacturer,
 * model, identity map and an untyped native device handle. Connection managers pass it into their
 * connect, print and status methods.
 */
package com.elrinix.checkins.labelprinting;

import android.content.Context;

import com.elrinix.checkins.application.AndroidRuntimeUtils;
import com.elrinix.checkins.settings.SettingsUtils;

import java.util.Map;

public class PrinterConnectionDevice {

    public final String type;

    public final String name;
    
    public final String manufacturer;
    
    public final String model;

    public final Map<String, String> connectionIdInfoMap;

    /**
     * The only mutable field; the constructor never sets it, so a new device starts out false.
     */
    public boolean connected;

    public final Object device;


    public PrinterConnectionDevice(String type, String name, String manufacturer, String model, Map<String, String> connectionIdInfoMap, Object device) {
        this.type = type;
        this.name = name;
        this.manufacturer = manufacturer;
        this.model = model;
        this.connectionIdInfoMap = connectionIdInfoMap;
        this.device = device;
    }

    /**
     * Builds a new instance that shares the same map and device references; connected is not
     * copied, so the copy always starts out false.
     */
    @Override
    public PrinterConnectionDevice clone() {
        return new PrinterConnectionDevice(type, name, manufacturer, model, connectionIdInfoMap, device);
    }

    /**
     * Needs the platform check to pass in every case. When the manufacturer equals the first
     * literal, that check decides the result. When it equals the second literal, the user setting
     * must also be on, and that setting is read only in this case. Example: the second
     * manufacturer with the setting off returns false even on a new enough platform.
     */
    public boolean supportsPdfPrinting(Context context) {
        return ("Brother".equals(manufacturer) || ("Citizen".equals(manufacturer) && SettingsUtils.getUniversalLabelPrintingForCitizenPrinterEnabled(context))) && AndroidRuntimeUtils.hasLollipop();
    }

    @Override
    public String toString() {
        return "PrinterConnectionDevice{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                ", manufacturer='" + manufacturer + '\'' +
                ", model='" + model + '\'' +
                ", connectionIdInfoMap=" + connectionIdInfoMap +
                ", connected=" + connected +
                ", device=" + device +
                '}';
    }
}
