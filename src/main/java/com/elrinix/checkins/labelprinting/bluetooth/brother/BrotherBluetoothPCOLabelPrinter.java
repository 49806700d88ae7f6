/*
 * Adapts the SDK Printer object to the Bluetooth transport for the abstract printer base class:
 * each new printer gets the default Bluetooth adapter, and opening and closing a connection start
 * and end the SDK's communication session. Concrete subclasses supply the device check, names and
 * analytics for one model.
 */
package com.elrinix.checkins.labelprinting.bluetooth.brother;

import android.bluetooth.BluetoothAdapter;

import com.brother.ptouch.sdk.Printer;
import com.elrinix.checkins.labelprinting.bluetooth.BluetoothPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.printers.brother.BaseBrotherPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.printers.brother.BrotherLabelDataGenerator;
import com.elrinix.checkins.labelprinting.printers.brother.LabelDataGenerator;
import com.elrinix.checkins.labelprinting.printers.brother.PrinterInfoProvider;

public abstract class BrotherBluetoothPCOLabelPrinter extends BaseBrotherPCOLabelPrinter implements BluetoothPCOLabelPrinter {

    private static final String PROTOCOL_STRING = "bluetooth";

    public BrotherBluetoothPCOLabelPrinter(PrinterInfoProvider printerInfoProvider,
                                     LabelDataGenerator<BrotherLabelDataGenerator.PrintData> labelDataProvider) {
        super(printerInfoProvider, labelDataProvider);
    }

    @Override
    protected void setupNewPrinter(Printer printer) {
        // The default adapter is null on hardware without Bluetooth and is passed to the SDK as
        // is.
        printer.setBluetooth(BluetoothAdapter.getDefaultAdapter());
    }

    @Override
    protected void openConnection()  {
        printer.startCommunication();
    }

    @Override
    protected void closeConnection() {
        printer.endCommunication();
    }

    /**
     * No per-command setup is done here; the session spans openConnection to closeConnection.
     */
    @Override
    protected void startCommand() {
        //do nothing
    }

    @Override
    protected void endCommand() {
        // do nothing
    }

    @Override
    public String protocolString() {
        return PROTOCOL_STRING;
    }

}
