// Stand-in for the printer maker's library (com.norvazo), which can't be had: written from its
// callers in this app (BluetoothPort, the Citizen label printers), not from the real library.
package com.norvazo.port;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Holds the streams of the port that connected last (BluetoothPort.connect sets them), so that
 * RequestHandler can write queued requests and CPCLPrinter can ask for the printer status without
 * knowing the port. The streams are not cleared on disconnect; BluetoothPort closes them, so a
 * later write or read fails with an IOException instead of reaching a device.
 */
public final class PortMediator {
    private static final PortMediator INSTANCE = new PortMediator();

    private volatile InputStream is;
    private volatile OutputStream os;

    private PortMediator() {
    }

    public static PortMediator getInstance() {
        return INSTANCE;
    }

    /** Stream the printer's answers (status bytes) arrive on. */
    public void setIs(InputStream is) {
        this.is = is;
    }

    /** Stream the requests are written to. */
    public void setOs(OutputStream os) {
        this.os = os;
    }

    public InputStream getIs() {
        return is;
    }

    public OutputStream getOs() {
        return os;
    }
}
