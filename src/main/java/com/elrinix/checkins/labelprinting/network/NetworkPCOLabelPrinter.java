/*
 * Contract for label printers reached over Wi-Fi. It offers a broad scan for all reachable
 * printers, and a lookup of one printer from id data keyed by the IP and MAC key constants below.
 */
package com.elrinix.checkins.labelprinting.network;

import com.elrinix.checkins.labelprinting.PCOLabelPrinter;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;

import java.util.List;
import java.util.Map;

public interface NetworkPCOLabelPrinter extends PCOLabelPrinter {

    String CONNECTION_TYPE_DISPLAY = "(Wi-Fi)";

    String NETWORK_IP_ADDRESS_KEY = "network_ip_address";
    String NETWORK_MAC_ADDRESS_KEY = "network_mac_address";

    List<PrinterConnectionDevice> findPrintersOnNetwork();

    /**
     * printerIdData is the map that the connection manager decodes from stored JSON under the two
     * key constants.
     */
    PrinterConnectionDevice findPrinterOnNetwork(Map<String, String> printerIdData);
}
