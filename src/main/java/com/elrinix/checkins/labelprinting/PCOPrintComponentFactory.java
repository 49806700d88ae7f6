/*
 * Builds and caches the print components as a process-wide singleton: the connection managers, the
 * Bluetooth and network printer lists they wrap, the print queue manager and the default printer
 * manager. Each create method builds its object on the first call and returns that same instance
 * on every later call. Each component has its own lock, so building one does not block the others.
 * Building the managers calls the two printer-list methods, so the managers and any direct caller
 * of those methods share the same list objects.
 */
package com.elrinix.checkins.labelprinting;

import com.elrinix.checkins.labelprinting.bluetooth.BluetoothPCOLabelPrinterConnectionManager;
import com.elrinix.checkins.labelprinting.bluetooth.brother.BrotherBluetoothQL820NWBPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.bluetooth.brother.BrotherBluetoothQL820NWBPrinterInfoProvider;
import com.elrinix.checkins.labelprinting.bluetooth.citizen.CitizenCMP30PCOLabelPrinter;
import com.elrinix.checkins.labelprinting.network.NetworkPCOLabelPrinterConnectionManager;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkQL710WPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkQL710WPrinterInfoProvider;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkQL720NWPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkQL720NWPrinterInfoProvider;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkQL810WPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkQL810WPrinterInfoProvider;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkQL820NWBPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkQL820NWBPrinterInfoProvider;
import com.elrinix.checkins.labelprinting.printers.brother.BrotherLabelDataGenerator;

import java.util.ArrayList;
import java.util.List;

public class PCOPrintComponentFactory {

    private static final String TAG = "PCOPrintComponentFactory";

    private static final boolean DEBUG_LOGGING = false;

    /**
     * Null until the first createPCOLabelPrinterConnectionManagers call; the other cached fields
     * below follow the same pattern with their own create methods.
     */
    private List<PCOLabelPrinterConnectionManager> pcoLabelPrinterConnectionManagers;

    private List<PCOLabelPrinter> bluetoothPcoLabelPrinters;

    private List<PCOLabelPrinter> networkPCOLabelPrinters;

    private PCOPrintQueueManager pcoPrintQueueManager;

    private DefaultPrinterManager defaultPrinterManager;

    /**
     * Private, so the holder class below makes the only instance.
     */
    private PCOPrintComponentFactory() {
    }

    /**
     * Holder idiom: the JVM initializes this class on the first getInstance call, which gives
     * lazy, thread-safe creation without locking.
     */
    private static class  PCOPrintComponentFactoryHolder {
        private static PCOPrintComponentFactory uniqueInstance = new PCOPrintComponentFactory();
    }

    /**
     * Lock order is this lock first, then a printer-list lock, because the manager method calls
     * the list methods while holding it; nothing shown takes these locks the other way round.
     */
    private final Object pcoLabelPrinterConnectionManagersLock = new Object();
    
    private final Object bluetoothPcoLabelPrintersLock = new Object();

    private final Object networkPcoLabelPrintersLock = new Object();
    
    private final Object pcoPrintQueueManagerLock = new Object();
    
    private final Object defaultPrintManagerLock = new Object();

    public static final PCOPrintComponentFactory getInstance() {
        return PCOPrintComponentFactoryHolder.uniqueInstance;
    }

    /**
     * Adds the Bluetooth manager first and the network manager second, each wrapping the cached
     * printer list from its create method.
     */
    public List<PCOLabelPrinterConnectionManager> createPCOLabelPrinterConnectionManagers() {
        synchronized (pcoLabelPrinterConnectionManagersLock) {
            if (pcoLabelPrinterConnectionManagers == null) {
                pcoLabelPrinterConnectionManagers = new ArrayList<>();
                pcoLabelPrinterConnectionManagers.add(new BluetoothPCOLabelPrinterConnectionManager(createBluetoothPCOLabelPrinters()));
                pcoLabelPrinterConnectionManagers.add(new NetworkPCOLabelPrinterConnectionManager(createNetworkPCOLabelPrinters()));
            }
        }
        return pcoLabelPrinterConnectionManagers;
    }
    
    public List<PCOLabelPrinter> createBluetoothPCOLabelPrinters() {
        synchronized(bluetoothPcoLabelPrintersLock) {
            if (bluetoothPcoLabelPrinters == null) {
                bluetoothPcoLabelPrinters = new ArrayList<>();
                // Two Bluetooth printer models are registered; only the second is given a label
                // data generator and an info provider.
                bluetoothPcoLabelPrinters.add(new CitizenCMP30PCOLabelPrinter());
                // One generator is shared by the printers built in this call.
                BrotherLabelDataGenerator labelDataGenerator = new BrotherLabelDataGenerator();
                BrotherBluetoothQL820NWBPrinterInfoProvider infoProvider = new BrotherBluetoothQL820NWBPrinterInfoProvider();
                bluetoothPcoLabelPrinters.add(new BrotherBluetoothQL820NWBPCOLabelPrinter(infoProvider, labelDataGenerator));
            }
        }
        return bluetoothPcoLabelPrinters;
    }

    public List<PCOLabelPrinter> createNetworkPCOLabelPrinters() {
        synchronized(networkPcoLabelPrintersLock) {
            if (networkPCOLabelPrinters == null) {
                networkPCOLabelPrinters = new ArrayList<>();
                // A single generator is shared by all four network printer models, while each
                // model gets its own info provider.
                BrotherLabelDataGenerator labelDataGenerator = new BrotherLabelDataGenerator();
                BrotherNetworkQL710WPrinterInfoProvider infoProvider710W = new BrotherNetworkQL710WPrinterInfoProvider();
                networkPCOLabelPrinters.add(new BrotherNetworkQL710WPCOLabelPrinter(infoProvider710W, labelDataGenerator));
                BrotherNetworkQL720NWPrinterInfoProvider infoProvider720NW = new BrotherNetworkQL720NWPrinterInfoProvider();
                networkPCOLabelPrinters.add(new BrotherNetworkQL720NWPCOLabelPrinter(infoProvider720NW, labelDataGenerator));
                BrotherNetworkQL810WPrinterInfoProvider infoProvider810W = new BrotherNetworkQL810WPrinterInfoProvider();
                networkPCOLabelPrinters.add(new BrotherNetworkQL810WPCOLabelPrinter(infoProvider810W, labelDataGenerator));
                BrotherNetworkQL820NWBPrinterInfoProvider infoProvider820NW = new BrotherNetworkQL820NWBPrinterInfoProvider();
                networkPCOLabelPrinters.add(new BrotherNetworkQL820NWBPCOLabelPrinter(infoProvider820NW, labelDataGenerator));
            }
        }
        return networkPCOLabelPrinters;
    }

    /**
     * The queue manager is a MemoryBasedPCOPrintQueueManager; all callers of this method get the
     * same instance.
     */
    public PCOPrintQueueManager createPCOPrintQueueManager() {
        synchronized(pcoPrintQueueManagerLock) {
            if (pcoPrintQueueManager == null) {
                pcoPrintQueueManager = new MemoryBasedPCOPrintQueueManager();
            }
        }
        return pcoPrintQueueManager;
    }
    
    /**
     * The default printer manager is a SharedPrefsDefaultPrinterManager, created once and then
     * reused.
     */
    public DefaultPrinterManager createDefaultPrinterManager() {
        synchronized(defaultPrintManagerLock) {
            if (defaultPrinterManager == null) {
                defaultPrinterManager = new SharedPrefsDefaultPrinterManager();
            }
        }
        return defaultPrinterManager;
    }
    
}
