/*
 * Single process-wide Bluetooth RFCOMM client used as a printer port. Each connect variant cancels
 * any running discovery, rejects addresses that fail validation, creates a socket to a fixed
 * service UUID and hands over to connectCommon. connectCommon connects and gives the socket's
 * streams to PortMediator. disconnect waits briefly for the RequestQueue to empty, then closes the
 * streams and the socket.
 */
package com.norvazo.port.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Build;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * To connect to Bluetooth printer.
 */
public class BluetoothPort implements PortInterface {
    private static BluetoothPort port = null;
    /**
     * Service UUID used for every socket this class creates, secure or insecure.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Address prefixes of three lowercase octets, accepted when MAC filtering is on and compared
     * ignoring case.
     */
    private static final String[] btDevAddr = {
            "00:12:6f",
            "00:13:7b",
            "00:07:80",
            "88:6b:0f",
            "40:19:20",
            "00:01:90",
            "ec:1b:bd",
            "58:8e:81",
            "14:b4:57",
            "90:fd:9f",
            "00:0b:57",
            "68:0a:e2",
            "84:2e:14",
            "08:6b:d7",
            "60:a4:23",
            "cc:cc:cc",
            "bc:33:ac",
            "74:f0:7d"
    };
    /**
     * Off by default, so any well-formed address is accepted until setMacFilter(true) is called.
     */
    private boolean mac_filtering = false;

    private BluetoothSocket socket;
    private InputStream is;
    private OutputStream os;
    /**
     * Set after a successful connect and cleared by disconnect; isConnected uses it only when
     * there is no socket or on old API levels.
     */
    private boolean connected;

    /**
     * To get singleton instance
     *
     * @return BluetoothPort
     */
    public static BluetoothPort getInstance() {
        // Created lazily on the first call; later calls return the same instance with its
        // connection state.
        if (port == null) {
            port = new BluetoothPort();
        }
        return port;
    }

    private void setBTSocket(BluetoothDevice device) throws IOException {
        // Insecure RFCOMM sockets exist only from API 10 on, so older devices fall back to a
        // secure one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            setSecureSocket(device, false);
        } else {
            setSecureSocket(device, true);
        }
    }

    private void setSecureSocket(BluetoothDevice device, boolean secure) throws IOException {
        if (secure) {
            socket = device.createRfcommSocketToServiceRecord(MY_UUID);
        } else {
            socket = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
        }
    }

    /**
     * Streams can only be fetched after connect() succeeds, and the mediator gets the same stream
     * objects. If connect throws, the new socket is closed, and the streams and the connected flag
     * keep their previous values.
     */
    private void connectCommon() throws IOException {
        PortMediator mediator = PortMediator.getInstance();
        // Null before any socket is created and again after disconnect.
        if (socket == null) {
            throw new IOException("Bluetooth Socket is null.");
        }
        try {
            socket.connect();
        } catch (IOException e) {
            socket.close();
            throw e;
        }
        is = socket.getInputStream();
        os = socket.getOutputStream();
        connected = true;
        mediator.setIs(is); // set InputStream for notification
        mediator.setOs(os); // set OutputStream for message
    }

    public boolean isValidAddress(String bt_address) {
        // checkBluetoothAddress accepts only six colon-separated hex octets with uppercase
        // letters, so a lowercase address is rejected here, before any filtering.
        if (BluetoothAdapter.checkBluetoothAddress(bt_address)) {
            if (mac_filtering) {
                boolean result = false;
                for (int i = 0; i < btDevAddr.length; i++) {
                    // The first 8 characters are the three-octet prefix; for example,
                    // "00:12:6F:AA:BB:CC" gives "00:12:6F", which matches the first entry.
                    if (btDevAddr[i].equalsIgnoreCase(bt_address.substring(0, 8))) {
                        result = true;
                        break;
                    }
                }
                return result;
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * To connect to the Bluetooth device with the given address
     *
     * @param address Bluetooth address
     *                <br>e.g. "00:00:00:00:00:00"
     */
    @Override
    public void connect(String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery is cancelled first because a running scan slows a connection attempt.
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (!isValidAddress(address)) {
            throw new IOException("Bluetooth Address is not valid.");
        }
        // The address was validated above, so getRemoteDevice receives a well-formed one.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        setBTSocket(device);
        connectCommon();
    }

    public void connect(BluetoothDevice btDevice) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = btDevice.getAddress();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (!isValidAddress(address)) {
            throw new IOException("Bluetooth Address is not valid.");
        }
        setBTSocket(btDevice);
        connectCommon();
    }

    /**
     * Unlike connect, this always uses a secure socket, whatever the API level.
     */
    public void connectSecure(String address) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (!isValidAddress(address)) {
            throw new IOException("Bluetooth Address is not valid.");
        }
        BluetoothDevice device = adapter.getRemoteDevice(address);
        setSecureSocket(device, true);
        connectCommon();
    }

    public void connectSecure(BluetoothDevice btDevice) throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        String address = btDevice.getAddress();
        if (adapter.isDiscovering()) {
            adapter.cancelDiscovery();
        }
        if (!isValidAddress(address)) {
            throw new IOException("Bluetooth Address is not valid.");
        }
        setSecureSocket(btDevice, true);
        connectCommon();
    }


    /**
     * To finish the socket connection
     */
    @Override
    public void disconnect() throws IOException, InterruptedException {
        RequestQueue queue = RequestQueue.getInstance();
        int count = 0;
        // Sleeps one second at most three times while requests remain queued, then disconnects
        // anyway; an interrupt during the wait propagates before anything is closed.
        while(!queue.isEmpty() && count < 3) {
            Thread.sleep(1000);
            count++;
        }
        // Streams are closed before the socket they come from; each field is nulled so a repeated
        // disconnect does nothing. The socket is closed even when closing a stream throws.
        try {
            if (os != null) {
                os.close();
                os = null;
            }
            if (is != null) {
                is.close();
                is = null;
            }
        } finally {
            if (socket != null) {
                socket.close();
                socket = null;
            }
            connected = false;
        }
    }

    @Override
    public InputStream getInputStream() throws IOException {
        // Fetches the stream again from the current socket; with no socket, returns the last
        // stream, which is null after disconnect.
        if (socket != null) {
            is = socket.getInputStream();
        }
        return is;
    }

    @Override
    public OutputStream getOutputStream() throws IOException {
        if (socket != null) {
            os = socket.getOutputStream();
        }
        return os;
    }

    /**
     * Ensure connection status.
     *
     * @return boolean value of "isConnected()"
     */
    @Override
    public boolean isConnected() {
        // BluetoothSocket.isConnected exists only from API 14 on; before that, or with no socket,
        // the flag kept by connect and disconnect is used.
        if(socket != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
            return socket.isConnected();
        } else {
            return connected;
        }
    }

    /**
     * Set filtering of bluetooth MAC addresses
     *
     * @param filter : true if you filter or false if you not.
     */
    public void setMacFilter(boolean filter) {
        // Affects only later isValidAddress calls, not a connection that is already open.
        mac_filtering = filter;
    }
}
