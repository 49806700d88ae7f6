/*
 * Robolectric tests for the printer setup dialog, PrinterSetupFragment, hosted either by
 * SettingsActivity or by the check-ins station. Before each test, one Wi-Fi printer row is written
 * into a temporary folder, and three Bluetooth devices are bonded on the shadow adapter. The
 * search must list exactly three printers, so one bonded device is expected to stay off the list.
 * Each test opens the dialog, waits for the search to finish and taps the Wi-Fi row. It then
 * checks the row text, the buttons, the dialog title and the service's connection state. tearDown
 * closes whichever host and service the test created.
 */
package com.elrinix.checkins.labelprinting;

import android.Manifest;
import android.app.*;
import android.bluetooth.*;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.elrinix.checkins.CheckInsActivity;
import com.elrinix.checkins.R;
import com.elrinix.checkins.TestSupport;
import com.elrinix.checkins.application.BusProvider;
import com.elrinix.checkins.labelprinting.events.ManualDeviceSetupRequiredEvent;
import com.elrinix.checkins.settings.SettingsActivity;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.*;

import java.io.File;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PrinterSetupFragmentTest {

    /**
     * Tab-separated printer row handed to TestSupport.brotherPrinters. Its first, third and fourth
     * fields reappear in the expected row as the details line, the model and the name.
     */
    private static final String LOBBY = "192.0.2.10\t00:80:77:31:01:07\tQL-720NW\tLobby\tSER1\tW62";
    /**
     * Name text expected for the LOBBY printer's row, before any " (connected)" suffix is added.
     */
    private static final String LOBBY_ROW = "Brother QL-720NW (Wi-Fi) - Lobby";

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PCOLabelPrinterService> service;
    /**
     * Wildcard type because the host is either a SettingsActivity or a CheckInsActivity. Each test
     * assigns it, and view() and assertTitleShows look the dialog up through it.
     */
    private ActivityController<? extends FragmentActivity> host;
    /**
     * Folder returned by brotherPrinters; the tests wait for print-log.txt to appear in it after a
     * test print.
     */
    private File printed;

    /** A Brother and a Citizen printer and a headset paired over Bluetooth, and one Wi-Fi printer. */
    @Before
    public void printers() throws Exception {
        printed = TestSupport.brotherPrinters(tempFolder.getRoot(), LOBBY);
        ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
        adapter.setEnabled(true);
        // Only two of these appear in the expected list, as "Brother QL-820NWB (BT)" and "Citizen
        // CMP-30 (BT)". The AUDIO_VIDEO headset is expected to be filtered out.
        adapter.setBondedDevices(new HashSet<>(Arrays.asList(
                bonded("00:11:22:33:44:01", "QL-820NWB5101", BluetoothClass.Service.OBJECT_TRANSFER),
                bonded("00:11:22:33:44:02", "CMP_30A", BluetoothClass.Device.Major.IMAGING),
                bonded("00:11:22:33:44:03", "Headset", BluetoothClass.Device.Major.AUDIO_VIDEO))));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        TestSupport.close(host, service);
    }

    private static BluetoothDevice bonded(String address, String name, int bluetoothClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // BluetoothClass offers no public constructor, so the class int is written into a Parcel
        // and read back through CREATOR. setDataPosition(0) rewinds the parcel; without it,
        // createFromParcel would read past the int just written.
        Parcel parcel = Parcel.obtain();
        parcel.writeInt(bluetoothClass);
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        return device;
    }

    /** Opens the dialog in settings mode and waits for the search to list all three printers. */
    private ListView openInSettings() {
        service = TestSupport.createPrinterService();
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class).setup();
        host = settings;
        // Opens the setup dialog the same way the settings screen does, which puts it in settings
        // mode with its buttons shown.
        settings.get().onOpenPrinterSetup();
        return listOnceSearched();
    }

    private ListView listOnceSearched() {
        // Runs the queued main-thread work, including the fragment transaction that shows the
        // dialog, so the fragment and its view exist before view() looks them up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = view(R.id.device_list);
        // Waits both for the list to be enabled and for exactly three rows. A fourth row only
        // appears after the second search in the first test.
        TestSupport.waitUntil("three printers listed", () -> list.isEnabled() && list.getAdapter().getCount() == 3);
        return list;
    }

    private <T extends View> T view(int id) {
        // The fragment is looked up by tag on every call, so this works under either host and
        // after the dialog's view is rebuilt.
        PrinterSetupFragment setup = (PrinterSetupFragment) host.get().getSupportFragmentManager()
                .findFragmentByTag(PrinterSetupFragment.TAG);
        return setup.getView().findViewById(id);
    }

    /** The dialog's window draws its title, under either theme of the app. */
    private void assertTitleShows() {
        Dialog dialog = ((PrinterSetupFragment) host.get().getSupportFragmentManager()
                .findFragmentByTag(PrinterSetupFragment.TAG)).getDialog();
        assertFalse(dialog.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
        TextView title = dialog.findViewById(android.R.id.title);
        assertEquals(app.getString(R.string.printer_setup_dialog_title), title.getText().toString());
        assertEquals(View.VISIBLE, title.getVisibility());
    }

    /** The rows as shown: name, then the details line. */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row, so each row's text is read
            // as it would first be drawn.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.name)).getText() + "|" + ((TextView) row.findViewById(R.id.details)).getText());
        }
        // Sorting makes the comparison independent of the order in which the search reports
        // printers. For example, "Brother QL-720NW..." sorts before "Brother QL-820NWB..." and
        // "Citizen...".
        Collections.sort(rows);
        return rows;
    }

    private static void tapWiFiPrinter(ListView list) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches on the device type rather than the row text, and clicks every "network" row.
            // With only LOBBY listed, that is a single click.
            if ("network".equals(((PrinterConnectionDevice) list.getAdapter().getItem(i)).type)) {
                list.performItemClick(null, i, i);
            }
        }
    }

    @Test
    public void settingsModeListsThePrintersFoundATapConnectsAndTheButtonsTestSearchAndDisconnect() throws Exception {
        ListView list = openInSettings();
        assertTitleShows();
        // The Bluetooth rows have an empty details line, so each of them ends in "|".
        assertEquals(Arrays.asList(LOBBY_ROW + "|192.0.2.10", "Brother QL-820NWB (BT)|", "Citizen CMP-30 (BT)|"), rows(list));
        // Test printing stays disabled until a printer is connected.
        assertFalse(view(R.id.test_printer).isEnabled());

        tapWiFiPrinter(list);
        TestSupport.waitUntil("the Wi-Fi printer marked connected", () -> rows(list).contains(LOBBY_ROW + " (connected)|192.0.2.10"));
        assertTrue(service.get().isLabelPrinterConnected());
        assertTrue(view(R.id.disconnect_button).isEnabled());

        view(R.id.test_printer).performClick();
        TestSupport.waitUntil("a test label printed", () -> new File(printed, "print-log.txt").exists());

        // The connected printer is now the default one, which a search lists only once.
        TestSupport.brotherPrinters(tempFolder.getRoot(), LOBBY, "192.0.2.11\t00:80:77:31:01:08\tQL-810W\tHall\tSER2\tW62");
        view(R.id.search).performClick();
        // Three earlier rows plus Hall make four, which shows that the connected LOBBY printer is
        // not listed a second time.
        TestSupport.waitUntil("the new printer listed", () -> list.getAdapter().getCount() == 4);
        assertTrue(rows(list).contains("Brother QL-810W (Wi-Fi) - Hall|192.0.2.11"));

        view(R.id.disconnect_button).performClick();
        TestSupport.waitUntil("the mark removed", () -> rows(list).contains(LOBBY_ROW + "|192.0.2.10"));
        assertFalse(service.get().isLabelPrinterConnected());
        // Disconnecting from the dialog also clears the stored default printer, not just the live
        // connection.
        assertFalse(PCOPrintComponentFactory.getInstance().createDefaultPrinterManager().isDefaultPrinterSet(app));
    }

    @Test
    public void theConnectingDialogShowsUntilThePrinterAnswers() throws Exception {
        ListView list = openInSettings();
        // A comment-only list leaves the Lobby printer unanswered, so the connection attempt stays
        // in its connecting state.
        TestSupport.brotherPrinters(tempFolder.getRoot(), "# the Lobby printer is switched off");
        tapWiFiPrinter(list);
        String connecting = app.getString(R.string.printer_connecting_title);
        TestSupport.waitUntil("the connecting dialog", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog.isShowing() && connecting.contentEquals(shadowOf(dialog).getTitle());
        });

        // Restoring the row lets the service's next retry succeed, which should dismiss the
        // connecting dialog.
        TestSupport.brotherPrinters(tempFolder.getRoot(), LOBBY);
        TestSupport.waitUntil("connected on a retry", () -> service.get().isLabelPrinterConnected());
        TestSupport.waitUntil("the connecting dialog gone", () -> !ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void inTheStationTheDialogHasNoButtonsAndATapConnectsAndClosesIt() {
        service = TestSupport.createPrinterService();
        ActivityController<CheckInsActivity> station = TestSupport.launchStation();
        host = station;
        // In the station, posting this event is what opens the setup dialog.
        BusProvider.getInstance().post(new ManualDeviceSetupRequiredEvent());
        ListView list = listOnceSearched();
        assertTitleShows();
        // Under the station the whole button row is hidden, unlike in settings mode.
        assertEquals(View.GONE, view(R.id.button_section).getVisibility());

        tapWiFiPrinter(list);
        // Runs the dismissal posted by the tap, so the fragment is gone before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(station.get().getSupportFragmentManager().findFragmentByTag(PrinterSetupFragment.TAG));
        // The connection completes after the dialog has closed, so it is awaited separately.
        TestSupport.waitUntil("connected", () -> service.get().isLabelPrinterConnected());
    }
}
