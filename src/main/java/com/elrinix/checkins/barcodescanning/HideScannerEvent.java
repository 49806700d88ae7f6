package com.elrinix.checkins.barcodescanning;

/**
 * Bus event asking an open bar code scanner to close without a result.
 */
public class HideScannerEvent {
}
