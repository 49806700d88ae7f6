/*
 * Checks Citizen CMP-30 printing over Bluetooth under Robolectric, with FarSide acting as the
 * printer. FarSide reads every byte the app writes to BluetoothPort's socket and answers each ESC
 * 'h' status request with a chosen byte. Tests bond the printer on both the default adapter and
 * the connection manager's own adapter and start FarSide. They then drive printing from the
 * station's URL hook, its JavaScript interface or the service, and compare the collected CPCL
 * text. Other tests call the Bluetooth connection manager directly to check status text, readiness
 * and a connect that gets no answer. tearDown closes everything and interrupts FarSide.
 */
package com.elrinix.checkins.labelprinting;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.elrinix.checkins.CheckInsActivity;
import com.elrinix.checkins.CheckInsNativeInterface;
import com.elrinix.checkins.R;
import com.elrinix.checkins.TestSupport;
import com.norvazo.port.android.BluetoothPort;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CitizenPrintingTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One FarSide per test. It is started only after bonding, so a test can set its status answer
     * before the first request arrives.
     */
    private final FarSide printer = new FarSide();
    private ServiceController<PCOLabelPrinterService> service;
    private ActivityController<CheckInsActivity> station;

    @After
    public void tearDown() {
        TestSupport.close(station, service);
        // Interrupting ends FarSide's loop, either at the loop check or through the
        // InterruptedException thrown during its sleep.
        printer.interrupt();
    }

    @Test
    public void batchPrintConnectsToTheOnlyCmp30AndSendsBothLabelsWithTheHighDensitySetting() {
        // Set before launch, so the first batch is already printed with high density.
        setHighDensity(true);
        launchStationWithTheCmp30();
        // The query joins the name label and the security label with "&", each encoded by
        // labelQuery.
        String url = "checkinsbatchprintserve://checkin/print?"
                + labelQuery("name_labels", PCOLabelPrinter.NAME_LABEL_KEYS, "Kevin", "McCallister", "Lake Avenue",
                "Snacks OK", "Peanut allergy", "8Y2M", "1", "Mon. Dec 12", "NameLabel", "Kate", "555-0100", "12")
                + "&" + labelQuery("security_labels", PCOLabelPrinter.SECURITY_LABEL_KEYS,
                "Mon. Dec 12", "8Y2M", "1", "SecurityLabel", "12");
        WebView webView = station.get().findViewById(R.id.check_ins_webview);

        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Splitting on "PRINT" gives three pieces once two labels have each ended in PRINT: the
        // text before each one plus the trailing CRLF.
        TestSupport.waitUntil("both labels sent", () -> printer.cpcl().split("PRINT").length == 3);

        assertTrue(service.get().isLabelPrinterConnected());
        // The whole stream is compared exactly, with CRLF between commands. The final empty
        // element makes the last PRINT end in CRLF too. Status requests are already removed by
        // cpcl(). With high density on, each label opens with CONTRAST 0 and sets CONTRAST 1 just
        // before FORM.
        assertEquals(String.join("\r\n",
                "! 0 606 376 441 1", "GAP-SENSE", "CONTRAST 0", "SETMAG 2 3", "TEXT 4 0 20 1 Kevin", "SETMAG 0 0",
                "TEXT 4 0 20 125 McCallister", "LINE 20 178 452 178 1", "TEXT 4 0 20 188 Lake Avenue",
                "TEXT 5 0 20 238 Mon. Dec 12", "TEXT 5 0 20 268 Kate, 555-0100", "TEXT 5 0 20 298 Snacks OK",
                "TEXT 5 0 20 328 Peanut allergy", "SETMAG 3 3", "TEXT 7 0 500 10 8", "SETMAG 3 3",
                "TEXT 7 0 500 92 Y", "SETMAG 3 3", "TEXT 7 0 500 174 2", "SETMAG 3 3", "TEXT 7 0 500 256 M",
                "SETMAG 0 0", "BOX 468 0 561 336 3", "TEXT 4 0 386 286 12", "BOX 357 280 471 336 3",
                "CONTRAST 1", "FORM", "PRINT",
                "! 0 606 376 441 1", "GAP-SENSE", "CENTER", "CONTRAST 0", "TEXT 4 0 20 1 Mon. Dec 12",
                "TEXT 5 0 20 56 12", "SETMAG 3 3", "TEXT 4 1 20 95 8Y2M", "SETMAG 0 0",
                "BARCODE 39 2 1 55 -5 220 8Y2M", "TEXT 5 0 20 310 Retain for child pickup", "LEFT",
                "BOX 60 100 511 290 3", "CONTRAST 1", "FORM", "PRINT", ""), printer.cpcl());

        // Connected now: the next batch prints at once, without high density.
        int sent = printer.cpcl().length();
        // sent marks where the first batch ended, so only bytes written after it are checked
        // below.
        setHighDensity(false);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        // Five pieces mean four PRINTs in total: two labels from each batch.
        TestSupport.waitUntil("the second batch sent", () -> printer.cpcl().split("PRINT").length == 5);
        String second = printer.cpcl().substring(sent);
        // The limit of -1 keeps a trailing empty piece, so length - 1 counts the separators. Two
        // labels each end in CONTRAST 0, FORM, PRINT, and CONTRAST 1 never appears.
        assertEquals(2, second.split("CONTRAST 0\r\nFORM\r\nPRINT\r\n", -1).length - 1);
        assertFalse(second.contains("CONTRAST 1"));
    }

    @Test
    public void pdfWithUniversalLabelsSendsEachPageAsAFormWithItsBitmap() throws Exception {
        // With universal labels on, each PDF page is expected to arrive as its own form carrying
        // an EG bitmap.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.universal_labels_for_citizen_printer_preference_key), true).commit();
        launchStationWithTheCmp30();
        WebView webView = station.get().findViewById(R.id.check_ins_webview);
        CheckInsNativeInterface page = (CheckInsNativeInterface) shadowOf(webView).getJavascriptInterface("CheckInsNativeInterface");

        // Page 1 is inked on its left half, page 2 on its right half.
        page.print(twoPagePdf(), "{}");
        TestSupport.waitUntil("both pages sent", () -> printer.cpcl().split("PRINT").length == 3);

        // Splitting on "PRINT\r\n" leaves one string per form, in the order the pages were sent.
        String[] forms = printer.cpcl().split("PRINT\r\n");
        // Page 1 is inked from 0 to 144 pt, which is dots 0 to 287 at 2 dots a point. So dot 100
        // is black and dot 470 is white; page 2, inked over dots 288 to 575, is the reverse. Row
        // 180 lies inside the 366-dot page height.
        assertTrue(black(forms[0], 100, 180));
        assertFalse(black(forms[0], 470, 180));
        assertFalse(black(forms[1], 100, 180));
        assertTrue(black(forms[1], 470, 180));
    }

    /** A PDF of two 288 x 183 pt pages, which render at 2 pixels a point on the 576 dot label. */
    private static String twoPagePdf() throws Exception {
        // Each 288 x 183 pt page gets a full-height filled rectangle 144 pt wide, at x 0 on the
        // first page and x 144 on the second. try-with-resources closes each content stream before
        // the save. The result is unwrapped Base64.
        try (PDDocument document = new PDDocument()) {
            for (float x : new float[]{0, 144}) {
                PDPage pdfPage = new PDPage(new PDRectangle(288, 183));
                document.addPage(pdfPage);
                try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
                    content.addRect(x, 0, 144, 183);
                    content.fill();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        }
    }

    /** Whether the form's EG bitmap ("EG widthBytes height x y hex") has a black dot at (x, y). */
    private static boolean black(String form, int x, int y) {
        // The text from the first "EG " is split on spaces and CRs, so eg[1] is the row width in
        // bytes and eg[5] is the hex data. The form must contain "EG ". Rows are row-major, eight
        // dots to a byte, with the high bit leftmost. For example, with 72 bytes a row, (470, 180)
        // is byte 180*72+58 = 13018 (hex chars 26036 to 26037), tested with mask 0x80>>6 = 0x02.
        String[] eg = form.substring(form.indexOf("EG ")).split("[ \r]");
        int index = y * Integer.parseInt(eg[1]) + x / 8;
        return (Integer.parseInt(eg[5].substring(index * 2, index * 2 + 2), 16) & (0x80 >> (x % 8))) != 0;
    }

    @Test
    public void testPrintSendsTheTestLabelAndBluetoothOffDisconnects() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Bluetooth is declared present so that the service, run here without a station, lists the
        // bonded CMP-30.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
        bondCmp30();
        printer.start();
        service = TestSupport.createPrinterService();
        TestSupport.waitUntil("the CMP-30 listed", () -> service.get().getAvailableDevices().size() == 1);
        service.get().connectToDevice(service.get().getAvailableDevices().get(0));
        TestSupport.waitUntil("connected", () -> service.get().isLabelPrinterConnected());

        service.get().runPrinterTest();
        TestSupport.waitUntil("the test label sent", () -> printer.cpcl().contains("PRINT"));
        // The test label's first two text lines must show up in the stream once a PRINT has been
        // sent.
        assertTrue(printer.cpcl().contains("TEXT 4 0 20 1 Kevin\r\n"));
        assertTrue(printer.cpcl().contains("TEXT 4 0 20 125 McCallister\r\n"));

        // Bluetooth being turned off is broadcast. Idling the main looper delivers it before the
        // service is asked whether it is still connected.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.get().isLabelPrinterConnected());
    }

    @Test
    public void statusTextComesFromTheAnsweredStatusBits() {
        // Connects through the manager alone, with no service or station. FarSide writes whatever
        // answer holds after each ESC 'h', so each setting takes effect on the next query.
        PrinterConnectionDevice device = connectThroughTheManager();
        PCOLabelPrinterConnectionManager manager = bluetoothManager();
        try {
            printer.answer = 0x06;
            // A nonzero answer gives CRLF-terminated status lines and is not ready to print; an
            // answer of 0 gives "Normal" and is ready.
            assertEquals("Paper empty\r\nCover open\r\n", manager.getDeviceStatus(device));
            assertFalse(manager.readyToPrint(device));
            printer.answer = 0x09;
            assertEquals("Busy\r\nBattery low\r\n", manager.getDeviceStatus(device));
            printer.answer = 0x00;
            assertEquals("Normal", manager.getDeviceStatus(device));
            assertTrue(manager.readyToPrint(device));
        } finally {
            // Disconnecting in finally closes the port's socket even when an assertion fails;
            // FarSide then drops that socket and waits for the next one.
            manager.disconnectFromDevice(device, null);
        }
    }

    @Test
    public void aPrinterThatDoesNotAnswerFailsTheConnect() {
        // With -1, FarSide never answers a status request. It is set before FarSide starts, so
        // even the first request gets no reply.
        printer.answer = -1;
        PCOLabelPrinterConnectionManager manager = bluetoothManager();
        bondCmp30();
        printer.start();
        PrinterConnectionDevice device = manager.availableDevices(app).get(0);
        List<String> calls = new ArrayList<>();

        // Connecting returns -1 and the only callback fired is onDisconnected: neither
        // onConnectionFailed nor onConnectionSucceeded is called.
        assertEquals(-1, manager.connectToDevice(device, new PCOLabelPrinterConnectionManager.PrinterConnectionDeviceCallbacks() {
            public void onConnected(PrinterConnectionDevice d) { calls.add("connected"); }
            public void onDisconnected(PrinterConnectionDevice d) { calls.add("disconnected"); }
            public void onConnectionSucceeded(PrinterConnectionDevice d) { calls.add("succeeded"); }
            public void onConnectionFailed(PrinterConnectionDevice d) { calls.add("failed"); }
        }));
        assertEquals(Collections.singletonList("disconnected"), calls);
    }

    /** Bonds a CMP-30 that answers, and launches the station until it lists the printer. */
    private void launchStationWithTheCmp30() {
        // Order matters: the permission and bond come first and FarSide runs before the service
        // and station start looking. The wait re-reads the station's availableDevices field on
        // each poll.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        bondCmp30();
        printer.start();
        service = TestSupport.createPrinterService();
        station = TestSupport.launchStation();
        TestSupport.waitUntil("the CMP-30 listed", () ->
                ReflectionHelpers.<List<?>>getField(station.get(), "availableDevices").size() == 1);
    }

    /**
     * The device bonded as "CMP_30" is reported by the manager with model "CMP-30". A connect with
     * null callbacks must return 0.
     */
    private PrinterConnectionDevice connectThroughTheManager() {
        PCOLabelPrinterConnectionManager manager = bluetoothManager();
        bondCmp30();
        printer.start();
        PrinterConnectionDevice device = manager.availableDevices(app).get(0);
        assertEquals("CMP-30", device.model);
        assertEquals(0, manager.connectToDevice(device, null));
        return device;
    }

    private static PCOLabelPrinterConnectionManager bluetoothManager() {
        // Index 0 of the factory's managers is the Bluetooth one that these tests drive and whose
        // bluetoothAdapter field bondCmp30 reads.
        return PCOPrintComponentFactory.getInstance().createPCOLabelPrinterConnectionManagers().get(0);
    }

    /** Bonds a CMP-30; the manager keeps the adapter of the test that created it, so both get it. */
    private void bondCmp30() {
        BluetoothDevice cmp30 = ShadowBluetoothDevice.newInstance("00:12:6F:00:00:30");
        shadowOf(cmp30).setName("CMP_30");
        // The Bluetooth class is built through its int constructor by reflection and given the
        // IMAGING major class.
        shadowOf(cmp30).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ClassParameter.from(int.class, BluetoothClass.Device.Major.IMAGING)));
        BluetoothAdapter managers = ReflectionHelpers.getField(bluetoothManager(), "bluetoothAdapter");
        // Both adapters get the same enabled state and the same single bonded device, so whichever
        // one the code under test reads finds the CMP-30.
        for (BluetoothAdapter adapter : new BluetoothAdapter[]{BluetoothAdapter.getDefaultAdapter(), managers}) {
            shadowOf(adapter).setEnabled(true);
            shadowOf(adapter).setBondedDevices(Collections.singleton(cmp30));
        }
    }

    private void setHighDensity(boolean on) {
        // commit writes synchronously, so the next batch reads the new density setting.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.high_density_for_citizen_printer_preference_key), on).commit();
    }

    /**
     * Encodes prefix[0][key]=value for each key, pairing values with keys by position, so there
     * must be at least keys.length values. Pairs are joined with "&" and there is no trailing
     * separator.
     */
    private static String labelQuery(String prefix, String[] keys, String... values) {
        List<String> fields = new ArrayList<>();
        for (int i = 0; i < keys.length; i++) {
            fields.add(URLEncoder.encode(prefix + "[0][" + keys[i] + "]", StandardCharsets.UTF_8) + "="
                    + URLEncoder.encode(values[i], StandardCharsets.UTF_8));
        }
        return String.join("&", fields);
    }

    /** The CMP-30 at the far end of the port's socket: keeps what it is sent, answers ESC 'h'. */
    private static final class FarSide extends Thread {
        /**
         * volatile because the test thread sets the answer while FarSide reads it; a negative
         * value means status requests get no reply.
         */
        volatile int answer = 0; // status byte, or -1 for none
        /**
         * Guarded by this object's lock, which both cpcl and run take, since the test thread reads
         * while FarSide writes.
         */
        private final ByteArrayOutputStream received = new ByteArrayOutputStream();

        FarSide() {
            // As a daemon thread, a FarSide left running cannot keep the JVM alive.
            setDaemon(true);
        }

        /** What was sent, without the status requests. */
        synchronized String cpcl() {
            // ISO_8859_1 maps each byte to one char, so the bytes come back unchanged. Removing
            // ESC 'h' pairs keeps status polls that fall between labels out of the comparisons.
            return new String(received.toByteArray(), StandardCharsets.ISO_8859_1).replace("\u001bh", "");
        }

        @Override
        public void run() {
            BluetoothSocket socket = null;
            int previous = -1;
            while (!isInterrupted()) {
                try {
                    // The socket is re-read from the BluetoothPort singleton on every pass. When
                    // it changes, previous is reset so that an ESC from an old socket cannot pair
                    // with an 'h' on a new one.
                    BluetoothSocket current = ReflectionHelpers.getField(BluetoothPort.getInstance(), "socket");
                    if (current != socket) {
                        socket = current;
                        previous = -1;
                    }
                    // With no open socket, FarSide polls every 2 ms.
                    if (socket == null) {
                        Thread.sleep(2);
                        continue;
                    }
                    ShadowBluetoothSocket far = shadowOf(socket);
                    InputStream sink = far.getOutputStreamSink();
                    // When nothing is waiting to be read, FarSide notifies the sink's monitor and
                    // sleeps 2 ms before checking again.
                    if (sink.available() == 0) {
                        // wakes a writer that waits for room in the socket's pipe
                        synchronized (sink) {
                            sink.notifyAll();
                        }
                        Thread.sleep(2);
                        continue;
                    }
                    // Every byte is recorded, status requests included; cpcl() removes those only
                    // when the text is read.
                    int b = sink.read();
                    synchronized (this) {
                        received.write(b);
                    }
                    // FarSide replies only when this byte is 'h' directly after ESC and an answer
                    // is set. The flush pushes the byte to the app's input stream at once.
                    if (previous == 0x1B && b == 0x68 && answer >= 0) {
                        far.getInputStreamFeeder().write(answer);
                        far.getInputStreamFeeder().flush();
                    }
                    previous = b;
                } catch (InterruptedException e) {
                    // An interrupt during sleep clears the interrupted flag, so the thread returns
                    // here rather than relying on the loop check.
                    return;
                } catch (Exception e) {
                    // the app closed its end: wait for the next socket
                    socket = null;
                }
            }
        }
    }
}
