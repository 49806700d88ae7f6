/*
 * Robolectric tests for the screen that finds a Brother printer by model and IP address. The
 * service sees a single listed printer, LOBBY, at 192.0.2.10. Each test picks a model and types an
 * address through search(). It then reads the dialogs and text the screen shows, and may connect,
 * test print or pause the screen. A match needs both the listed address and the listed model; any
 * other input ends in a titled alert dialog.
 */
package com.elrinix.checkins.settings;

import android.Manifest;
import android.app.*;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elrinix.checkins.R;
import com.elrinix.checkins.TestSupport;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterService;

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
public class BrotherPrinterSetManuallyActivityTest {

    private static final String LOBBY = "192.0.2.10\t00:80:77:31:01:07\tQL-720NW\tLobby\tSER1\tW62";

    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<PCOLabelPrinterService> service;
    private ActivityController<BrotherPrinterSetManuallyActivity> screen;
    private File printed;

    @Before
    public void setUp() throws Exception {
        // The returned folder is where print-log.txt appears after a test label prints.
        printed = TestSupport.brotherPrinters(tempFolder.getRoot(), LOBBY);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = TestSupport.createPrinterService();
        screen = Robolectric.buildActivity(BrotherPrinterSetManuallyActivity.class).setup();
    }

    @After
    public void tearDown() {
        TestSupport.close(screen, service);
    }

    private View view(int id) {
        return screen.get().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Picks the model, types the address, taps Search and waits until the search has ended. */
    private void search(int model, String address) {
        // The model is chosen first; until then the address section stays hidden, as the first
        // test checks.
        view(model).performClick();
        ((EditText) view(R.id.ip_address_input)).setText(address);
        view(R.id.search_button).performClick();
        String searching = app.getString(R.string.searching_for_device_title);
        // Counts the search as ended when there is no dialog, when the dialog is hidden, or when
        // the latest dialog has a different title, such as a result or error dialog.
        TestSupport.waitUntil("the search to end", () -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog == null || !dialog.isShowing() || !searching.contentEquals(shadowOf(dialog).getTitle());
        });
    }

    /** Checks the title of the dialog now shown and closes it with its button. */
    private void assertDialog(int titleId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(titleId), shadowOf(dialog).getTitle().toString());
        // Closing the alert means the next search's dialog becomes the latest one checked.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Records every text the view shows. */
    private Set<String> shown(int id) {
        // Only changes made after this call are recorded, not the current text. Collecting every
        // value lets a test see text that was later replaced.
        Set<String> texts = new HashSet<>();
        ((TextView) view(id)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                texts.add(s.toString());
            }
        });
        return texts;
    }

    @Test
    public void searchFindsTheListedPrinterAndConnectShowsItsLabelAndStatusAndTestPrints() {
        assertEquals(View.GONE, view(R.id.ip_address_section).getVisibility());
        search(R.id.model_ql_720nw, "192.0.2.10");
        assertEquals(View.VISIBLE, view(R.id.printer_info_section).getVisibility());
        assertEquals("Brother QL-720NW (Wi-Fi) - Lobby", text(R.id.printer_name));
        // Before connecting, the label field shows the pending text and test printing is off.
        assertEquals(app.getString(R.string.printer_set_manually_status_pending_text), text(R.id.label_name));
        assertFalse(view(R.id.test_button).isEnabled());
        // The watchers are attached before Connect is pressed, so values the printer reports
        // during connection are caught.
        Set<String> labels = shown(R.id.label_name);
        Set<String> statuses = shown(R.id.device_status);

        view(R.id.connect_button).performClick();

        TestSupport.waitUntil("the printer connected", () -> view(R.id.test_button).isEnabled());
        assertEquals("Brother QL-720NW (Wi-Fi) - Lobby (connected)", text(R.id.printer_name));
        assertEquals(View.VISIBLE, view(R.id.status_info_section).getVisibility());
        // Checked with contains because each field may change several times before it settles.
        TestSupport.waitUntil("label and status from the printer",
                () -> labels.contains("DK-2205 (62 mm Continuous)") && statuses.contains("ERROR_NONE"));

        view(R.id.test_button).performClick();
        TestSupport.waitUntil("a test label printed", () -> new File(printed, "print-log.txt").exists());
    }

    @Test
    public void pausingTheScreenDismissesTheConnectingDialog() throws Exception {
        search(R.id.model_ql_720nw, "192.0.2.10");
        // A comment-only list means the printer does not answer, so the connecting dialog stays
        // up.
        TestSupport.brotherPrinters(tempFolder.getRoot(), "# the Lobby printer is switched off");
        view(R.id.connect_button).performClick();
        String connecting = app.getString(R.string.printer_connecting_title);
        TestSupport.waitUntil("the connecting dialog", () -> ShadowDialog.getLatestDialog().isShowing()
                && connecting.contentEquals(shadowOf(ShadowDialog.getLatestDialog()).getTitle()));
        Dialog dialog = ShadowDialog.getLatestDialog();

        // Pausing alone must dismiss the dialog, without waiting for the connection attempt to
        // end.
        screen.pause();
        assertFalse(dialog.isShowing());

        // Let the service's retry connect, so no attempt outlives the test.
        TestSupport.brotherPrinters(tempFolder.getRoot(), LOBBY);
        TestSupport.waitUntil("connected on a retry", () -> service.get().isLabelPrinterConnected());
        screen.resume();
    }

    @Test
    public void anInvalidAddressIsRefusedAndAnUnlistedAddressOrOtherModelIsAMiss() {
        // Only three parts, so the address is rejected before any search.
        search(R.id.model_ql_720nw, "192.0.2");
        assertDialog(R.string.searching_for_device_invalid_ip_address_title);

        // A well-formed address that is not listed is a miss. No printer info is shown and Connect
        // stays off.
        search(R.id.model_ql_720nw, "192.0.2.99");
        assertDialog(R.string.searching_for_device_failed_title);
        assertEquals(View.GONE, view(R.id.printer_info_section).getVisibility());
        assertFalse(view(R.id.connect_button).isEnabled());

        // The right address with another model is also a miss, so the model takes part in the
        // match.
        search(R.id.model_ql_810nw, "192.0.2.10");
        assertDialog(R.string.searching_for_device_failed_title);
    }
}
