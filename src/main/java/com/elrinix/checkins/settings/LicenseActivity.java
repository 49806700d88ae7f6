/*
 * Shows a static license information screen from a layout resource and sets the action bar title
 * to the license heading.
 */
package com.elrinix.checkins.settings;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.elrinix.checkins.R;

public class LicenseActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.license_info);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(getString(R.string.license_info_title));
    }
}
