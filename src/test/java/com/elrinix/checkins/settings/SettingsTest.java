/*
 * Robolectric tests for the settings screen. Each test opens SettingsActivity and taps preference
 * rows by their title. It confirms any dialog and then checks the effect: the default printer is
 * cleared through the service, cookies are removed, staging is toggled with an hour alarm and a
 * restart, or another screen is started. The preferences live in a platform PreferenceFragment,
 * while the printer setup dialog lives in the support fragment manager. Tests that need the
 * printer service create it themselves, and tearDown closes it together with the activity.
 */
package com.elrinix.checkins.settings;

import android.app.*;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ListView;

import com.elrinix.checkins.R;
import com.elrinix.checkins.TestSupport;
import com.elrinix.checkins.labelprinting.*;
import com.jakewharton.processphoenix.ProcessPhoenix;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.util.HashMap;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PCOLabelPrinterService> service;
    private ActivityController<SettingsActivity> settings;

    @After
    public void tearDown() {
        TestSupport.close(settings, service);
    }

    private void open() {
        settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        // Runs queued main-thread work so the preference list is built before the first tap.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PreferenceFragment fragment() {
        // A platform PreferenceFragment, so it is found through getFragmentManager rather than the
        // support manager.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(R.id.settings_content);
    }

    private void tap(int titleId) {
        ListView list = fragment().getView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched by their title text. The first match is clicked with a null view,
            // and the test fails if no row has that title.
            if (app.getString(titleId).contentEquals(((Preference) list.getAdapter().getItem(i)).getTitle())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        fail("no row " + app.getString(titleId));
    }

    /** Checks the confirmation dialog's title and presses Yes. */
    private void confirm(int titleId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(titleId), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String nextActivity() {
        // Each call takes the next intent off the recorded queue, so consecutive calls return
        // successive starts.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    @Test
    public void clearDefaultPrinterAsksThenTheServiceForgetsAndDisconnectsIt() throws Exception {
        TestSupport.brotherPrinters(tempFolder.getRoot(), "192.0.2.10\t00:80:77:31:01:07\tQL-720NW\tLobby\tSER1\tW62");
        service = TestSupport.createPrinterService();
        TestSupport.waitUntil("the printer found", () -> !service.get().getAvailableDevices().isEmpty());
        // Connecting makes this printer the default one, as the next assertion checks.
        service.get().connectToDevice(service.get().getAvailableDevices().get(0));
        TestSupport.waitUntil("the printer connected", () -> service.get().isLabelPrinterConnected());
        DefaultPrinterManager defaults = PCOPrintComponentFactory.getInstance().createDefaultPrinterManager();
        assertTrue(defaults.isDefaultPrinterSet(app));
        open();

        tap(R.string.settings_clear_default_printer_title);
        confirm(R.string.settings_clear_default_printer_dialog_title);
        // Robolectric records startService calls without running them, so the intent is taken here
        // and handed to the live service by hand.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PCOLabelPrinterService.class.getName(), started.getComponent().getClassName());
        service.get().onStartCommand(started, 0, 1);

        assertFalse(defaults.isDefaultPrinterSet(app));
        assertFalse(service.get().isLabelPrinterConnected());
    }

    @Test
    public void printerSetupOpensTheSetupDialogInSettingsModeOnce() {
        service = TestSupport.createPrinterService();
        open();
        tap(R.string.settings_open_printer_setup_title);
        // Tapped twice on purpose: the second tap must not add another dialog, so exactly one
        // fragment is expected.
        tap(R.string.settings_open_printer_setup_title);

        PrinterSetupFragment setup = (PrinterSetupFragment) settings.get().getSupportFragmentManager()
                .findFragmentByTag(PrinterSetupFragment.TAG);
        // In settings mode the button row is visible, unlike in the station.
        assertEquals(View.VISIBLE, setup.getView().findViewById(R.id.button_section).getVisibility());
        assertEquals(1, settings.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void forceLoginAsksThenRemovesAllCookies() {
        CookieManager.getInstance().setCookie("https://kiosk.example", "session=1");
        open();
        tap(R.string.settings_force_login_title);
        // Tapping only asks; the cookies remain until the dialog is confirmed.
        assertTrue(CookieManager.getInstance().hasCookies());
        confirm(R.string.settings_force_login_dialog_title);
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void enablingStagingArmsTheHourAlarmStoresItAndRestartsAndTheAlarmTurnsItOff() throws Exception {
        open();
        tap(R.string.settings_enable_staging_title);
        // Taken before confirming, so it is a lower bound on when the alarm was armed.
        long confirmedAt = SystemClock.elapsedRealtime();
        confirm(R.string.settings_enable_staging_enable_dialog_title);

        assertTrue(SettingsUtils.getStagingEnabled(app));
        assertEquals(ProcessPhoenix.class.getName(), nextActivity());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.getType());
        // The alarm fires one hour (3,600,000 ms) after arming. For example, a trigger of
        // 3,601,500 gives an arming time of 1,500, which must lie between confirmedAt and now.
        long armedAt = alarm.getTriggerAtMs() - 60 * 60 * 1000;
        assertTrue(armedAt >= confirmedAt && armedAt <= SystemClock.elapsedRealtime());

        // Fires the alarm's PendingIntent directly and runs the delivered broadcast, which must
        // turn staging off.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingsUtils.getStagingEnabled(app));
    }

    @Test
    public void disablingStagingCancelsTheAlarmStoresItAndRestarts() {
        // Sets up the state a previous enable left behind: staging on and an alarm armed.
        SettingsUtils.setStagingEnabled(true, app);
        ToggleStagingAlarmReceiver.setAlarm(app);
        open();
        // The same row serves both directions; which dialog appears depends on the stored state.
        tap(R.string.settings_enable_staging_title);
        confirm(R.string.settings_enable_staging_disable_dialog_title);

        assertFalse(SettingsUtils.getStagingEnabled(app));
        assertNull(alarms().getNextScheduledAlarm());
        assertEquals(ProcessPhoenix.class.getName(), nextActivity());
    }

    @Test
    public void cuttingValuesAreThoseTheBrotherCodeReadsAndCitizenUniversalLabelsEnablePdf() {
        open();
        ListPreference cutting = (ListPreference) fragment().findPreference(
                app.getString(R.string.brother_printer_label_cutting_preference_key));
        // The default value is the first entry value, the same one checked as the current value
        // below.
        String eachLabel = app.getString(R.string.brother_printer_label_cutting_default_value);
        assertArrayEquals(new String[]{eachLabel, app.getString(R.string.brother_printer_label_cutting_every_group_value),
                app.getString(R.string.brother_printer_label_cutting_never_value)}, cutting.getEntryValues());
        assertEquals(eachLabel, cutting.getValue());

        PrinterConnectionDevice citizen = new PrinterConnectionDevice("bluetooth", "Citizen CMP-30 (BT)", "Citizen", "CMP-30", new HashMap<>(), null);
        // PDF support for this Citizen device depends on the preference the universal-labels row
        // toggles, so one tap flips the result.
        assertFalse(citizen.supportsPdfPrinting(app));
        tap(R.string.settings_universal_labels_for_citizen_printer_title);
        assertTrue(citizen.supportsPdfPrinting(app));
    }

    @Test
    public void manualBrotherSetupAndLicencesRowsStartTheirScreens() {
        open();
        tap(R.string.settings_set_printer_manually_title);
        assertEquals(BrotherPrinterSetManuallyActivity.class.getName(), nextActivity());
        tap(R.string.settings_license_title);
        Intent licences = shadowOf(app).getNextStartedActivity();
        assertEquals(LicenseActivity.class.getName(), licences.getComponent().getClassName());

        // The activity is built from the captured intent and destroyed here, since tearDown only
        // closes the settings screen and the service.
        ActivityController<LicenseActivity> licence = Robolectric.buildActivity(LicenseActivity.class, licences).setup();
        assertEquals(app.getString(R.string.license_info_title), licence.get().getSupportActionBar().getTitle());
        licence.pause().stop().destroy();
    }
}
