/*
 * Callback a host activity implements so the settings screen can request printer setup.
 */
package com.elrinix.checkins.settings;

public interface PrinterSetupListener {
    void onOpenPrinterSetup();
}
