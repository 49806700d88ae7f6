/*
 * Builds the preference screen from XML and wires four preferences to actions: clearing the
 * default printer, opening printer setup, clearing WebView cookies and toggling staging mode.
 * Three of them ask for confirmation in an AlertDialog first, and the dialog shown last is kept in
 * one field so onStop can dismiss it. The default printer is cleared through a service intent, and
 * printer setup is opened by the host activity through PrinterSetupListener. The staging toggle
 * writes the preference itself, schedules or cancels the timed reset alarm and restarts the
 * process.
 */
package com.elrinix.checkins.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.elrinix.checkins.R;
import com.elrinix.checkins.labelprinting.LabelPrinterInterface;
import com.elrinix.checkins.labelprinting.LabelPrinterServiceClassFactory;
import com.jakewharton.processphoenix.ProcessPhoenix;

public class SettingsFragment extends PreferenceFragment {
    private static final boolean DEBUG_LOGGING = false;
    public static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * Holds only the dialog shown last; each click replaces it, and onStop clears it after
     * dismissing.
     */
    private AlertDialog alertDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        findPreference(getString(R.string.clear_default_printer_preference_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Nothing changes until the user confirms; the negative button has no
                        // listener and only closes the dialog.
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.settings_clear_default_printer_dialog_title)
                                .setMessage(R.string.settings_clear_default_printer_dialog_text)
                                .setNegativeButton(android.R.string.no, null)
                                .setPositiveButton(android.R.string.yes, new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                clearDefaultPrinter();
                                            }
                                        })
                                .create();
                        alertDialog.show();
                        // Returning false leaves the click unconsumed, so the preference's default
                        // click handling still runs.
                        return false;
                    }
                });
        findPreference(getString(R.string.open_printer_setup_preference_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        openPrinterSetup();
                        return false;
                    }
                });
        findPreference(getString(R.string.force_login_preference_key))
                .setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle(R.string.settings_force_login_dialog_title)
                                .setMessage(R.string.settings_force_login_dialog_text)
                                .setNegativeButton(android.R.string.no, null)
                                .setPositiveButton(android.R.string.yes, new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                forceLogin();
                                            }
                                        })
                                .create();
                        alertDialog.show();
                        return false;
                    }
                });

        // The key comes from SettingsUtils, so this screen and the code that reads the flag use
        // the same preference entry.
        Preference stagingEnabledPreference = findPreference(SettingsUtils.getStagingEnabledKey(getActivity()));
        stagingEnabledPreference
                .setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // get the new value of the preference check box
                        boolean stagingEnabled = (Boolean) newValue;

                        // Title and message follow the requested direction. For example, ticking
                        // the box gives newValue true, which selects the enable title and the
                        // enable message.
                        alertDialog = new AlertDialog.Builder(getActivity())
                                .setTitle((stagingEnabled)
                                        ? R.string.settings_enable_staging_enable_dialog_title
                                        : R.string.settings_enable_staging_disable_dialog_title)
                                .setMessage((stagingEnabled)
                                        ? R.string.settings_enable_staging_dialog_enable_message
                                        : R.string.settings_enable_staging_dialog_disable_message)
                                .setNegativeButton(R.string.settings_enable_staging_dialog_negative_button_text, null)
                                .setPositiveButton(R.string.settings_enable_staging_dialog_positive_button_text, new
                                        DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Enabling schedules the alarm that later turns
                                                // staging off again, and disabling cancels it, so an
                                                // old alarm cannot fire after the user has already
                                                // switched back.
                                                if (stagingEnabled) {
                                                    ToggleStagingAlarmReceiver.setAlarm(getActivity());
                                                } else {
                                                    ToggleStagingAlarmReceiver.cancelAlarm(getActivity());
                                                }
                                                // The restart happens only if the commit to storage
                                                // succeeded, so a failed write leaves the process
                                                // running with its current setting.
                                                if (SettingsUtils.setStagingEnabled(stagingEnabled, getActivity())) {
                                                    initiateRestart();
                                                }
                                            }
                                        })
                                .create();
                        alertDialog.show();

                        // Returning false rejects the change for the framework, so the check box
                        // is neither flipped nor saved here. The value is written only through
                        // setStagingEnabled after confirmation, and cancelling leaves everything
                        // as it was.
                        return false;
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        // Dismissing here keeps a dialog from outliving the stopped screen, and dropping the
        // reference lets the next click build a fresh one.
        if (alertDialog != null && alertDialog.isShowing()) {
            alertDialog.dismiss();
            alertDialog = null;
        }
    }

    private void initiateRestart() {
        // ProcessPhoenix kills and relaunches the app process, so state read at startup, such as
        // the staging flag, is loaded again.
        ProcessPhoenix.triggerRebirth(getActivity());
    }

    private void clearDefaultPrinter() {
        // The service class comes from the factory, and the service receives only the clear
        // action, with no extra data.
        Intent clearDefaultPrinterIntent = new Intent(getActivity(), LabelPrinterServiceClassFactory.getLabelPrinterServiceClass());
        clearDefaultPrinterIntent.setAction(LabelPrinterInterface.ACTION_CLEAR_DEFAULT_PRINTER);
        getActivity().startService(clearDefaultPrinterIntent);
    }

    private void openPrinterSetup() {
        // If the host activity does not implement the listener, the tap does nothing.
        if (getActivity() instanceof PrinterSetupListener) {
            PrinterSetupListener listener = (PrinterSetupListener)getActivity();
            listener.onOpenPrinterSetup();
        }
    }

    private void forceLogin() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Before API 21, cookies are cleared synchronously and persisted through
        // CookieSyncManager. From API 21 on, removeAllCookies runs asynchronously with no
        // callback, and flush writes the cookie store to disk.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        } else {
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        }
    }
}
