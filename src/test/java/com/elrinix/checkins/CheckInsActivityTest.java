package com.elrinix.checkins;

import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ViewFlipper;

import com.elrinix.checkins.labelprinting.PCOLabelPrinterService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWebView;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CheckInsActivityTest {

    private ServiceController<PCOLabelPrinterService> service;
    private ActivityController<CheckInsActivity> station;

    @After
    public void tearDown() {
        if (station != null) {
            station.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    @Test
    public void launchShowsTheStationLoadingTheProductionUrlWithBothHeaders() {
        service = TestSupport.createPrinterService();
        station = TestSupport.launchStation();

        ViewFlipper flipper = station.get().findViewById(R.id.view_flipper);
        assertEquals(1, flipper.getDisplayedChild());
        ShadowWebView webView = shadowOf((WebView) station.get().findViewById(R.id.check_ins_webview));
        assertEquals("https://kiosk.example/station", webView.getLastLoadedUrl());
        Map<String, String> headers = webView.getLastAdditionalHttpHeaders();
        assertEquals("Android Native App", headers.get("X-MOBILE-TOKEN"));
        assertEquals("21010506", headers.get("X-MOBILE-APP-VERSION"));
    }

    @Test
    public void launchWithTheFlagStoredFalseShowsWelcomeAndMakeStationFlipsToTheStation() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("make_station_initiated", false).commit();
        service = TestSupport.createPrinterService();
        station = TestSupport.launchStation();

        ViewFlipper flipper = station.get().findViewById(R.id.view_flipper);
        assertEquals(0, flipper.getDisplayedChild());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        station.get().findViewById(R.id.make_station).performClick();

        assertEquals(1, flipper.getDisplayedChild());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getBoolean("make_station_initiated", false));
        assertEquals(PCOLabelPrinterService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
    }
}
