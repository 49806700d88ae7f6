// Stand-in for the printer maker's library (com.norvazo), which can't be had: written from its
// callers in this app (BluetoothPort, the Citizen label printers), not from the real library.
package com.norvazo.port.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A connection to a printer. BluetoothPort is the only implementation used by the app.
 */
public interface PortInterface {
    void connect(String address) throws IOException;

    void disconnect() throws IOException, InterruptedException;

    InputStream getInputStream() throws IOException;

    OutputStream getOutputStream() throws IOException;

    boolean isConnected();
}
