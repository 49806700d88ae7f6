/*
 * Checks end-to-end Brother Wi-Fi printing under Robolectric with native graphics.
 * TestSupport.brotherPrinters lists one printer and returns a folder that receives the printed
 * files and a tab-separated print-log.txt. Each test starts printing from the web view's URL hook,
 * the page's JavaScript interface or the service itself. It then waits for a set number of log
 * lines and checks each line's kind, copies, cut flags and orientation. Image output is also read
 * back to check its size, how much of it is inked, and its barcode. setUp must finish first: it
 * lists the printer, grants storage permission, starts the service, then the station, and waits
 * until the station knows the printer.
 */
package com.elrinix.checkins.labelprinting;

import android.Manifest;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elrinix.checkins.CheckInsActivity;
import com.elrinix.checkins.CheckInsNativeInterface;
import com.elrinix.checkins.R;
import com.elrinix.checkins.TestSupport;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Labels and PDFs printed on a Brother Wi-Fi printer (the SDK stand-in). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrotherPrintingTest {

    /**
     * A fresh root folder is made for each test, so print logs and images never carry over from
     * one test into the next.
     */
    @Rule
    public TemporaryFolder tempFolder = new TemporaryFolder();

    /**
     * The folder the printer writes into: waitForLog reads print-log.txt here, and image lines
     * give their "file" relative to it.
     */
    private File printed;
    private ServiceController<PCOLabelPrinterService> service;
    private ActivityController<CheckInsActivity> station;
    private WebView webView;

    @Before
    public void setUp() throws Exception {
        // One tab-separated printer line. The batch test later finds its first field as the log's
        // "printer" value and its last field as the "label" value.
        printed = TestSupport.brotherPrinters(tempFolder.getRoot(), "192.0.2.10\t00:80:77:31:01:07\tQL-720NW\tLobby\tSER1\tW62");
        // Granted before the service starts. PCOLabelPrinterServiceTest shows that a queued job
        // waits without this permission, so nothing would print.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        service = TestSupport.createPrinterService();
        station = TestSupport.launchStation();
        webView = station.get().findViewById(R.id.check_ins_webview);
        // The activity's availableDevices list is read by reflection. Waiting for exactly one
        // entry means the station can choose the printer before any test sends a batch.
        List<?> known = ReflectionHelpers.getField(station.get(), "availableDevices");
        TestSupport.waitUntil("the station knows the printer", () -> known.size() == 1);
    }

    @After
    public void tearDown() {
        // Shuts down the station and the service so the next test starts both afresh.
        TestSupport.close(station, service);
    }

    @Test
    public void batchPrintFromTheStationConnectsToTheOnlyPrinterAndPrintsBothLabels() throws Exception {
        // The plain checkinsprintserve scheme is still claimed by the client (it returns true),
        // but the zero queue count shows it queues no job; only the batch scheme prints.
        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "checkinsprintserve://checkin/print?a=1"));
        assertEquals(0, service.get().getJobsInPrintQueue());

        // a query part without '=' is skipped
        assertTrue(client.shouldOverrideUrlLoading(webView, batchUrl() + "&reprint"));

        // The batch holds one name label and one security label, so two log lines are expected. No
        // connection was made beforehand, so the station connects to the only printer on its own,
        // as the next assertion shows.
        List<Map<String, String>> log = waitForLog(2);
        assertTrue(service.get().isLabelPrinterConnected());
        // Copies 2 and 1 match the "2" and "1" given in batchUrl's name and security values. With
        // the default cutting, both labels are auto-cut with no cut at the end; the name label
        // prints landscape and the security label portrait.
        assertLine(log.get(0), "image", "2", "true", "false", "LANDSCAPE");
        assertLine(log.get(1), "image", "1", "true", "false", "PORTRAIT");
        assertEquals("192.0.2.10", log.get(0).get("printer"));
        assertEquals("W62", log.get(0).get("label"));

        // The "file" field of an image line is a name inside the printed folder.
        BufferedImage name = ImageIO.read(new File(printed, log.get(0).get("file")));
        BufferedImage security = ImageIO.read(new File(printed, log.get(1).get("file")));
        // Rendered sizes in pixels: the name label is 1000 x 620 and the security label is 620 x
        // 480.
        assertEquals(1000, name.getWidth());
        assertEquals(620, name.getHeight());
        assertEquals(620, security.getWidth());
        assertEquals(480, security.getHeight());
        // Ink thresholds: more than 2% of the name label's pixels and 10% of the security label's
        // pixels must be dark, so a blank render fails. For example, 2% of 1000 x 620 is 12,400
        // pixels.
        assertTrue(darkShare(name) > 0.02);
        assertTrue(darkShare(security) > 0.1);
        // the security label's CODE_128 barcode carries the security code
        int[] pixels = security.getRGB(0, 0, 620, 480, null, 0, 620);
        // getRGB above uses a scan size of 620, which gives the row-major layout
        // RGBLuminanceSource expects. TRY_HARDER makes ZXing search more thoroughly, and the
        // decoded text must be "AB12", the code in batchUrl.
        assertEquals("AB12", new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(620, 480, pixels))), Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText());
    }

    @Test
    public void cuttingPreferenceSetsTheCutsOfEachBatchOnTheConnectedPrinter() throws Exception {
        // Connecting first means these batches go to the connected printer rather than through the
        // station's own connect.
        service.get().connectToDevice(service.get().getAvailableDevices().get(0));
        TestSupport.waitUntil("connected", () -> service.get().isLabelPrinterConnected());
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Cutting at every group: neither label is auto-cut, and only the batch's last label is
        // cut at the end.
        setCutting(R.string.brother_printer_label_cutting_every_group_value);
        client.shouldOverrideUrlLoading(webView, batchUrl());
        List<Map<String, String>> log = waitForLog(2);
        assertLine(log.get(0), "image", "2", "false", "false", "LANDSCAPE");
        assertLine(log.get(1), "image", "1", "false", "true", "PORTRAIT");

        // With cutting set to never, no cut flag is set. The log keeps growing, so the second
        // batch's lines are at indexes 2 and 3, and the wait is for 4 lines.
        setCutting(R.string.brother_printer_label_cutting_never_value);
        client.shouldOverrideUrlLoading(webView, batchUrl());
        log = waitForLog(4);
        assertLine(log.get(2), "image", "2", "false", "false", "LANDSCAPE");
        assertLine(log.get(3), "image", "1", "false", "false", "PORTRAIT");
    }

    @Test
    public void pdfFromThePagePrintsEveryPageAndRemovesTheFile() throws Exception {
        // A minimal two-page PDF. Its pages tree lists two pages, each with a 176 x 82 pt media
        // box, so one log line per page is expected.
        String pdf = "%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n"
                + "2 0 obj << /Type /Pages /Kids [3 0 R 4 0 R] /Count 2 >> endobj\n"
                + "3 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 176 82] >> endobj\n"
                + "4 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 176 82] >> endobj\n"
                + "trailer << /Root 1 0 R >>\n%%EOF\n";
        // The page's bridge object is taken from the shadow web view under the name the page
        // script uses.
        CheckInsNativeInterface page = (CheckInsNativeInterface) shadowOf(webView).getJavascriptInterface("CheckInsNativeInterface");
        // ISO_8859_1 turns each char into exactly one byte, so the PDF text passes through
        // unchanged; NO_WRAP keeps the Base64 on a single line.
        page.print(Base64.encodeToString(pdf.getBytes(StandardCharsets.ISO_8859_1), Base64.NO_WRAP), "{}");

        List<Map<String, String>> log = waitForLog(2);
        // Pages log with kind "pdf", so assertLine does not check copies. Pages must arrive in
        // order 1, then 2.
        assertLine(log.get(0), "pdf", "1", "true", "false", "LANDSCAPE");
        assertEquals("1", log.get(0).get("page"));
        assertEquals("2", log.get(1).get("page"));
        // The file is checked only after the processing queue empties; checking sooner could still
        // find it. Unlike an image line, this "file" value is used as a path on its own.
        TestSupport.waitUntil("job finished", () -> service.get().getJobsInProcessingQueue() == 0);
        assertFalse(new File(log.get(1).get("file")).exists());
    }

    @Test
    public void printerTestPrintsTheBundledTestPdf() throws Exception {
        // runPrinterTest is called only once a connection is up. waitForLog(1) also asserts that
        // exactly one page printed.
        service.get().connectToDevice(service.get().getAvailableDevices().get(0));
        TestSupport.waitUntil("connected", () -> service.get().isLabelPrinterConnected());

        service.get().runPrinterTest();

        Map<String, String> line = waitForLog(1).get(0);
        assertEquals("pdf", line.get("kind"));
        assertEquals("1", line.get("page"));
    }

    /**
     * Builds a batch URL with one name label and one security label, keyed name_labels[0][key] and
     * security_labels[0][key]. Keys are taken by position from PCOLabelPrinter's key arrays, so
     * each value array must be no longer than its key array. The LinkedHashMap keeps the fields in
     * insertion order, and URLEncoder escapes brackets and spaces. The trailing '&' is cut off at
     * the end.
     */
    private static String batchUrl() throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        String[] name = {"Ann", "Lee", "Nursery", "Snacks OK", "None", "AB12", "2", "Sun. Jan 5",
                "NameLabel", "Bo Lee", "555-0100", "7"};
        for (int i = 0; i < name.length; i++) {
            fields.put("name_labels[0][" + PCOLabelPrinter.NAME_LABEL_KEYS[i] + "]", name[i]);
        }
        String[] security = {"Sun. Jan 5", "AB12", "1", "SecurityLabel", "7"};
        for (int i = 0; i < security.length; i++) {
            fields.put("security_labels[0][" + PCOLabelPrinter.SECURITY_LABEL_KEYS[i] + "]", security[i]);
        }
        StringBuilder url = new StringBuilder("checkinsbatchprintserve://checkin/print?");
        for (Map.Entry<String, String> field : fields.entrySet()) {
            url.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(field.getValue(), "UTF-8")).append('&');
        }
        return url.substring(0, url.length() - 1);
    }

    /**
     * Stores the string for valueId under the cutting preference key. commit writes synchronously,
     * so the next batch already sees the new value.
     */
    private void setCutting(int valueId) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.brother_printer_label_cutting_preference_key),
                        RuntimeEnvironment.getApplication().getString(valueId)).commit();
    }

    /** Waits for the stand-in's print-log.txt to hold this many lines and returns them as fields. */
    private List<Map<String, String>> waitForLog(int lines) throws Exception {
        // Polls until the log has at least `lines` lines. A read error while the file is being
        // written counts as "not yet" rather than failing.
        File logFile = new File(printed, "print-log.txt");
        TestSupport.waitUntil(lines + " printed", () -> {
            try {
                return logFile.exists() && Files.readAllLines(logFile.toPath()).size() >= lines;
            } catch (Exception e) {
                return false;
            }
        });
        List<Map<String, String>> log = new ArrayList<>();
        for (String line : Files.readAllLines(logFile.toPath())) {
            Map<String, String> fields = new LinkedHashMap<>();
            // Each field is key=value split at the first '=', so a value may itself contain '='.
            // Every field must contain '=', or substring throws.
            for (String field : line.split("\t")) {
                fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
            }
            log.add(fields);
        }
        // Asserts an exact count, so an extra print fails the test as well as a missing one.
        assertEquals(lines, log.size());
        return log;
    }

    /**
     * Passing line.toString() as the message shows the whole log line on failure. Copies are
     * compared only for image lines.
     */
    private static void assertLine(Map<String, String> line, String kind, String copies, String autoCut,
                                   String cutAtEnd, String orientation) {
        assertEquals(line.toString(), kind, line.get("kind"));
        if ("image".equals(kind)) {
            assertEquals(line.toString(), copies, line.get("copies"));
        }
        assertEquals(line.toString(), autoCut, line.get("isAutoCut"));
        assertEquals(line.toString(), cutAtEnd, line.get("isCutAtEnd"));
        assertEquals(line.toString(), orientation, line.get("orientation"));
    }

    /**
     * Counts pixels whose lowest byte, the blue channel, is below 128 and divides by the pixel
     * count. On grey output blue equals the grey level; for example, 12,400 dark pixels of 620,000
     * gives 0.02.
     */
    private static double darkShare(BufferedImage image) {
        int dark = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                dark += (image.getRGB(x, y) & 0xFF) < 128 ? 1 : 0;
            }
        }
        return dark / (double) (image.getWidth() * image.getHeight());
    }
}
