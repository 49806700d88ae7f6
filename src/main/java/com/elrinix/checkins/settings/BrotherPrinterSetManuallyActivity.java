/*
 * Screen for setting up a network label printer by hand: the user picks one of four model tiles,
 * types an IP address, searches for that printer, connects to it and prints a test label. Model
 * clicks and the IP text watcher fill model and ipAddress, which gate the search button.
 * searchForPrinter restarts a search loader whose result becomes printerConnectionDevice and
 * drives the found-printer section and the connect button. The label printer service is bound in
 * onResume and unbound in onPause, and once it connects two service loaders keep the connected
 * indicator and the test button current. Search state and status text are saved so a recreated
 * screen reattaches to its search loader.
 */
package com.elrinix.checkins.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elrinix.checkins.PrintingPermissionsAwareActivity;
import com.elrinix.checkins.R;
import com.elrinix.checkins.labelprinting.ILocalLabelPrinterServiceBinder;
import com.elrinix.checkins.labelprinting.LabelPrinterInterface;
import com.elrinix.checkins.labelprinting.LabelPrinterServiceClassFactory;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterConnectionManager;
import com.elrinix.checkins.labelprinting.PCOPrintComponentFactory;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;
import com.elrinix.checkins.labelprinting.events.DeviceStatusEvent;
import com.elrinix.checkins.labelprinting.events.LabelInfoStatusEvent;
import com.elrinix.checkins.labelprinting.events.PermissionsNotCorrectForPrintingEvent;
import com.elrinix.checkins.labelprinting.network.NetworkPCOLabelPrinter;
import com.elrinix.checkins.labelprinting.network.brother.BrotherNetworkPrinterConstants;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Inherits the permission handling that onPermissionsNotCorrectForPrinting forwards to, and
 * receives the status events through the subscribe methods below.
 */
public class BrotherPrinterSetManuallyActivity extends PrintingPermissionsAwareActivity {

    private final static String TAG = "BrotherPrinterSetManuallyActivity";
    private final static boolean DEBUG_LOGGING = false;

    /**
     * Loader IDs must differ within this activity's LoaderManager; the search loader is reattached
     * by ID on recreation, while the other two are created only after the service connects.
     */
    private static final int DEVICE_SEARCH_LOADER_ID = 1;
    private static final int CONNECTING_TO_DEVICE_STATUS_LOADER_ID = 2;
    private static final int AVAILABLE_DEVICES_LOADER_ID = 3;

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate.
     */
    private static final String SAVED_IP_ADDRESS = "saved_ip_address";
    private static final String SAVED_MODEL = "saved_model";
    private static final String SAVED_SEARCHING = "saved_searching";
    private static final String SAVED_PRINTER_CONNECTION_DEVICE_FOUND = "saved_printer_connection_device_found";
    private static final String SAVED_LABEL_NAME = "saved_label_name";
    private static final String SAVED_DEVICE_STATUS = "saved_device_status";

    /**
     * Both values are handed to each DeviceSearchLoader together with the chosen model and IP
     * address.
     */
    private static final String CONNECTION_TYPE = "network";
    private static final String MANUFACTURER = "Brother";

    /**
     * Model tiles; their activated state marks the selection, and updateSelectedModel leaves at
     * most one of them activated.
     */
    private View modelQL710W;
    private View modelQL720NW;
    private View modelQL810W;
    private View modelQL820NWB;

    private View ipAddressSection;
    private EditText ipAddressInput;

    private View searchButton;

    private View printerInfoSection;
    private TextView printerName;
    private View connectButton;
    private View testButton;

    private View statusInfoSection;
    private TextView labelNameInfo;
    private TextView deviceStatusInfo;

    /**
     * model stays null until a tile is chosen, and while it is null the IP section is hidden;
     * ipAddress mirrors the raw text of the input on every change.
     */
    private String model;
    private String ipAddress;

    /**
     * searching is true from setSearchingForDevice(true) until a result arrives or the search
     * dialog is cancelled. The device object itself is never saved, so after recreation it is
     * recovered only by reattaching the search loader.
     */
    private boolean searching;
    private boolean printerConnectionDeviceFound;
    private PrinterConnectionDevice printerConnectionDevice;
    /**
     * Last status strings taken from matching events; null or empty values are displayed as the
     * pending text.
     */
    private String labelName;
    private String deviceStatus;

    /**
     * Dialogs are built lazily and set back to null when a hide method dismisses them, so the next
     * show builds a fresh one.
     */
    private Dialog searchFailedDialog;
    private ProgressDialog searchingForDeviceProgressDialog;
    private ProgressDialog deviceConnectingProgressDialog;
    private Dialog invalidIPAddressDialog;

    /**
     * BindRequested records that bindService was called, so the unbind happens once per bind;
     * Bound is true only between onServiceConnected and a disconnect or unbind, and every use of
     * labelPrinterInterface checks it first.
     */
    private boolean labelPrinterServiceBound = false;
    private boolean labelPrinterServiceBindRequested = false;
    private LabelPrinterInterface labelPrinterInterface;

    /**
     * Built once for each activity instance and passed to every search loader this screen creates.
     */
    private List<PCOLabelPrinterConnectionManager> pcoLabelPrinterConnectionManagers =
            PCOPrintComponentFactory.getInstance().createPCOLabelPrinterConnectionManagers();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_brother_printer_set_manually);
        // Each tile passes its model constant to selectPrinterModel, which does nothing when that
        // model is already selected.
        modelQL710W = findViewById(R.id.model_ql_710w);
        modelQL710W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrinterModel(BrotherNetworkPrinterConstants.MODEL_NAME_QL_710W);
            }
        });
        modelQL720NW = findViewById(R.id.model_ql_720nw);
        modelQL720NW.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrinterModel(BrotherNetworkPrinterConstants.MODEL_NAME_QL_720NW);
            }
        });
        modelQL810W = findViewById(R.id.model_ql_810nw);
        modelQL810W.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrinterModel(BrotherNetworkPrinterConstants.MODEL_NAME_QL_810W);
            }
        });
        modelQL820NWB = findViewById(R.id.model_ql_820nwb);
        modelQL820NWB.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectPrinterModel(BrotherNetworkPrinterConstants.MODEL_NAME_QL_820NWB);
            }
        });
        ipAddressSection = findViewById(R.id.ip_address_section);
        ipAddressInput = findViewById(R.id.ip_address_input);
        // The watcher is attached before the text is restored at the end of onCreate, so restoring
        // the text also goes through it and updates ipAddress and the search button.
        setupInput(ipAddressInput);
        searchButton = findViewById(R.id.search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchForPrinter();
            }
        });
        printerInfoSection = findViewById(R.id.printer_info_section);
        printerName = findViewById(R.id.printer_name);
        statusInfoSection = findViewById(R.id.status_info_section);
        // Stays hidden until updatePrinterDeviceConnectionStatus finds that the found device is
        // the service's current connected device.
        statusInfoSection.setVisibility(View.INVISIBLE);
        labelNameInfo = findViewById(R.id.label_name);
        deviceStatusInfo = findViewById(R.id.device_status);
        connectButton = findViewById(R.id.connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connectToPrinter();
            }
        });
        testButton = findViewById(R.id.test_button);
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                testPrinter();
            }
        });
        if (savedInstanceState != null) {
            // The local model shadows the field; the field is still null here, so
            // selectPrinterModel applies any non-null saved model, while a null one changes
            // nothing.
            String model = savedInstanceState.getString(SAVED_MODEL);
            ipAddress = savedInstanceState.getString(SAVED_IP_ADDRESS);
            selectPrinterModel(model);
            // Read after selectPrinterModel on purpose: a model change resets
            // printerConnectionDeviceFound to false, which would otherwise overwrite the saved
            // flag.
            searching = savedInstanceState.getBoolean(SAVED_SEARCHING);
            printerConnectionDeviceFound = savedInstanceState.getBoolean(SAVED_PRINTER_CONNECTION_DEVICE_FOUND);
            // initLoader reattaches to a search loader kept across recreation and delivers its
            // result again, which restores a found device; if none exists it starts a new search
            // with the restored model and IP. The progress dialog shown here is hidden again in
            // onLoadFinished.
            if (searching || printerConnectionDeviceFound) {
                setSearchingForDevice(true);
                getSupportLoaderManager().initLoader(DEVICE_SEARCH_LOADER_ID,
                        null,
                        deviceSearchLoaderHandler);
            }
            labelName = savedInstanceState.getString(SAVED_LABEL_NAME);
            deviceStatus = savedInstanceState.getString(SAVED_DEVICE_STATUS);

        }
        ipAddressInput.setText(ipAddress);
        // Null and empty values both fall back to the pending text.
        labelNameInfo.setText(!TextUtils.isEmpty(labelName) ? labelName : getString(R.string.printer_set_manually_status_pending_text));
        deviceStatusInfo.setText(!TextUtils.isEmpty(deviceStatus) ? deviceStatus : getString(R.string.printer_set_manually_status_pending_text));
        getSupportActionBar().setTitle(getString(R.string.printer_set_manually_title));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Binding on every resume pairs with the unbind in onPause; the service loaders are set up
        // only later, in onServiceConnected.
        bindToLabelPrinterService();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(SAVED_MODEL, model);
        outState.putString(SAVED_IP_ADDRESS, ipAddress);
        outState.putBoolean(SAVED_SEARCHING, searching);
        outState.putBoolean(SAVED_PRINTER_CONNECTION_DEVICE_FOUND, printerConnectionDeviceFound);
        outState.putString(SAVED_LABEL_NAME, labelName);
        outState.putString(SAVED_DEVICE_STATUS, deviceStatus);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Dialogs are dismissed here so none outlives the paused window; searching is left
        // unchanged, so a running search is still saved and resumed.
        hideSearchingProgressDialog();
        hideSearchFailedDialog();
        hideConnectingProgressDialog();
        hideInvalidIPAddressDialog();
        if (labelPrinterServiceBindRequested) {
            unbindFromLabelPrinterService();
        }
    }

    @Override
    @Subscribe
    public void onPermissionsNotCorrectForPrinting(PermissionsNotCorrectForPrintingEvent event) {
        // Forwards the bus event to the inherited handler that takes no arguments.
        onPermissionsNotCorrectForPrinting();
    }

    @Subscribe
    public void onLabelInfoStatus(LabelInfoStatusEvent event) {
        // Status events are accepted only when their manufacturer and model match the found
        // device; the device name is not compared.
        if (printerConnectionDevice != null
                && TextUtils.equals(printerConnectionDevice.manufacturer, event.manufacturer)
                && TextUtils.equals(printerConnectionDevice.model, event.model)) {
            String name = event.pcoLabelInfo.getName();
            String details = event.pcoLabelInfo.getDetails();
            // For example, name "Address" with details "2 in" gives "Address (2 in)", and empty
            // details give just "Address".
            labelName = name + (!TextUtils.isEmpty(details) ? " (" + details + ")" : "");
            labelNameInfo.setText(labelName);
        } else {
            // A non-matching event resets only the displayed text; labelName keeps its last value
            // and is still saved.
            labelNameInfo.setText(getString(R.string.printer_set_manually_status_pending_text));
        }
    }

    @Subscribe
    public void onDeviceStatus(DeviceStatusEvent event) {
        // Uses the same manufacturer and model filter as onLabelInfoStatus.
        if (printerConnectionDevice != null
                && TextUtils.equals(printerConnectionDevice.manufacturer, event.manufacturer)
                && TextUtils.equals(printerConnectionDevice.model, event.model)) {
            deviceStatus = event.pcoDeviceStatus.getStatus();
            deviceStatusInfo.setText(deviceStatus);
        } else {
            deviceStatusInfo.setText(getString(R.string.printer_set_manually_status_pending_text));
        }
    }

    private void bindToLabelPrinterService() {
        // The service class is chosen by the factory at run time; BIND_AUTO_CREATE starts the
        // service if it is not already running.
        Intent intent = new Intent(this, LabelPrinterServiceClassFactory.getLabelPrinterServiceClass());
        bindService(intent, labelPrinterServiceConnection, Context.BIND_AUTO_CREATE);
        labelPrinterServiceBindRequested = true;
    }

    private void unbindFromLabelPrinterService() {
        if (labelPrinterServiceBindRequested) {
            // onServiceDisconnected is not called for an ordinary unbind, so the bound flag is
            // cleared here by hand.
            unbindService(labelPrinterServiceConnection);
            labelPrinterServiceBindRequested = false;
            labelPrinterServiceBound = false;
        }
    }

    private ServiceConnection labelPrinterServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The cast works only because the service hands back a local binder that exposes the
            // service interface in the same process.
            ILocalLabelPrinterServiceBinder binder = (ILocalLabelPrinterServiceBinder) service;
            labelPrinterInterface = binder.getService();
            // Bound must be set before the setup call, because the service loaders' onCreateLoader
            // returns null while it is false.
            labelPrinterServiceBound = true;
            printerServiceConnectionSetup();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // labelPrinterInterface is kept, but with the flag false every caller skips it.
            labelPrinterServiceBound = false;
        }
    };

    private void printerServiceConnectionSetup() {
        // Refreshes the UI at once for a device found before the bind finished. initLoader reuses
        // any existing loaders with these IDs, so rebinding on each resume does not create
        // duplicates.
        updatePrinterDeviceConnectionStatus();
        getSupportLoaderManager().initLoader(CONNECTING_TO_DEVICE_STATUS_LOADER_ID, null, connectingToDeviceStatusLoaderHandler);
        getSupportLoaderManager().initLoader(AVAILABLE_DEVICES_LOADER_ID, null, availableDevicesLoaderHandler);
    }

    private void updatePrinterDeviceConnectionStatus() {
        // The test button is refreshed even when no device has been found yet.
        updateTestButtonState();
        if (labelPrinterServiceBound && printerConnectionDevice != null) {
            // Connected: the indicator string is formatted with the device name and the status
            // section is shown. Otherwise the plain name is shown and both status lines go back to
            // pending.
            if (labelPrinterInterface.isCurrentConnectedDevice(printerConnectionDevice)) {
                printerName.setText(String.format(getString(R.string.device_connected_indicator_text), printerConnectionDevice.name));
                statusInfoSection.setVisibility(View.VISIBLE);
            } else {
                printerName.setText(printerConnectionDevice.name);
                statusInfoSection.setVisibility(View.INVISIBLE);
                labelNameInfo.setText(getString(R.string.printer_set_manually_status_pending_text));
                deviceStatusInfo.setText(getString(R.string.printer_set_manually_status_pending_text));
            }
        }
    }

    private LoaderManager.LoaderCallbacks<PrinterConnectionDevice> deviceSearchLoaderHandler = new LoaderManager.LoaderCallbacks<PrinterConnectionDevice>() {
        @Override
        public Loader<PrinterConnectionDevice> onCreateLoader(int loaderId, Bundle loaderArgs) {
            // The loader takes ipAddress and model as they are at creation, which is why
            // searchForPrinter restarts it rather than reusing it.
            Map<String, String> connectionDetails = new HashMap<String, String>();
            connectionDetails.put(NetworkPCOLabelPrinter.NETWORK_IP_ADDRESS_KEY, ipAddress);
            return new DeviceSearchLoader(BrotherPrinterSetManuallyActivity.this,
                    CONNECTION_TYPE,
                    connectionDetails,
                    MANUFACTURER,
                    model, pcoLabelPrinterConnectionManagers);
        }

        @Override
        public void onLoadFinished(Loader<PrinterConnectionDevice> loader, PrinterConnectionDevice device) {
            // A null device means the search found nothing: the found section stays hidden,
            // connect is disabled and the failure dialog is shown.
            setSearchingForDevice(false);
            printerConnectionDevice = device;
            updatePrinterFoundSection();
            updateConnectButtonState();
            if (printerConnectionDevice == null) {
                printerConnectionDeviceFound = false;
                showSearchFailedDialog();
            } else {
                printerConnectionDeviceFound = true;
            }
            // Runs after printerConnectionDevice is set, so the connected check sees the new
            // device.
            updatePrinterDeviceConnectionStatus();
        }

        @Override
        public void onLoaderReset(Loader<PrinterConnectionDevice> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<Boolean> connectingToDeviceStatusLoaderHandler = new LoaderManager.LoaderCallbacks<Boolean>() {
        @Override
        public Loader<Boolean> onCreateLoader(int loaderId, Bundle loaderArgs) {
            // Returns null when the service is not bound; setup calls initLoader only after
            // binding, so the service normally supplies the loader.
            Loader<Boolean> loader = null;
            if (labelPrinterServiceBound) {
                loader = labelPrinterInterface.createConnectingStatusLoader();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<Boolean> loader, Boolean connecting) {
            // A null result is treated the same as not connecting, and the dialog is hidden.
            if (connecting != null) {
                if (connecting) {
                    showConnectingProgressDialog();
                } else {
                    hideConnectingProgressDialog();
                }
            } else {
                hideConnectingProgressDialog();
            }
            // A finished connection attempt can change whether the found device is the current
            // one, so the indicator and test button are checked again.
            updatePrinterDeviceConnectionStatus();
        }

        @Override
        public void onLoaderReset(Loader<Boolean> loader) {
        }
    };

    private LoaderManager.LoaderCallbacks<List<PrinterConnectionDevice>> availableDevicesLoaderHandler = new LoaderManager.LoaderCallbacks<List<PrinterConnectionDevice>>() {
        @Override
        public Loader<List<PrinterConnectionDevice>> onCreateLoader(int loaderId, Bundle loaderArgs) {
            Loader<List<PrinterConnectionDevice>> loader = null;
            if (labelPrinterServiceBound) {
                loader = labelPrinterInterface.createAvailableDevicesLoader();
            }
            return loader;
        }

        @Override
        public void onLoadFinished(Loader<List<PrinterConnectionDevice>> loader, List<PrinterConnectionDevice> devices) {
            // The list itself is not used; each update only triggers a fresh connected check.
            updatePrinterDeviceConnectionStatus();
        }

        @Override
        public void onLoaderReset(Loader<List<PrinterConnectionDevice>> loader) {
        }
    };

    private void setupInput(EditText input) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text, partial addresses included, is stored; validity is checked only when a
                // search starts.
                ipAddress = s.toString();
                updateSearchButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void updateSelectedModel(String model) {
        // Clears every tile first, then activates the tile that matches; an unknown or null model
        // leaves all tiles inactive.
        modelQL710W.setActivated(false);
        modelQL720NW.setActivated(false);
        modelQL810W.setActivated(false);
        modelQL820NWB.setActivated(false);
        if (model != null) {
            switch (model) {
                case BrotherNetworkPrinterConstants.MODEL_NAME_QL_710W:
                    modelQL710W.setActivated(true);
                    break;
                case BrotherNetworkPrinterConstants.MODEL_NAME_QL_720NW:
                    modelQL720NW.setActivated(true);
                    break;
                case BrotherNetworkPrinterConstants.MODEL_NAME_QL_810W:
                    modelQL810W.setActivated(true);
                    break;
                case BrotherNetworkPrinterConstants.MODEL_NAME_QL_820NWB:
                    modelQL820NWB.setActivated(true);
                    break;
            }
        }
    }

    private void searchForPrinter() {
        // An invalid address only shows the dialog, and no search starts.
        if (SettingsUtils.validIP(ipAddress)) {
            // The keyboard is hidden before clearFocus because hideKeyboard takes its window token
            // from the currently focused view.
            hideKeyboard();
            ipAddressInput.clearFocus();
            setSearchingForDevice(true);
            // restartLoader drops any earlier search loader, so the new search uses the current
            // ipAddress and model.
            getSupportLoaderManager().restartLoader(DEVICE_SEARCH_LOADER_ID, null, deviceSearchLoaderHandler);
        } else {
            showInvalidIPAddressDialog();
        }
    }

    private void hideKeyboard() {
        // Does nothing when no view has focus or the input method service is unavailable.
        View view = getCurrentFocus();
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(
                        view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    private void connectToPrinter() {
        if (printerConnectionDevice != null && labelPrinterServiceBound) {
            // The outcome is not returned here; the connecting status loader reports progress, and
            // its updates refresh the connected indicator.
            labelPrinterInterface.connectToDevice(printerConnectionDevice);
        }
    }

    private void testPrinter() {
        if (labelPrinterServiceBound) {
            labelPrinterInterface.runPrinterTest();
        }
    }

    private void selectPrinterModel(String model) {
        // Selecting the model that is already chosen keeps the found device. A different model
        // clears it, because that device was found for the previous model.
        if (!TextUtils.equals(this.model, model)) {
            this.model = model;
            printerConnectionDevice = null;
            printerConnectionDeviceFound = false;
            updatePrinterFoundSection();
            updateSelectedModel(model);
            updateIpAddressEntryState();
        }
    }

    private void updateIpAddressEntryState() {
        // The IP section is shown and editable only once a model has been chosen.
        if (model != null) {
            ipAddressSection.setVisibility(View.VISIBLE);
            ipAddressInput.setEnabled(true);
        } else {
            ipAddressSection.setVisibility(View.GONE);
            ipAddressInput.setEnabled(false);
        }
    }

    private void updateSearchButtonState() {
        // Any non-null text enables the button, empty text included; searchForPrinter does the
        // address check.
        if (model != null && ipAddress != null) {
            searchButton.setEnabled(true);
        } else {
            searchButton.setEnabled(false);
        }
    }

    private void updatePrinterFoundSection() {
        // The section is hidden with GONE, so it takes no layout space until a device is found.
        if (printerConnectionDevice != null) {
            printerName.setText(printerConnectionDevice.name);
            printerInfoSection.setVisibility(View.VISIBLE);
        } else {
            printerName.setText("");
            printerInfoSection.setVisibility(View.GONE);
        }
    }

    private void updateConnectButtonState() {
        if (printerConnectionDevice != null) {
            connectButton.setEnabled(true);
        } else {
            connectButton.setEnabled(false);
        }
    }

    private void updateTestButtonState() {
        // Short-circuit order keeps the service interface untouched when not bound; the button is
        // enabled only when a printer is connected and it is the found device.
        if (labelPrinterServiceBound
                && labelPrinterInterface.isLabelPrinterConnected()
                && labelPrinterInterface.isCurrentConnectedDevice(printerConnectionDevice)) {
            testButton.setEnabled(true);
        } else {
            testButton.setEnabled(false);
        }
    }

    /**
     * Public read access to the selected model, which is null until a tile is chosen.
     */
    public String getModel() {
        return model;
    }

    private void setSearchingForDevice(boolean searching) {
        // Stored before the dialog changes, so the saved state reflects the search even when the
        // dialog is later dismissed in onPause.
        this.searching = searching;
        if (searching) {
            showSearchingProgressDialog();
        } else {
            hideSearchingProgressDialog();
        }
    }

    private void showSearchingProgressDialog() {
        if (searchingForDeviceProgressDialog == null) {
            searchingForDeviceProgressDialog = new ProgressDialog(this);
            searchingForDeviceProgressDialog.setTitle(getResources().getString(R.string.searching_for_device_title));
            searchingForDeviceProgressDialog.setMessage(getResources().getString(R.string.searching_for_device_msg));
            // Back can cancel the search, but a touch outside the dialog cannot.
            searchingForDeviceProgressDialog.setCancelable(true);
            searchingForDeviceProgressDialog.setCanceledOnTouchOutside(false);
            searchingForDeviceProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // destroyLoader stops delivery of the search result for this loader ID, and the
                    // cleared flag keeps a recreated screen from starting the search again.
                    getSupportLoaderManager().destroyLoader(DEVICE_SEARCH_LOADER_ID);
                    searching = false;
                }
            });
        }
        searchingForDeviceProgressDialog.show();
    }

    private void hideSearchingProgressDialog() {
        // Only a dialog that is showing gets dismissed and set to null.
        if (searchingForDeviceProgressDialog != null && searchingForDeviceProgressDialog.isShowing()) {
            searchingForDeviceProgressDialog.dismiss();
            searchingForDeviceProgressDialog = null;
        }
    }

    private void showSearchFailedDialog() {
        if (searchFailedDialog == null) {
            searchFailedDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.searching_for_device_failed_title)
                    .setMessage(R.string.searching_for_device_failed_msg)
                    .setPositiveButton(R.string.searching_for_device_failed_positive_button_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses and nulls the dialog, so the next failed search builds a
                            // new one.
                            hideSearchFailedDialog();
                        }
                    })
                    .create();
        }
        searchFailedDialog.show();
    }

    private void hideSearchFailedDialog() {
        if (searchFailedDialog != null && searchFailedDialog.isShowing()) {
            searchFailedDialog.dismiss();
            searchFailedDialog = null;
        }
    }

    private void showConnectingProgressDialog() {
        if (deviceConnectingProgressDialog == null) {
            deviceConnectingProgressDialog = new ProgressDialog(this);
            deviceConnectingProgressDialog.setTitle(getResources().getString(R.string.printer_connecting_title));
            deviceConnectingProgressDialog.setMessage(getResources().getString(R.string.printer_connecting_msg));
            // Only outside touches are blocked; the dialog is hidden when the connecting status
            // loader reports false or null.
            deviceConnectingProgressDialog.setCanceledOnTouchOutside(false);
        }
        deviceConnectingProgressDialog.show();
    }

    private void hideConnectingProgressDialog() {
        if (deviceConnectingProgressDialog != null && deviceConnectingProgressDialog.isShowing()) {
            deviceConnectingProgressDialog.dismiss();
            deviceConnectingProgressDialog = null;
        }
    }

    private void showInvalidIPAddressDialog() {
        if (invalidIPAddressDialog == null) {
            invalidIPAddressDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.searching_for_device_invalid_ip_address_title)
                    .setMessage(R.string.searching_for_device_invalid_ip_address_msg)
                    .setPositiveButton(R.string.searching_for_device_invalid_ip_address_positive_button_title, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Dismisses and nulls the dialog, so the next invalid search builds it
                            // again.
                            hideInvalidIPAddressDialog();
                        }
                    })
                    .create();
        }
        invalidIPAddressDialog.show();
    }

    private void hideInvalidIPAddressDialog() {
        if (invalidIPAddressDialog != null && invalidIPAddressDialog.isShowing()) {
            invalidIPAddressDialog.dismiss();
            invalidIPAddressDialog = null;
        }
    }
}
