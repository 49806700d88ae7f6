/*
 * Hosts the check-in web app in a WebView inside a ViewFlipper whose other child is a welcome
 * view, and bridges the page to native features in both directions. The page asks for native work
 * by navigating to custom-scheme URLs, which shouldOverrideUrlLoading intercepts to start barcode
 * scans, pick a profile picture, open settings, queue batch print items or open external links.
 * Results go back into the page through evaluateJavascript calls: scanned codes, base64 image data
 * and a JSON summary of printer state. A label printer service is started and bound in onResume
 * and unbound in onPause; once it connects, loaders report its printing, processing, job-count and
 * device state into the views and the page. Separate state tracks host-lookup failures and reload
 * progress to drive an error panel, and a preference listener compares the staging flag with the
 * running value and offers a process restart when it changes.
 */
package com.elrinix.checkins;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.lifecycle.Lifecycle;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.elrinix.checkins.analytics.EventLogUtils;
import com.elrinix.checkins.application.AndroidRuntimeUtils;
import com.elrinix.checkins.application.BusProvider;
import com.elrinix.checkins.barcodescanning.BarCodeScannerActivity;
import com.elrinix.checkins.barcodescanning.BarCodeScanningInitializationService;
import com.elrinix.checkins.barcodescanning.BarCodeScanningInitializingStatusLoader;
import com.elrinix.checkins.barcodescanning.BarCodeScanningUtils;
import com.elrinix.checkins.barcodescanning.HideScannerEvent;
import com.elrinix.checkins.labelprinting.AddToPrintQueueListener;
import com.elrinix.checkins.labelprinting.ILocalLabelPrinterServiceBinder;
import com.elrinix.checkins.labelprinting.LabelPrinterInterface;
import com.elrinix.checkins.labelprinting.LabelPrinterServiceClassFactory;
import com.elrinix.checkins.labelprinting.PCOPrintQueueItem;
import com.elrinix.checkins.labelprinting.PrinterConnectionDevice;
import com.elrinix.checkins.labelprinting.PrinterSetupFragment;
import com.elrinix.checkins.labelprinting.events.ManualDeviceSetupRequiredEvent;
import com.elrinix.checkins.labelprinting.events.PermissionsNotCorrectForPrintingEvent;
import com.elrinix.checkins.labelprinting.events.PrinterDeviceConnectionSucceededEvent;
import com.elrinix.checkins.labelprinting.events.PrinterDeviceDisconnectedEvent;
import com.elrinix.checkins.profilepicture.ImageEncoderLoader;
import com.elrinix.checkins.profilepicture.ProfilePictureSourceSelectionDialogFragment;
import com.elrinix.checkins.profilepicture.SelectCameraSourceEvent;
import com.elrinix.checkins.profilepicture.SelectGallerySourceEvent;
import com.elrinix.checkins.settings.SettingsActivity;
import com.elrinix.checkins.settings.SettingsUtils;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main activity, displays Check-Ins web application via a WebView
 */
public class CheckInsActivity extends ImmersiveActivity {

    /**
     * Used as the log tag for the Log.e calls in the photo and storage code.
     */
    public static final String TAG = CheckInsActivity.class.getSimpleName();

    public static final boolean DEBUG_LOGGING = false;

    // Loader ids
    private static final int BAR_CODE_SCANNING_INITIALIZING_LOADER_ID = 0;
    /**
     * Every loader id must stay distinct, because LoaderManager keys loaders by id; initLoader
     * with an id that is already in use reuses the existing loader instead of creating a new one.
     */
    private static final int IMAGE_ENCODER_LOADER_ID = 1;
    private static final int PRINTING_STATUS_LOADER_ID = 2;
    private static final int AVAILABLE_DEVICES_LOADER_ID = 3;
    private static final int PRINT_JOB_PROCESSING_LOADER_ID = 4;
    private static final int PRINT_JOB_COUNT_LOADER_ID = 5;

    // Views
    private View printingStatusContainer;
    /**
     * Like the other view fields, this is assigned once in onCreate, and the loader callbacks and
     * reload methods read it without a null check, so they rely on onCreate having run first.
     */
    private View printJobProcessingIndicator;
    private View errorStatusContainer;
    private View stagingEnabledIndicator;
    private View barCodeScanningInitializing;
    private ImageView connectionErrorDish;
    private View reloadButton;
    private ProgressBar errorReloadingProgressIndicator;
    private View settingsButton;

    // Request codes & permission request codes for startActivityForResult/onActivityResult
    private static final int TAKE_PICTURE_WITH_CAMERA_REQUEST_CODE = 0;
    private static final int SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE = 1;
    /**
     * Passed to requestPermissions by initializeScanner and by the rationale dialog, and matched
     * again in onRequestPermissionsResult, which has its own code space apart from activity
     * results.
     */
    private static final int PERMISSIONS_REQUEST_FOR_BARCODE_SCANNER_INITIALIZATION_REQUEST_CODE = 2;
    /**
     * The ZXing integrator starts its scan with its own REQUEST_CODE, so onActivityResult must
     * match that value; it has to differ from 0 and 1, because duplicate case labels in the switch
     * would not compile.
     */
    private static final int SCAN_BARCODE_REQUEST_CODE = IntentIntegrator.REQUEST_CODE;

    // Name under which the native interface is exposed to the web app's JavaScript
    private static final String JAVASCRIPT_INTERFACE_NAME = "CheckInsNativeInterface";

    // Displayed child indexes of the view flipper
    private static final int WELCOME_VIEW_INDEX = 0;
    /**
     * These indexes follow the order of children in the layout's ViewFlipper; onCreate picks one
     * from the make-station preference, and the make-station button moves from 0 to 1 with
     * showNext.
     */
    private static final int CHECK_INS_WEBVIEW_INDEX = 1;

    // Web view
    private WebView checkInsWebView;
    /**
     * getRootUrl picks this or the staging URL from stagingEnabled, which is read once in
     * onCreate, so switching target needs the restart offered in
     * processEnableStagingPreferenceChange.
     */
    private static final String ROOT_STATION_URL_PRODUCTION = "https://kiosk.example/station";
    private static final String ROOT_STATION_URL_STAGING = "https://kiosk-staging.example/station";

    /**
     * getHeaders attaches this pair to the root page load made by loadRootUrl.
     */
    private static final String X_MOBILE_TOKEN_HEADER_NAME = "X-MOBILE-TOKEN";
    private static final String X_MOBILE_TOKEN_HEADER_VALUE = "Android Native App";

    /**
     * The value is BuildConfig.VERSION_CODE written as a decimal string, so a version code of 42
     * is sent as "42".
     */
    private static final String X_MOBILE_APP_VERSION_HEADER_NAME = "X-MOBILE-APP-VERSION";

    private static final String EXTERNAL_LINK_SCHEME = "pcocheck-insextern";

    private static final String CHECKINS_PRINT_SCHEME = "checkinsprintserve";
    /**
     * Compared with host + path of the intercepted URI, so CHECKINS_PRINT_SCHEME +
     * "://checkin/print" gives host "checkin" and path "/print", joined as "checkin/print".
     */
    private static final String PRINT_CHECKIN_PATH_AND_HOST = "checkin/print";
    private static final String PRINT_BATCH_CHECKIN_PATH_AND_HOST = "checkin/print_batch";


    /**
     * Under this scheme only the "checkin/print" host and path pair, carrying a non-empty query,
     * adds an item to the print queue.
     */
    private static final String CHECKINS_BATCH_PRINT_SCHEME = "checkinsbatchprintserve";

    /**
     * For this scheme the URI host selects the action, so CHECKINS_SCHEME + "://scan" starts a
     * barcode scan and "://settings" opens SettingsActivity.
     */
    private static final String CHECKINS_SCHEME = "checkins";
    private static final String CHECKINS_AVATAR_PATH_AND_HOST = "getAvatar";
    private static final String CHECKINS_SCAN_PATH_AND_HOST = "scan";
    private static final String CHECKINS_NO_SCAN_PATH_AND_HOST = "noScan";
    private static final String CHECKINS_SETTINGS_PATH_AND_HOST = "settings";

    // Label Printer Service
    private LabelPrinterInterface labelPrinterInterface;
    /**
     * Set true in onServiceConnected and false in onServiceDisconnected or
     * unbindFromLabelPrinterService; the loader factories and printer-info calls check it before
     * touching the interface.
     */
    private boolean labelPrinterServiceBound = false;
    /**
     * True from bindService until unbindService, whether or not onServiceConnected has fired yet;
     * unbindService on a connection that was never bound throws IllegalArgumentException, so
     * onPause checks this flag rather than the bound flag.
     */
    private boolean labelPrinterServiceBindRequested = false;

    /**
     * Built in onCreate and dismissed in onPause if showing, so the dialog window is not left
     * attached to a paused activity.
     */
    private AlertDialog cameraPermissionRationaleDialog;

    // Reload flags & vars
    private boolean reloading;
    private boolean error;
    private int reloadingProgress;

    // Photo file storage
    private static final String PHOTO_FILE_PREFIX = "checkins_photo_";
    private static final String PHOTO_FILE_SUFFIX = ".jpg";
    private static final String IMAGE_URI_LOADER_ARG = "image_uri";

    /**
     * Absolute path of the file handed to the camera; written by createImageFile, then read by
     * onActivityResult and galleryAddPic when the picture comes back.
     */
    private String mCurrentPhotoPath;

    /**
     * Refilled by the available-devices loader; addToPrintQueueListener reads its size to choose
     * between connecting to a device and showing printer setup.
     */
    private List<PrinterConnectionDevice> availableDevices = new ArrayList<PrinterConnectionDevice>();

    /**
     * Runs after each item reaches the print queue, from a batch print URI or from print.
     */
    private AddToPrintQueueListener addToPrintQueueListener = new AddToPrintQueueListener() {
        @Override
        public void onAddedToPrintQueue() {
            // If a printer is connected the queue is processed at once; with none connected but
            // exactly one known device it connects to that device; with zero or two or more
            // devices it shows printer setup, so finding two printers opens the setup dialog.
            if (labelPrinterInterface.isLabelPrinterConnected()) {
                labelPrinterInterface.processJobsInQueue();
            } else if (availableDevices.size() == 1) {
                labelPrinterInterface.connectToDevice(availableDevices.get(0));
            } else {
                showPrinterSetup();
            }
        }
    };

    /**
     * Shows the scanner-initializing indicator while the loader reports true and hides it
     * otherwise.
     */
    private LoaderManager.LoaderCallbacks<Boolean> barCodeScanningInitializationStatusLoaderHandler =
            new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    return new BarCodeScanningInitializingStatusLoader(CheckInsActivity.this);
                }

                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean scanInitializing) {
                    // A null result counts as not initializing, so the indicator is hidden.
                    if (scanInitializing != null) {
                        if (scanInitializing) {
                            barCodeScanningInitializing.setVisibility(View.VISIBLE);
                        } else {
                            barCodeScanningInitializing.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        barCodeScanningInitializing.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Boolean> loader) {
                }
            };

    /**
     * Shows the printing status container, with its cancel and retry buttons, while the service
     * reports printing.
     */
    private LoaderManager.LoaderCallbacks<Boolean> printingStatusLoaderHandler =
            new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    // initLoader for this id is called only from onServiceConnected after the
                    // bound flag is set, so the bound branch is the one taken there.
                    if (labelPrinterServiceBound) {
                        return labelPrinterInterface.createPrintingStatusLoader();
                    }
                    return null;

                }

                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean isPrinting) {
                    if (isPrinting != null) {
                        if (isPrinting) {
                            printingStatusContainer.setVisibility(View.VISIBLE);
                        } else {
                            printingStatusContainer.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        printingStatusContainer.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Boolean> loader) {
                }
            };

    /**
     * Same pattern as the printing status loader, driving the smaller job-processing indicator
     * instead.
     */
    private LoaderManager.LoaderCallbacks<Boolean> printJobProcessingStatusLoaderHandler =
            new LoaderManager.LoaderCallbacks<Boolean>() {
                @Override
                public Loader<Boolean> onCreateLoader(int id, Bundle args) {
                    if (labelPrinterServiceBound) {
                        return labelPrinterInterface.createPrintJobProcessingStatusLoader();
                    }
                    return null;

                }

                @Override
                public void onLoadFinished(Loader<Boolean> loader, Boolean isPrinting) {
                    if (isPrinting != null) {
                        if (isPrinting) {
                            printJobProcessingIndicator.setVisibility(View.VISIBLE);
                        } else {
                            printJobProcessingIndicator.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        printJobProcessingIndicator.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Boolean> loader) {
                }
            };


    /**
     * The count itself is not displayed; any non-null count triggers a full printer-info push so
     * the page's queuedJobs stays current.
     */
    private LoaderManager.LoaderCallbacks<Integer> printJobCountLoaderHandler =
            new LoaderManager.LoaderCallbacks<Integer>() {
                @Override
                public Loader<Integer> onCreateLoader(int id, Bundle args) {
                    if (labelPrinterServiceBound) {
                        return labelPrinterInterface.createPrintJobCountLoader();
                    }
                    return null;

                }

                @Override
                public void onLoadFinished(Loader<Integer> loader, Integer jobCount) {
                    if (jobCount != null) {
                        if (labelPrinterServiceBound) {
                            callCheckInsNativePrinterInfo(labelPrinterInterface.getConnectedDevice());
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<Integer> loader) {
                }
            };

    /**
     * Encodes the image at the URI passed under IMAGE_URI_LOADER_ARG into a string;
     * initiateImageEncoder is the only caller that supplies that argument.
     */
    private LoaderManager.LoaderCallbacks<String> imageEncoderLoaderHandler =
            new LoaderManager.LoaderCallbacks<String>() {
                @Override
                public Loader<String> onCreateLoader(int id, Bundle args) {
                    String uriAsString = args.getString(IMAGE_URI_LOADER_ARG);
                    return new ImageEncoderLoader(CheckInsActivity.this, Uri.parse(uriAsString));
                }

                @Override
                public void onLoadFinished(Loader<String> loader, String encodedImageData) {
                    // A non-null result is sent to the page as image data; null means encoding
                    // failed and only a toast is shown.
                    if (encodedImageData != null) {
                        callCheckInsImageWasUploadedFunction(encodedImageData);
                    } else {
                        showErrorProcessingPhotoToast();
                    }
                }

                @Override
                public void onLoaderReset(Loader<String> loader) {
                }
            };

    /**
     * Keeps the activity's device list in step with the service's list of available printers.
     */
    private LoaderManager.LoaderCallbacks<List<PrinterConnectionDevice>> availableDevicesLoaderHandler =
            new LoaderManager.LoaderCallbacks<List<PrinterConnectionDevice>>() {
                @Override
                public Loader<List<PrinterConnectionDevice>> onCreateLoader(int id, Bundle args) {
                    if (labelPrinterServiceBound) {
                        return labelPrinterInterface.createAvailableDevicesLoader();
                    }
                    return null;

                }

                @Override
                public void onLoadFinished(Loader<List<PrinterConnectionDevice>> loader, List<PrinterConnectionDevice> availableDevices) {
                    // The parameter shadows the field, hence the CheckInsActivity.this qualifier;
                    // the field is cleared and refilled rather than replaced, so the listener
                    // always reads the same list object, and a null result leaves it empty.
                    CheckInsActivity.this.availableDevices.clear();
                    if (availableDevices != null) {
                        for (PrinterConnectionDevice device : availableDevices) {
                            CheckInsActivity.this.availableDevices.add(device);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<PrinterConnectionDevice>> loader) {
                }
            };

    /**
     * Receives the local binder once bindService succeeds and starts all service-backed loaders.
     */
    private ServiceConnection labelPrinterServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to LocalService, cast the IBinder and get LocalService instance
            ILocalLabelPrinterServiceBinder binder = (ILocalLabelPrinterServiceBinder) service;
            // The binder is cast to ILocalLabelPrinterServiceBinder, so the bound service must be
            // in this process and return that binder type.
            labelPrinterInterface = binder.getService();

            // Must be set before the next lines, because callCheckInsNativePrinterInfo and the
            // loader factories do nothing or return null while the flag is false.
            labelPrinterServiceBound = true;

            // Sends the page the printer state as soon as the service is reachable, without
            // waiting for the first loader result.
            callCheckInsNativePrinterInfo(labelPrinterInterface.getConnectedDevice());

            // Binding again after a resume calls initLoader with the same ids, so existing loaders
            // are reused instead of duplicated.
            LoaderManager.getInstance(CheckInsActivity.this).initLoader(AVAILABLE_DEVICES_LOADER_ID, null, availableDevicesLoaderHandler);
            LoaderManager.getInstance(CheckInsActivity.this).initLoader(PRINTING_STATUS_LOADER_ID, null, printingStatusLoaderHandler);
            LoaderManager.getInstance(CheckInsActivity.this).initLoader(PRINT_JOB_PROCESSING_LOADER_ID, null, printJobProcessingStatusLoaderHandler);
            LoaderManager.getInstance(CheckInsActivity.this).initLoader(PRINT_JOB_COUNT_LOADER_ID, null, printJobCountLoaderHandler);
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; labelPrinterInterface keeps its last reference, but every
            // guarded use now skips it.
            labelPrinterServiceBound = false;
        }
    };

    /**
     * Read from settings in onCreate and chosen as the root URL by getRootUrl; updated only in
     * processEnableStagingPreferenceChange when the stored preference differs.
     */
    private boolean stagingEnabled;

    /**
     * Registered in onResume and unregistered in onPause, so it only sees changes made while this
     * activity is in the foreground.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener sharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Reacts only to the staging key; other preference writes, such as the make-station
            // flag, are ignored.
            if (TextUtils.equals(key, SettingsUtils.getStagingEnabledKey(CheckInsActivity.this))) {
                processEnableStagingPreferenceChange(sharedPreferences);
            }
        }
    };

    /**
     * Created at the end of onCreate and started by updateErrorStatusVisibility whenever the error
     * panel is shown.
     */
    private RotateAnimation connectionErrorDishAnimation;

    // Activity Lifecycle methods

    @Override
    protected boolean handlesSoftKeyboardInput() {
        return true;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be read before the staging indicator is set and before loadRootUrl picks a URL
        // further down.
        stagingEnabled = SettingsUtils.getStagingEnabled(this);

        // The positive button asks for the camera permission with the scanner request code, so a
        // grant reaches onRequestPermissionsResult; the negative button has no listener and only
        // closes the dialog.
        cameraPermissionRationaleDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.access_to_camera_rationale_text)
                .setPositiveButton(R.string.access_to_camera_rationale_positive_button_text, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(
                                    CheckInsActivity.this,
                                    new String[]{Manifest.permission.CAMERA},
                                    PERMISSIONS_REQUEST_FOR_BARCODE_SCANNER_INITIALIZATION_REQUEST_CODE);
                            }
                        }
                )
                .setNegativeButton(R.string.access_to_camera_rationale_negative_button_text, null)
                .create();

        // The layout has to be set before any of the findViewById calls below.
        setContentView(R.layout.activity_check_ins);

        // Runs before the views are looked up, and may show cameraPermissionRationaleDialog, which
        // is why that dialog is built first.
        initializeScanner();

        final ViewFlipper viewFlipper = findViewById(R.id.view_flipper);
        View makeStationButton = findViewById(R.id.make_station);
        // Starts and binds the printer service, saves the make-station flag, then fades to the web
        // view.
        makeStationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogUtils.getInstance().logCustomEvent("Picked Station View");

                startLabelPrinterService();
                bindToLabelPrinterService();
                // commit writes synchronously, so the flag is on disk before the view switches and
                // later onResume and onCreate reads see true.
                PreferenceManager.getDefaultSharedPreferences(CheckInsActivity.this)
                    .edit()
                    .putBoolean(getString(R.string.make_station_initiated_preference_key), true)
                    .commit();
                viewFlipper.setInAnimation(CheckInsActivity.this, android.R.anim.fade_in);
                viewFlipper.setOutAnimation(CheckInsActivity.this, android.R.anim.fade_out);
                viewFlipper.showNext();
            }
        });

        barCodeScanningInitializing = findViewById(R.id.bar_code_scanner_initializing);
        // Starts hidden; the scanner-initializing loader decides later.
        barCodeScanningInitializing.setVisibility(View.INVISIBLE);

        settingsButton = findViewById(R.id.settings);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSettings();
            }
        });

        checkInsWebView = findViewById(R.id.check_ins_webview);
        checkInsWebView.setBackgroundColor(getResources().getColor(R.color.color_primary));
        WebSettings webSettings = checkInsWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // The page's JavaScript reaches native code through this object under
        // JAVASCRIPT_INTERFACE_NAME, which needs JavaScript enabled on the line above.
        checkInsWebView.addJavascriptInterface(new CheckInsNativeInterface(this), JAVASCRIPT_INTERFACE_NAME);

        printingStatusContainer = findViewById(R.id.printing_status_container);
        printingStatusContainer.setVisibility(View.INVISIBLE);

        printJobProcessingIndicator = findViewById(R.id.print_job_processing_indicator);
        printJobProcessingIndicator.setVisibility(View.INVISIBLE);

        stagingEnabledIndicator = findViewById(R.id.staging_enabled_indicator);
        // Matches the initial stagingEnabled value; updateStagingEnabledIndicator keeps it in step
        // afterwards.
        stagingEnabledIndicator.setVisibility(stagingEnabled ? View.VISIBLE : View.INVISIBLE);

        errorStatusContainer = findViewById(R.id.error_status_container);
        errorStatusContainer.setVisibility(View.INVISIBLE);

        // The dish, reload button and progress bar are looked up inside the error container, so
        // they appear and disappear with it.
        connectionErrorDish = errorStatusContainer.findViewById(R.id.connection_error_dish);

        reloadButton = errorStatusContainer.findViewById(R.id.reload_button);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                processReload();
            }
        });

        errorReloadingProgressIndicator = errorStatusContainer.findViewById(R.id.reloading_progress);

        View cancelPrintingButton = findViewById(R.id.cancel_printing_button);
        cancelPrintingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The cancel and retry buttons do nothing until the service is bound.
                if (labelPrinterServiceBound) {
                    labelPrinterInterface.cancelPrinting();
                }
            }
        });

        View retryPrintingButton = findViewById(R.id.retry_printing_button);
        retryPrintingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (labelPrinterServiceBound) {
                    labelPrinterInterface.processJobsInQueue();
                }
            }
        });

        // Before Lollipop the WebView is forced onto a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Software rendering for the web view on pre-Lollipop devices
            checkInsWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Handles custom-scheme navigation, cookie persistence, printer-info refresh and load
        // errors.
        checkInsWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlAsString) {
                // Returning true for the custom schemes stops the WebView from trying to load
                // them; any other URL returns false and loads normally. On newer APIs the default
                // request-based overload forwards to this String version.
                boolean handled = false;
                if (urlAsString != null) {
                    Uri uri = Uri.parse(urlAsString);

                    // Any URI in this scheme is treated as handled, even with an unknown host, so
                    // the page never navigates to it.
                    if (CHECKINS_SCHEME.equals(uri.getScheme())) {
                        if (CHECKINS_SCAN_PATH_AND_HOST.equals(uri.getHost())) {
                            scanBarCode();
                        } else if (CHECKINS_NO_SCAN_PATH_AND_HOST.equals(uri.getHost())) {
                            // HideScannerEvent goes out on the app's event bus; this activity does
                            // not handle it.
                            BusProvider.getInstance().post(new HideScannerEvent());
                        }
                        else if (CHECKINS_AVATAR_PATH_AND_HOST.equals(uri.getHost())) {
                            updateAvatar();
                        }
                        else if (CHECKINS_SETTINGS_PATH_AND_HOST.equals(uri.getHost())) {
                            showSettings();
                        }
                        handled = true;
                    }
                    else if (CHECKINS_PRINT_SCHEME.equals(uri.getScheme())) {
                        EventLogUtils.getInstance().logCustomEvent("Print Label Request");

                        // Host and path are joined without a separator, so checkin + /print_batch
                        // gives "checkin/print_batch", and a URI with no path gives just the host.
                        String pathAndHost = uri.getHost() + uri.getPath();

                        // these paths are recognized but not acted on
                        if (PRINT_BATCH_CHECKIN_PATH_AND_HOST.equals(pathAndHost)) {
                        } else if (PRINT_CHECKIN_PATH_AND_HOST.equals(pathAndHost)) {
                        }

                        // Marked handled whatever the path, so the WebView never tries to load
                        // this scheme.
                        handled = true;
                    }
                    else if (CHECKINS_BATCH_PRINT_SCHEME.equals(uri.getScheme())) {
                        EventLogUtils.getInstance().logCustomEvent("Batch Print Label Request");

                        // For CHECKINS_BATCH_PRINT_SCHEME + "://checkin/print?id=5&name=A%20B",
                        // the host and path give "checkin/print" and the query becomes {id=5,
                        // name=A B}.
                        String pathAndHost = uri.getHost() + uri.getPath();

                        if (PRINT_CHECKIN_PATH_AND_HOST.equals(pathAndHost)) {
                            // Starts as an empty map, so if decoding throws, nothing below queues
                            // a job.
                            Map<String, String> queryParams = new HashMap<String, String>();
                            try {
                                queryParams = parseQueryParams(uri.getEncodedQuery());
                            } catch (UnsupportedEncodingException e) {
                            }
                            if (queryParams != null && queryParams.size() > 0) {
                                // When the service is not bound the request is dropped, and the
                                // page gets no reply.
                                if (labelPrinterServiceBound) {
                                    labelPrinterInterface.addToPrintQueue(new PCOPrintQueueItem(true, queryParams, false), addToPrintQueueListener);
                                }
                            }
                        }
                        handled = true;
                    }
                    else if (EXTERNAL_LINK_SCHEME.equals(uri.getScheme())) {
                        // Only the first occurrence is replaced, and that is the leading scheme,
                        // because the scheme check above matched it.
                        String httpsUriAsString = urlAsString.replaceFirst(EXTERNAL_LINK_SCHEME, "https");
                        openExternalLink(httpsUriAsString);
                        handled = true;
                    }
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Cookies are written to persistent storage after each page load, through
                // CookieSyncManager before API 21 and CookieManager.flush after, so the web
                // session survives a process restart.
                if (Build.VERSION.SDK_INT < 21) {
                    CookieSyncManager.getInstance().sync();
                } else {
                    CookieManager.getInstance().flush();
                }
                // A newly loaded page has lost whatever printer info it held earlier, so it is
                // sent again whenever a printer is connected.
                if (labelPrinterServiceBound && labelPrinterInterface.isLabelPrinterConnected()) {
                    callCheckInsNativePrinterInfo(labelPrinterInterface.getConnectedDevice());
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // This older callback reports every failed load and is used on API levels before
                // 23.
                processError(errorCode, description);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame failures count, so a failed image or script inside a loaded page
                // does not show the connection error panel.
                if (request.isForMainFrame()) {
                    processError(error.getErrorCode(), error.getDescription());
                }
            }
        });

        checkInsWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // Every progress update reaches the reload tracker, which also refreshes the error
                // panel each time.
                processProgressChange(progress);
            }
        });

        // On a first launch the root page is loaded; after recreation the WebView state is
        // restored in onRestoreInstanceState instead.
        if (savedInstanceState == null) {
            loadRootUrl();
        }

        // The preference defaults to true, so the welcome view appears only when it has been
        // stored as false.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.make_station_initiated_preference_key), true)) {
            viewFlipper.setDisplayedChild(CHECK_INS_WEBVIEW_INDEX);
        } else {
            viewFlipper.setDisplayedChild(WELCOME_VIEW_INDEX);
        }

        // Start barCodeScanningInitializationStatusLoader
        LoaderManager.getInstance(this).initLoader(BAR_CODE_SCANNING_INITIALIZING_LOADER_ID, null, barCodeScanningInitializationStatusLoaderHandler);

        // Swings from -35 to +35 degrees around a pivot at the horizontal centre and bottom edge
        // of the view, so the dish rocks on its base.
        connectionErrorDishAnimation = new RotateAnimation(-35f, 35f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 1.0f);
        connectionErrorDishAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        connectionErrorDishAnimation.setRepeatCount(Animation.INFINITE);
        connectionErrorDishAnimation.setRepeatMode(Animation.REVERSE);
        // Each sweep takes 6000 ms, and with REVERSE and INFINITE repeat a full left-right-left
        // cycle takes 12 seconds until the animation is cleared.
        connectionErrorDishAnimation.setDuration(6000);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // start label printer service if make station already initiated & bind to it
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.make_station_initiated_preference_key), true)) {
            // With the same default of true, the service is started and bound on every resume
            // unless the preference is false; each bind here is matched by the unbind in onPause.
            startLabelPrinterService();
            bindToLabelPrinterService();
        }

        // Preference changes made while paused, for example in SettingsActivity, are missed by the
        // listener, so the stored value is checked once here before registering.
        processEnableStagingPreferenceChange(PreferenceManager.getDefaultSharedPreferences(this));

        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unbind from the label printer service, also when the connection has not arrived yet
        if (labelPrinterServiceBindRequested) {
            // Clears both flags, so the next onResume binds again from scratch.
            unbindFromLabelPrinterService();
        }

        // The rationale dialog is closed while the activity is paused, and it is not shown again
        // automatically.
        if (cameraPermissionRationaleDialog != null) {
            if (cameraPermissionRationaleDialog.isShowing()) {
                cameraPermissionRationaleDialog.dismiss();
            }
        }

        // Paired with the registration in onResume.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(sharedPreferenceChangeListener);
    }

    @Override
    protected void onDestroy() {
        // Releases the WebView's internal resources; the view is not used after this.
        super.onDestroy();
        if (checkInsWebView != null) {
            checkInsWebView.destroy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the WebView's back/forward list into the bundle, which onRestoreInstanceState
        // hands back to restoreState.
        checkInsWebView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        checkInsWebView.restoreState(savedInstanceState);
    }

    // Back button is ignored
    @Override
    public void onBackPressed() {
        // Returning without calling super means Back neither finishes the activity nor moves the
        // WebView back.
        return;
    }

    // LabelPrintingService

    private void startLabelPrinterService() {
        // Starting the service before binding keeps it running after onPause unbinds, because a
        // started service lasts until it is stopped; ContextCompat uses startForegroundService on
        // Android 8 and later and startService before.
        Intent labelPrinterIntent = new Intent(this, LabelPrinterServiceClassFactory.getLabelPrinterServiceClass());
        ContextCompat.startForegroundService(this, labelPrinterIntent);
    }

    private void bindToLabelPrinterService() {
        Intent intent = new Intent(this, LabelPrinterServiceClassFactory.getLabelPrinterServiceClass());
        // BIND_AUTO_CREATE creates the service if needed; onServiceConnected arrives later, on the
        // main thread.
        bindService(intent, labelPrinterServiceConnection, Context.BIND_AUTO_CREATE);
        labelPrinterServiceBindRequested = true;
    }

    private void unbindFromLabelPrinterService() {
        // unbindService does not call onServiceDisconnected, so the bound flag is cleared here by
        // hand.
        unbindService(labelPrinterServiceConnection);
        labelPrinterServiceBindRequested = false;
        labelPrinterServiceBound = false;
    }


    //  Web view methods

    private void loadRootUrl() {
        // Only the root load carries the custom headers from getHeaders.
        checkInsWebView.loadUrl(getRootUrl(), getHeaders());
    }

    private String getRootUrl() {
        return stagingEnabled ? ROOT_STATION_URL_STAGING : ROOT_STATION_URL_PRODUCTION;
    }

    private Map<String, String> getHeaders() {
        // A new map is built on each call, so callers can change it without affecting later loads.
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(X_MOBILE_TOKEN_HEADER_NAME, X_MOBILE_TOKEN_HEADER_VALUE);
        headers.put(X_MOBILE_APP_VERSION_HEADER_NAME, Integer.toString(BuildConfig.VERSION_CODE));

        return headers;
    }

    // Printer setup methods
    private void showPrinterSetup() {
        // don't try to show this if the activity is not resumed (ie paused/stopped/destroyed)
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // Don't show the printer setup if it already showing
            if (getSupportFragmentManager().findFragmentByTag(PrinterSetupFragment.TAG) == null) {
                // The tag lets the findFragmentByTag check above tell when a setup dialog is
                // already showing.
                PrinterSetupFragment printerSetupFragment = PrinterSetupFragment.newInstance(false);
                printerSetupFragment.show(getSupportFragmentManager(), PrinterSetupFragment.TAG);
            }
        }
    }

    private void showSettings() {
        // The event is logged whether the request came from the settings button or from the page's
        // settings URI.
        EventLogUtils.getInstance().logCustomEvent("Show Settings");

        startActivity(new Intent(this, SettingsActivity.class));
    }

    // Barcode scanning methods
    private void initializeScanner() {
        // Without a camera nothing happens and scanning stays uninitialized; scanBarCode then
        // shows the no-camera toast.
        if (BarCodeScanningUtils.getInstance().hasCamera(this)) {
            switch (ActivityCompat.checkSelfPermission(CheckInsActivity.this, Manifest.permission.CAMERA)) {
                case PackageManager.PERMISSION_GRANTED:
                    // Camera permission already granted
                    startBarcodeScanningInitializationService();
                    break;
                case PackageManager.PERMISSION_DENIED:
                    // We don't have camera permission!
                    // show permission rationale?
                    if (ActivityCompat.shouldShowRequestPermissionRationale(CheckInsActivity.this,
                            Manifest.permission.CAMERA)) {
                        // Shown when the user has refused before; a grant through this dialog or
                        // the direct request is handled in onRequestPermissionsResult.
                        cameraPermissionRationaleDialog.show();
                    } else {
                        ActivityCompat.requestPermissions(CheckInsActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                PERMISSIONS_REQUEST_FOR_BARCODE_SCANNER_INITIALIZATION_REQUEST_CODE);
                    }
                    break;
            }
        }
    }

    private void startBarcodeScanningInitializationService() {
        // Display size in pixels in the current orientation; the service receives height and width
        // as separate extras.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        Intent barCodeScanningInitializationServiceIntent = new Intent(this, BarCodeScanningInitializationService.class);
        barCodeScanningInitializationServiceIntent.setAction(BarCodeScanningInitializationService.ACTION_INITIALIZE_SCANNER_SIZE);
        barCodeScanningInitializationServiceIntent.putExtra(BarCodeScanningInitializationService.EXTRA_SCREEN_HEIGHT, metrics.heightPixels);
        barCodeScanningInitializationServiceIntent.putExtra(BarCodeScanningInitializationService.EXTRA_SCREEN_WIDTH, metrics.widthPixels);
        // The intent, with its action and both size extras, goes through the service's
        // enqueueWork.
        BarCodeScanningInitializationService.enqueueWork(this, barCodeScanningInitializationServiceIntent);
    }

    /**
     * Checks scanner state in order: camera present, then still initializing, then preview sizes
     * ready.
     */
    private void scanBarCode() {
        if (BarCodeScanningUtils.getInstance().hasCamera(this)) {
            if (BarCodeScanningUtils.getInstance().getScanInitializing(this)) {
                // While initialization is running the user is only asked to wait.
                Toast.makeText(this, R.string.bar_code_status_init_wait_text, Toast.LENGTH_SHORT).show();
            } else if (BarCodeScanningUtils.getInstance().isScanPreviewSizesInitialized(this)) {
                // The scan uses BarCodeScannerActivity as its capture screen, with orientation
                // unlocked, and the result returns to onActivityResult under
                // SCAN_BARCODE_REQUEST_CODE.
                IntentIntegrator barCodeScanner = new IntentIntegrator(this);
                barCodeScanner.setCaptureActivity(BarCodeScannerActivity.class);
                barCodeScanner.setOrientationLocked(false);
                barCodeScanner.setPrompt(getString(R.string.bar_code_scanner_prompt_text));
                barCodeScanner.initiateScan();
            } else {
                // Not initializing and not initialized, for example after the permission was
                // refused, so initialization is started again, which may ask for the camera
                // permission once more.
                Toast.makeText(this, R.string.bar_code_status_init_wait_text, Toast.LENGTH_SHORT).show();
                initializeScanner();
            }
        } else {
            Toast.makeText(this, R.string.bar_code_status_no_camera_text, Toast.LENGTH_SHORT).show();
        }
    }

    // Lets the user pick a source for a new profile picture
    private void updateAvatar() {
        // Showing a DialogFragment after the state has been saved throws IllegalStateException, so
        // the picker is skipped unless the activity is resumed.
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            ProfilePictureSourceSelectionDialogFragment selectAvatarSourceDialog = ProfilePictureSourceSelectionDialogFragment.newInstance();
            selectAvatarSourceDialog.show(getSupportFragmentManager(), ProfilePictureSourceSelectionDialogFragment.TAG);
        }
    }

    // External link methods
    private void openExternalLink(String linkUrl) {
        // A null link is ignored; if no installed app can view the URL, a toast is shown instead
        // of starting an activity.
        if (linkUrl != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(linkUrl));
            if (AndroidRuntimeUtils.canHandleIntent(this, intent)) {
                startActivity(intent);
            } else {
                Toast.makeText(this, getResources().getString(R.string.no_external_link_activity_found_to_handle_intent_text), Toast.LENGTH_SHORT).show();
            }
        }
    }

    // All eventbus methods

    @Subscribe
    @Override
    public void onPermissionsNotCorrectForPrinting(PermissionsNotCorrectForPrintingEvent event) {
        // Forwards the bus event to the no-argument method of the same name.
        onPermissionsNotCorrectForPrinting();
    }

    @Subscribe
    public void onSelectCameraSource(SelectCameraSourceEvent event) {
        // Camera capture writes the full-size photo to a file Uri given as EXTRA_OUTPUT instead of
        // returning a thumbnail.
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Ensure that there's a camera activity to handle the intent
        if (AndroidRuntimeUtils.canHandleIntent(this, takePictureIntent)) {
            // Create the File of where the photo should go

            try {
                // createImageFile also stores the path that onActivityResult reads once the camera
                // returns.
                File photoFile = createImageFile();
                Uri photoFileUri = getFileUri(photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        photoFileUri);
                // The write grant lets the camera app write through the content Uri that
                // FileProvider returns.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, TAKE_PICTURE_WITH_CAMERA_REQUEST_CODE);
            } catch (Exception e) {
                // Any failure while creating the file or its Uri ends here, and the camera is not
                // started.
                Log.e(TAG, "Error encountered while setting up output file for photo: " + e.getMessage());
                showErrorTakingPhotoToast();
            }

        } else {
            showNoPictureActivityFoundToast();
        }
    }

    private Uri getFileUri(File fileForUri) {
        Uri fileUri = null;
        // When AndroidRuntimeUtils.hasN() is true a FileProvider content Uri is built with this
        // authority, which has to match the provider declared in the manifest; from Android 7 a
        // file Uri placed in an intent raises FileUriExposedException.
        if (AndroidRuntimeUtils.hasN()) {
            fileUri = FileProvider.getUriForFile(this,
                    "com.elrinix.checkins.fileprovider",
                    fileForUri);
        } else {
            fileUri = Uri.fromFile(fileForUri);
        }
        return fileUri;
    }

    @Subscribe
    public void onSelectGallerySource(SelectGallerySourceEvent event) {
        // The picked image comes back as a content Uri in the result data under
        // SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE.
        Intent pickPhotoIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        if (AndroidRuntimeUtils.canHandleIntent(this, pickPhotoIntent)) {
            startActivityForResult(pickPhotoIntent, SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE);
        } else {
            showNoGalleryActivityFoundToast();
        }

    }

    @Subscribe
    public void onPrinterDeviceConnectionSucceeded(final PrinterDeviceConnectionSucceededEvent event) {
        // Uses the device carried by the event rather than asking the service which device is
        // connected.
        if (labelPrinterServiceBound) {
            callCheckInsNativePrinterInfo(event.printerConnectionDevice);
        }
    }

    @Subscribe
    public void onManualDeviceSetupRequired(ManualDeviceSetupRequiredEvent event) {
        // Shown only if the activity is resumed and no setup dialog is already open.
        showPrinterSetup();
    }

    @Subscribe
    public void onPrinterDeviceDisconnected(PrinterDeviceDisconnectedEvent event) {
        // After a disconnect the service should report not connected, so the page gets isConnected
        // false and no name fields.
        if (labelPrinterServiceBound) {
            callCheckInsNativePrinterInfo(event.printerConnectionDevice);
        }
    }

    public void print(String pdfContentAsBase64EncodedString, Object page_dimensions) {
        // The PDF is queued through the same listener as batch items, so it also triggers
        // connecting or printer setup; it is dropped when the service is not bound, and
        // page_dimensions is not passed on.
        EventLogUtils.getInstance().logCustomEvent("PDF Print Label Request");
        if (labelPrinterServiceBound) {
            labelPrinterInterface.addToPrintQueue(pdfContentAsBase64EncodedString, addToPrintQueueListener);
        }
    }

    /**
     * Splits on '&' and URL-decodes each name and value as UTF-8, so "a=1&b=x+y%21" gives {a=1,
     * b=x y!}. The LinkedHashMap keeps query order, and a repeated name keeps its last value. A
     * part without '=' is skipped, and a null query gives an empty map.
     */
    private Map<String, String> parseQueryParams(String querySection) throws UnsupportedEncodingException {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (querySection == null) {
            return params;
        }
        // An empty query splits into one empty part with no '=', so it gives an empty map; the
        // first '=' splits each part, so "a=b=c" gives a mapped to "b=c", "a=" gives an empty
        // value and "=x" an empty name.
        String[] queryParams = querySection.split("&");
        for (String queryParam : queryParams) {
            int equalsIndex = queryParam.indexOf("=");
            if (equalsIndex < 0) {
                continue;
            }
            params.put(
                    URLDecoder.decode(queryParam.substring(0, equalsIndex), "UTF-8"),
                    URLDecoder.decode(queryParam.substring(equalsIndex + 1), "UTF-8"));
        }
        return params;
    }

    // Toasts for errors etc.
    private void showNoPictureActivityFoundToast() {
        Toast.makeText(this, getResources().getString(R.string.no_picture_activity_found_to_handle_intent_text), Toast.LENGTH_SHORT).show();
    }

    private void showNoGalleryActivityFoundToast() {
        Toast.makeText(this, getResources().getString(R.string.no_gallery_activity_found_to_handle_intent_text), Toast.LENGTH_SHORT).show();
    }

    private void showErrorTakingPhotoToast() {
        Toast.makeText(this, getResources().getString(R.string.error_taking_photo_text), Toast.LENGTH_SHORT).show();
    }

    private void showErrorProcessingPhotoToast() {
        Toast.makeText(this, getResources().getString(R.string.error_processing_photo_text), Toast.LENGTH_SHORT).show();
    }

    // File, Photo and Gallery methods
    private File getAlbumDir() {
        // Uses the shared public Pictures directory; if that throws, null is returned and
        // createTempFile then falls back to the default temporary directory.
        File storageDir = null;
        try {
            storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "");
        } catch (Exception e) {
            Log.e(TAG, "Error encountered while getting a storage directory to store photos!" + e.getMessage());
        }
        return storageDir;
    }

    private void galleryAddPic() {
        // The media scanner broadcast adds the new photo to the device gallery, using a file Uri
        // built from mCurrentPhotoPath.
        Intent galleryAddPicIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        galleryAddPicIntent.setData(contentUri);
        this.sendBroadcast(galleryAddPicIntent);
    }

    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        // The stamp has the 15-character form yyyyMMdd_HHmmss; createTempFile adds a random number
        // before ".jpg", so two photos in the same second still get different files.
        String imageFileName = PHOTO_FILE_PREFIX + timeStamp + "_";
        File albumDir = getAlbumDir();
        // The temp file is created empty, and the camera app writes the image into it.
        File imageFile = File.createTempFile(imageFileName, PHOTO_FILE_SUFFIX, albumDir);
        // Save the current photo path for later use
        mCurrentPhotoPath = imageFile.getAbsolutePath();
        return imageFile;
    }

    // Image encoder loader
    private void initiateImageEncoder(Uri imageUri) {
        // The Uri travels through the Bundle as a string and is parsed back in the loader's
        // onCreateLoader.
        Bundle loaderArgs = new Bundle();
        loaderArgs.putString(IMAGE_URI_LOADER_ARG, imageUri.toString());

        // restartLoader drops the previous encoder and its result, so each new photo is encoded;
        // initLoader would hand back the cached result of the last image.
        LoaderManager.getInstance(this).restartLoader(IMAGE_ENCODER_LOADER_ID, loaderArgs, imageEncoderLoaderHandler);
    }

    // JavaScript callback methods
    private void callCheckInsImageWasUploadedFunction(String encodedImageData) {
        if (checkInsWebView != null) {
            try {
                // URLEncoder turns base64 '+', '/' and '=' into %2B, %2F and %3D, so "ab+/="
                // arrives as "ab%2B%2F%3D"; it also encodes a single quote as %27, so the data
                // cannot close the quoted JavaScript string.
                final String retFunction = "checkInsImageWasUploaded('data:image/png;base64," + URLEncoder.encode(encodedImageData, "UTF-8") + "');";

                // evaluateJavascript has to run on the UI thread; runOnUiThread runs the task at
                // once when already on it, and posts it otherwise.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkInsWebView.evaluateJavascript(retFunction, null);
                    }
                });

            } catch (Exception e) {
                // On failure the page receives nothing, and only the stack trace is printed.
                e.printStackTrace();
            }
        }
    }

    /**
     * Receives the scanner's text contents and hands them to the page's checkInsBarcodeWasScanned
     * function.
     */
    private void callCheckInsBarcodeWasScannedFunction(final String scannedBarCodeData) {
        if (checkInsWebView != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the scanned data is passed as an escaped JavaScript string literal
                    String retFunction = "checkInsBarcodeWasScanned(" + JSONObject.quote(scannedBarCodeData) + ");";
                    // JSONObject.quote turns He said "hi" into "He said \"hi\"", so quotes and
                    // backslashes in the scan cannot end the JavaScript argument early.
                    checkInsWebView.evaluateJavascript(retFunction, null);
                }
            });

        }
    }

    /**
     * Collects printer state from the service and the given device; the name, manufacturer and
     * model are filled only while a printer is connected and the device is non-null.
     */
    private void callCheckInsNativePrinterInfo(PrinterConnectionDevice connectedDevice) {
        if (labelPrinterServiceBound) {
            boolean isLabelPrinterConnected = labelPrinterInterface.isLabelPrinterConnected();
            boolean canPDFPrint = labelPrinterInterface.isLabelPrinterConnected() && connectedDevice != null && connectedDevice.supportsPdfPrinting(CheckInsActivity.this);
            // Counts both waiting and in-progress jobs, so 2 queued plus 1 printing reports
            // queuedJobs 3.
            int queuedJobs = labelPrinterInterface.getJobsInPrintQueue() + labelPrinterInterface.getJobsInProcessingQueue();
            String displayName = labelPrinterInterface.isLabelPrinterConnected() && connectedDevice != null ? connectedDevice.name : null;
            String manufacturerName = labelPrinterInterface.isLabelPrinterConnected() && connectedDevice != null ? connectedDevice.manufacturer : null;
            String modelName = labelPrinterInterface.isLabelPrinterConnected() && connectedDevice != null ? connectedDevice.model : null;
            callCheckInsNativePrinterInfo(isLabelPrinterConnected, canPDFPrint, queuedJobs, displayName, manufacturerName, modelName);
        }
    }

    /**
     * Builds the JSON summary and calls the page's checkInsNativePrinterInfo with it.
     */
    private void callCheckInsNativePrinterInfo(boolean isLabelPrinterConnected, boolean canPDFPrint, int queuedJobs, String displayName, String manufacturerName, String modelName) {
        if (checkInsWebView != null) {
            JSONObject printerInfo = new JSONObject();
            try {
                printerInfo.put("isConnected", isLabelPrinterConnected);
                printerInfo.put("canPDFPrint", canPDFPrint);
                printerInfo.put("queuedJobs", queuedJobs);
                // Null names are left out of the JSON rather than sent as null, so a disconnected
                // printer yields only isConnected, canPDFPrint and queuedJobs.
                if (displayName != null)
                    printerInfo.put("displayName", displayName);
                if (manufacturerName != null)
                    printerInfo.put("manufacturerName", manufacturerName);
                if (modelName != null)
                    printerInfo.put("modelName", modelName);
            } catch (JSONException je) {
                // If any put fails the whole update is dropped, and the page keeps its previous
                // state.
                printerInfo = null;
            }
            if (printerInfo != null) {
                final String printerInfoAsString = printerInfo.toString();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // the JSON text is passed as an escaped JavaScript string literal
                        String retFunction = "checkInsNativePrinterInfo(" + JSONObject.quote(printerInfoAsString) + ");";
                        // The page receives a string such as
                        // "{\"isConnected\":false,\"canPDFPrint\":false,\"queuedJobs\":0}" and has
                        // to parse it itself.
                        checkInsWebView.evaluateJavascript(retFunction, null);
                    }
                });
            }
        }
    }

    // Reload methods

    private void processProgressChange(int progress) {
        // Progress is recorded only during a user-started reload; the first report of 100 ends it,
        // and loads started any other way only refresh the panel.
        if (reloading) {
            reloadingProgress = progress;
            if (reloadingProgress == 100) {
                reloading = false;
            }
        }
        updateErrorStatusVisibility();
    }

    private void processError(int errorCode, CharSequence description) {
        // Only host-lookup failures, such as losing the network before a page loads, show the
        // error panel; other error codes are ignored.
        if (errorCode == WebViewClient.ERROR_HOST_LOOKUP) {
            error = true;
            updateErrorStatusVisibility();
        }
    }

    private void processReload() {
        // Clearing error and setting reloading together keeps the panel visible, with the reload
        // button disabled, until progress reaches 100 or a new host-lookup failure sets error
        // again.
        error = false;
        reloadingProgress = 0;
        reloading = true;
        // Reloads whatever URL the WebView currently holds, without the root headers.
        checkInsWebView.loadUrl(checkInsWebView.getUrl());
        updateErrorStatusVisibility();
    }

    private void updateErrorStatusVisibility() {
        // With error false, reloading true and progress 40 the panel shows with the progress bar;
        // when progress reaches 100 reloading ends and the panel hides.
        boolean showErrorStatusContainer = error || (reloading && reloadingProgress < 100);
        errorStatusContainer.setVisibility(showErrorStatusContainer ? View.VISIBLE : View.INVISIBLE);

        if (showErrorStatusContainer) {
            // Started only if no animation is attached, so repeated progress updates do not
            // restart the swing from the beginning.
            if (connectionErrorDish.getAnimation() == null) {
                connectionErrorDish.startAnimation(connectionErrorDishAnimation);
            }
        } else {
            // Removing the animation resets the dish and lets the null check above start it again
            // next time.
            connectionErrorDish.setAnimation(null);
        }

        if (reloading && reloadingProgress < 100) {
            reloadButton.setEnabled(false);
            errorReloadingProgressIndicator.setVisibility(View.VISIBLE);
        } else {
            reloadButton.setEnabled(true);
            errorReloadingProgressIndicator.setVisibility(View.INVISIBLE);
        }
        // The bar's value is updated even while the bar is hidden.
        errorReloadingProgressIndicator.setProgress(reloadingProgress);
    }

    private void updateStagingEnabledIndicator() {
        // Mirrors stagingEnabled; called only after that field changes.
        stagingEnabledIndicator.setVisibility(stagingEnabled ? View.VISIBLE : View.INVISIBLE);
    }

    private void processEnableStagingPreferenceChange(SharedPreferences sharedPreferences) {
        // stagingEnabled is overwritten only when the stored value differs, so re-reading the same
        // value in onResume shows no dialog.
        boolean stagingEnabledPreference = sharedPreferences.getBoolean(SettingsUtils.getStagingEnabledKey(this), SettingsUtils.getStagingEnabledDefaultValue(this));
        if (stagingEnabled != stagingEnabledPreference) {
            stagingEnabled = stagingEnabledPreference;
            updateStagingEnabledIndicator();
            // The dialog cannot be cancelled and has only a restart button, which uses
            // ProcessPhoenix to relaunch the app process; onCreate then reads the new flag and
            // loads the matching root URL.
            new AlertDialog.Builder(this)
                .setTitle(stagingEnabled ? R.string.toggle_staging_enabled_title : R.string.toggle_staging_disabled_title)
                .setMessage(stagingEnabled ? R.string.toggle_staging_enabled_message : R.string.toggle_staging_disabled_message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ProcessPhoenix.triggerRebirth(CheckInsActivity.this);
                    }
                })
                .setCancelable(false)
                .create()
                .show();
        }
    }

    // Overridden activity methods

    // Capture image or image data etc.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dispatches on the request code each launcher used: camera, gallery or the ZXing scan.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case TAKE_PICTURE_WITH_CAMERA_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    try {
                        File f = new File(mCurrentPhotoPath);
                        // If the camera reported success but left no file, an error toast is
                        // shown; a null mCurrentPhotoPath makes new File throw, and the catch
                        // shows the same toast.
                        if (f.exists()) {
                            // The photo is added to the gallery, then encoded from its file Uri
                            // and sent to the page.
                            galleryAddPic();
                            initiateImageEncoder(Uri.fromFile(f));
                        } else {
                            showErrorTakingPhotoToast();
                        }
                    } catch (Exception e) {
                        showErrorTakingPhotoToast();
                    }
                }
                break;
            case SELECT_PICTURE_FROM_GALLERY_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // data.getData() is the content Uri of the chosen image.
                    initiateImageEncoder(data.getData());
                }
                break;
            case SCAN_BARCODE_REQUEST_CODE:
                // Cancelled scans are ignored; RESULT_FIRST_USER starts scanBarCode again for a
                // fresh scan, and any other code besides RESULT_OK does nothing.
                if (resultCode != RESULT_CANCELED) {
                    IntentResult scanningResult = null;
                    switch (resultCode) {
                        case RESULT_FIRST_USER:
                            scanBarCode();
                            break;
                        case RESULT_OK:
                            // parseActivityResult pulls the scanned text from the result intent,
                            // and getContents hands it to the page.
                            scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                            callCheckInsBarcodeWasScannedFunction(scanningResult.getContents());
                            break;
                    }
                }
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the scanner permission code is handled; a grant starts initialization, while a
        // denial leaves scanning uninitialized until scanBarCode calls initializeScanner again.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {

            case PERMISSIONS_REQUEST_FOR_BARCODE_SCANNER_INITIALIZATION_REQUEST_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startBarcodeScanningInitializationService();
                }
            }

        }
    }
}
