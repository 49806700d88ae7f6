/*
 * Hosts the settings screen by placing a SettingsFragment in the content container. When that
 * fragment asks through PrinterSetupListener, it opens the printer setup dialog, and it forwards
 * printing-permission events from the event bus to the base class handler.
 */
package com.elrinix.checkins.settings;

import android.app.FragmentTransaction;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;

import com.elrinix.checkins.PrintingPermissionsAwareActivity;
import com.elrinix.checkins.R;
import com.elrinix.checkins.labelprinting.PrinterSetupFragment;
import com.elrinix.checkins.labelprinting.events.PermissionsNotCorrectForPrintingEvent;
import com.squareup.otto.Subscribe;

public class SettingsActivity extends PrintingPermissionsAwareActivity implements
        PrinterSetupListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.settings_title));

        // SettingsFragment is a platform PreferenceFragment, so it goes through the platform
        // fragment manager, while the setup dialog below uses the support one.
        android.app.FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        ft.replace(R.id.settings_content, new SettingsFragment());
        ft.commit();
    }

    @Override
    public void onOpenPrinterSetup() {
        FragmentManager fm = getSupportFragmentManager();
        // The tag lookup keeps repeated taps from stacking a second setup dialog on top of one
        // already showing.
        if (fm.findFragmentByTag(PrinterSetupFragment.TAG) == null) {
            PrinterSetupFragment fragment = PrinterSetupFragment.newInstance(true);
            fragment.show(fm, PrinterSetupFragment.TAG);
        }
    }

    @Override
    @Subscribe
    public void onPermissionsNotCorrectForPrinting(PermissionsNotCorrectForPrintingEvent event) {
        onPermissionsNotCorrectForPrinting();
    }
}
