/*
 * Printers reachable over Bluetooth: a shared display tag, the connection-map key for the hardware
 * address, and a per-device match check.
 */
package com.elrinix.checkins.labelprinting.bluetooth;

import android.bluetooth.BluetoothDevice;

import com.elrinix.checkins.labelprinting.PCOLabelPrinter;

public interface BluetoothPCOLabelPrinter extends PCOLabelPrinter {

    String CONNECTION_TYPE_DISPLAY = "(BT)";

    String BLUETOOTH_HARDWARE_ADDRESS_KEY = "bluetooth_hardware_address";

    boolean canConnectToDevice(BluetoothDevice device);
}
