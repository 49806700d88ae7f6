/*
 * Shows a dialog for picking, testing and disconnecting a label printer, driven by a bound label
 * printer service. Each resume binds to the service and each pause unbinds from it. Once the
 * connection delivers the service interface, setup starts three loaders that the service creates.
 * Those loaders report whether a device search is running, whether a connection is in progress and
 * which devices are available. Their results toggle the progress dialogs, the buttons and the
 * device list. Button and row clicks call the service only while it is bound. The settings-mode
 * argument decides whether the extra buttons are shown and whether picking a device closes the
 * dialog.
 */
package com.elrinix.checkins.labelprinting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elrinix.checkins.R;
import com.elrinix.checkins.analytics.EventLogUtils;
import com.elrinix.checkins.application.ScopedBus;

import java.util.ArrayList;
import java.util.List;

public class PrinterSetupFragment extends DialogFragment {

    public static final String TAG = "PrinterSetupFragment";
    private static final boolean DEBUG_LOGGING = false;

    /**
     * Argument key for settings mode; when it is absent it reads as false, which hides the button
     * section and makes a device pick dismiss the dialog.
     */
    private static final String SETTINGS_MODE = "settings_mode";

    /**
     * Loader ids only need to be distinct within this fragment's LoaderManager; initLoader reuses
     * an existing loader with the same id, so running setup again after a rebind does not create
     * duplicates.
     */
    private static final int DEVICE_SEARCH_STATUS_LOADER_ID = 0;
    private static final int CONNECTING_TO_DEVICE_STATUS_LOADER_ID = 1;
    private static final int AVAILABLE_DEVICES_LOADER_ID = 2;
    /**
     * Request code that onActivityResult checks; it shares the value 2 with a loader id, but
     * request codes and loader ids are separate namespaces.
     */
    private static final int REQUEST_ENABLE_BT = 2;

    private ArrayAdapter<PrinterConnectionDevice> adapter;

    private Button disconnectButton;
    private Button testButton;
    private Button searchButton;
    private ListView list;

    private ProgressDialog searchingForAvailableDevicesProgressDialog;
    private ProgressDialog deviceConnectingProgressDialog;

    /**
     * Becomes true only when onServiceConnected has stored the interface; every call into
     * labelPrinterInterface is guarded by this flag.
     */
    private boolean labelPrinterServiceBound = false;
    /**
     * Becomes true as soon as bindService is called, before any connection arrives, so onPause can
     * unbind even if the service never connected.
     */
    private boolean labelPrinterServiceBindRequested = false;

    private LabelPrinterInterface labelPrinterInterface;
    /**
     * Backing list handed to the adapter; click positions index into it, so rows and lookups
     * always refer to the same devices.
     */
    private List<PrinterConnectionDevice> availableDevices = new ArrayList<>();

    private final ScopedBus scopedBus = new ScopedBus();

    public static PrinterSetupFragment newInstance(boolean settingsMode) {
        PrinterSetupFragment fragment = new PrinterSetupFragment();

        Bundle args = new Bundle();
        args.putBoolean(SETTINGS_MODE, settingsMode);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        scopedBus.register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.printer_setup_dialog_title));
        View view = inflater.inflate(R.layout.fragment_printer_setup, container, false);
        View buttonSection = view.findViewById(R.id.button_section);
        // Outside settings mode the disconnect, test and search buttons are hidden entirely.
        if(!getArguments().getBoolean(SETTINGS_MODE, false)) {
            buttonSection.setVisibility(View.GONE);
        }
        disconnectButton = view.findViewById(R.id.disconnect_button);
        // Buttons and the list start disabled; they are enabled only when the loader callbacks
        // report service state.
        disconnectButton.setEnabled(false);
        disconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                disconnectFromDevice();
            }
        });

        testButton = view.findViewById(R.id.test_printer);
        testButton.setEnabled(false);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runPrinterTest();
            }
        });

        searchButton = view.findViewById(R.id.search);
        searchButton.setEnabled(false);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startDeviceSearch();
            }
        });

        list = view.findViewById(R.id.device_list);
        list.setEmptyView(view.findViewById(R.id.empty));
        list.setEnabled(false);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The adapter is created here rather than in onCreateView, once the activity is available
        // as its context; the list view already exists by now.
        adapter = new PrinterSetupListAdapter(getActivity(), 0,
                availableDevices);

        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                EventLogUtils.getInstance().logCustomEvent("Picked a Printer");
                // The position maps directly onto availableDevices because the adapter was built
                // over that list.
                connectToDevice(availableDevices.get(position));
            }
        });

    }

    @Override
    public void onResume() {
        super.onResume();
        scopedBus.resumed();
        // The service is bound again on every resume, because onPause always releases it.
        bindToLabelPrinterService();
    }

    @Override
    public void onPause() {
        super.onPause();
        scopedBus.paused();
        // The unbind is paired with the bind in onResume, so each resume/pause cycle binds and
        // unbinds at most once, also when the connection has not arrived yet.
        if(labelPrinterServiceBindRequested) {
            unbindFromLabelPrinterService();
        }
        // Progress dialogs are dismissed on pause so neither one stays on screen while the
        // fragment is not in the foreground.
        hideConnectingProgressDialog();
        hideSearchingProgressDialog();
    }

    private void bindToLabelPrinterService() {
        // BIND_AUTO_CREATE starts the service if it is not running; the service class comes from
        // the factory, so this code does not depend on a concrete implementation.
        getActivity().bindService(new Intent(getActivity(), LabelPrinterServiceClassFactory.getLabelPrinterServiceClass()), labelPrinterServiceConnection, Context.BIND_AUTO_CREATE);
        labelPrinterServiceBindRequested = true;
    }

    private void unbindFromLabelPrinterService() {
        // The guard turns a second unbind into a no-op, because unbinding a connection that is no
        // longer registered throws.
        if(labelPrinterServiceBindRequested) {
            getActivity().unbindService(labelPrinterServiceConnection);
            labelPrinterServiceBindRequested = false;
            labelPrinterServiceBound = false;
        }
    }

    /**
     * Must run only after labelPrinterServiceBound is true, since each onCreateLoader returns null
     * while the service is unbound.
     */
    private void setup() {
        getLoaderManager().initLoader(DEVICE_SEARCH_STATUS_LOADER_ID, null, deviceSearchStatusLoaderHandler);
        getLoaderManager().initLoader(CONNECTING_TO_DEVICE_STATUS_LOADER_ID, null, connectingToDeviceStatusLoaderHandler);
        getLoaderManager().initLoader(AVAILABLE_DEVICES_LOADER_ID, null, availableDevicesLoaderHandler);

    }

    private void connectToDevice(PrinterConnectionDevice device) {
        // An already-connected device is not reconnected, and no request is sent while unbound; in
        // both cases the dialog still closes outside settings mode.
        if(!device.connected) {
            if(labelPrinterServiceBound) {
                labelPrinterInterface.connectToDevice(device);
            }
        }
        if(!getArguments().getBoolean(SETTINGS_MODE, false)) {
            dismiss();
        }
    }

    private void disconnectFromDevice() {
        if(labelPrinterServiceBound) {
            // Disconnecting here means asking the service to clear the stored default printer.
            labelPrinterInterface.clearDefaultPrinter();
        }
    }

    private void runPrinterTest() {
        if(labelPrinterServiceBound) {
            labelPrinterInterface.runPrinterTest();
        }
    }

    private void startDeviceSearch() {
        if(labelPrinterServiceBound) {
            labelPrinterInterface.searchForAvailableDevices();
        }
    }

    private void showConnectingProgressDialog() {
        // The dialog is built lazily and reused while it exists; the hide method sets it back to
        // null.
        if(deviceConnectingProgressDialog == null) {
            deviceConnectingProgressDialog = new ProgressDialog(getActivity());
            deviceConnectingProgressDialog.setTitle(getResources().getString(R.string.printer_connecting_title));
            deviceConnectingProgressDialog.setMessage(getResources().getString(R.string.printer_connecting_msg));
        }
        deviceConnectingProgressDialog.show();
    }

    private void hideConnectingProgressDialog() {
        // The field is reset only if the dialog was actually showing; a created but hidden dialog
        // is kept for the next show.
        if(deviceConnectingProgressDialog != null && deviceConnectingProgressDialog.isShowing()) {
            deviceConnectingProgressDialog.dismiss();
            deviceConnectingProgressDialog = null;
        }
    }

    private void showSearchingProgressDialog() {
        if(searchingForAvailableDevicesProgressDialog == null) {
            searchingForAvailableDevicesProgressDialog = new ProgressDialog(getActivity());
            searchingForAvailableDevicesProgressDialog.setTitle(getResources().getString(R.string.searching_for_available_devices_title));
            searchingForAvailableDevicesProgressDialog.setMessage(getResources().getString(R.string.searching_for_available_devices_msg));
        }
        searchingForAvailableDevicesProgressDialog.show();
    }

    private void hideSearchingProgressDialog() {
        if(searchingForAvailableDevicesProgressDialog != null && searchingForAvailableDevicesProgressDialog.isShowing()) {
            searchingForAvailableDevicesProgressDialog.dismiss();
            searchingForAvailableDevicesProgressDialog = null;
        }
    }

    private final ServiceConnection labelPrinterServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // A connection that arrives after the fragment was detached or started removal is
            // ignored, so the flag stays false and no loaders start.
            if(isAdded() && !isRemoving()) {
                ILocalLabelPrinterServiceBinder binder = (ILocalLabelPrinterServiceBinder)iBinder;
                labelPrinterInterface = binder.getService();
                labelPrinterServiceBound = true;
                setup();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; labelPrinterServiceBindRequested stays true so
            // onPause still calls unbindService.
            labelPrinterServiceBound = false;
        }
    };

    private final LoaderManager.LoaderCallbacks<Boolean> deviceSearchStatusLoaderHandler = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            Loader<Boolean> loader = null;
            // A null loader is returned when the service is unbound; setup avoids this by running
            // only after the connection arrives.
            if(labelPrinterServiceBound) {
                loader = labelPrinterInterface.createDeviceSearchStatusLoader();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // true means a search is running, so the list and search button are locked and a
            // progress dialog is shown; false unlocks them.
            if(data != null) {
                if (data) {
                    showSearchingProgressDialog();
                    list.setEnabled(false);
                    searchButton.setEnabled(false);
                } else {
                    hideSearchingProgressDialog();
                    list.setEnabled(true);
                    searchButton.setEnabled(true);
                }
            } else {
                // With no status, the search button stays usable so a search can be started, but
                // the list stays disabled.
                hideSearchingProgressDialog();
                list.setEnabled(false);
                searchButton.setEnabled(true);
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<Boolean> connectingToDeviceStatusLoaderHandler = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int id, Bundle args) {
            Loader<Boolean> loader = null;
            if(labelPrinterServiceBound) {
                loader = labelPrinterInterface.createConnectingStatusLoader();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean data) {
            // Only true shows the connecting dialog; both false and null hide it.
            if(data != null) {
                if (data) {
                    showConnectingProgressDialog();
                } else {
                    hideConnectingProgressDialog();
                }
            } else {
                hideConnectingProgressDialog();
            }
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {

        }
    };

    private final LoaderManager.LoaderCallbacks<List<PrinterConnectionDevice>> availableDevicesLoaderHandler = new LoaderManager.LoaderCallbacks<List<PrinterConnectionDevice>>() {
        @Override
        public Loader<List<PrinterConnectionDevice>> onCreateLoader(int id, Bundle args) {
            Loader<List<PrinterConnectionDevice>> loader = null;
            if(labelPrinterServiceBound) {
                loader = labelPrinterInterface.createAvailableDevicesLoader();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<PrinterConnectionDevice>> loader, List<PrinterConnectionDevice> data) {
            // The device list is rebuilt from scratch on every delivery; null data leaves it
            // empty.
            availableDevices.clear();
            adapter.clear();
            boolean hasConnectedDevice = false;
            if(data != null) {
                for (PrinterConnectionDevice printer : data) {
                    availableDevices.add(printer);
                    if (printer.connected) {
                        hasConnectedDevice = true;
                    }
                }
            }
            adapter.notifyDataSetChanged();
            // Disconnect and test are only useful with a connected printer, so both follow whether
            // any delivered device has connected set.
            if(hasConnectedDevice) {
                disconnectButton.setEnabled(true);
                testButton.setEnabled(true);
            } else {
                disconnectButton.setEnabled(false);
                testButton.setEnabled(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<List<PrinterConnectionDevice>> loader) {

        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only REQUEST_ENABLE_BT is handled; any result other than OK, such as the user declining,
        // closes the dialog.
        switch (requestCode) {
            case REQUEST_ENABLE_BT:
                if (resultCode != Activity.RESULT_OK) {
                    dismiss();
                }
        }
    }

}
