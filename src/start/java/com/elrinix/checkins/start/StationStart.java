/*
 * Runs the app headless on the JVM. main prepares a printer list file and an output folder, passes
 * their paths as system properties, and runs this class's single test through JUnit. The test
 * binds a real label printer service and launches the activity the launcher would open. It then
 * drains the main looper, reports the WebView's last URL and headers, and renders the window into
 * a 1280x800 PNG.
 */
package com.elrinix.checkins.start;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.elrinix.checkins.CheckInsActivity;
import com.elrinix.checkins.R;
import com.elrinix.checkins.labelprinting.PCOLabelPrinterService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host, Robolectric: launches CheckInsActivity from the launcher intent
 * with the real PCOLabelPrinterService bound to it, prints what the station WebView loaded and
 * saves a screenshot of the window to target/station.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp")
public class StationStart {

    public static void main(String[] args) throws Exception {
        // The Brother SDK stand-in reads its printers from this file and writes what it prints
        // to this folder.
        File printers = new File("target/start/brother-printers.txt");
        File output = new File("target/start/printed");
        // Creating the printed folder also creates target/start, which the printer list below is
        // written into.
        output.mkdirs();
        Files.write(printers.toPath(), "127.0.0.1\t00:80:77:00:00:01\tQL-820NWB\tLobby\tK0000001\tW62\n"
                .getBytes(StandardCharsets.UTF_8));
        // Set before JUnit runs, so the values are already in place for anything the test starts.
        System.setProperty("brother.printers", printers.getAbsolutePath());
        System.setProperty("brother.output", output.getAbsolutePath());

        Result result = JUnitCore.runClasses(StationStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when the test passed, otherwise 1; each failure's trace has
        // been printed above.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PCOLabelPrinterService service = Robolectric.buildService(PCOLabelPrinterService.class).create().get();
        // Any bindService call for this component receives the binder of the service created
        // above, so the activity works with a real service instance.
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PCOLabelPrinterService.class), service.onBind(null));

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup drives the activity through create, start, postCreate, resume and visible.
        CheckInsActivity activity = Robolectric.buildActivity(CheckInsActivity.class, launcher).setup().get();
        // Runs the tasks queued on the main looper during setup before anything is inspected.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.check_ins_webview));
        System.out.println("Station loaded " + webView.getLastLoadedUrl()
                + " with headers " + webView.getLastAdditionalHttpHeaders());

        View decor = activity.getWindow().getDecorView();
        // Exact measure specs and a matching layout give the decor view the bitmap's size before
        // it is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1280, 800);
        Bitmap screenshot = Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888);
        // The drawing yields real pixels because the class runs in NATIVE graphics mode.
        decor.draw(new android.graphics.Canvas(screenshot));
        File png = new File("target/station.png");
        try (OutputStream out = new FileOutputStream(png)) {
            screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot saved to " + png.getAbsolutePath());
    }
}
