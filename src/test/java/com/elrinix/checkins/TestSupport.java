/*
 * Shared Robolectric helpers for the station tests. One starts the real printer service and
 * registers its binder so the activity's bindService reaches it; another launches CheckInsActivity
 * from the launcher intent and runs queued main-looper work. waitUntil polls a condition while
 * idling the main looper, so results posted from background threads get delivered. brotherPrinters
 * writes a printer list and sets the system properties the printing code reads; tests must clear
 * them afterwards.
 */
package com.elrinix.checkins;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.elrinix.checkins.labelprinting.PCOLabelPrinterService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app's parts the way Android does under Robolectric, and waits for the work they hand
 * to background threads.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /** Runs the main looper until the condition holds, failing after ten seconds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock based. Each pass idles the main looper before checking, so
        // callbacks that background threads posted run first.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still passes.
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            try {
                // The short sleep gives background threads time to post more work between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt is turned into a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Creates the real printer service and hands its binder to Robolectric, so that bindService
     * reaches it as on a device. Destroy the controller after the test.
     */
    public static ServiceController<PCOLabelPrinterService> createPrinterService() {
        Application application = RuntimeEnvironment.getApplication();
        // create() runs only onCreate. The binder from onBind(null) is then registered for the
        // service's component, so any bindService for that component gets this same instance.
        ServiceController<PCOLabelPrinterService> service = Robolectric.buildService(PCOLabelPrinterService.class).create();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, PCOLabelPrinterService.class), service.get().onBind(null));
        return service;
    }

    /** Launches the station as the launcher intent does, up to resumed. */
    public static ActivityController<CheckInsActivity> launchStation() {
        Application application = RuntimeEnvironment.getApplication();
        // Resolving the package's launch intent gives the activity the same action and categories
        // it gets from the home screen.
        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // setup() takes the activity through create, start, postCreate and resume, and makes it
        // visible.
        ActivityController<CheckInsActivity> station = Robolectric.buildActivity(CheckInsActivity.class, launcher).setup();
        // Idling runs work the activity posted during startup, such as the initial page load and
        // printer info.
        shadowOf(Looper.getMainLooper()).idle();
        return station;
    }

    /** Closes the activity and destroys the service, either of which may be null. */
    public static void close(ActivityController<?> activity, ServiceController<?> service) {
        if (activity != null) {
            // The activity goes through pause, stop and destroy in lifecycle order, so its pause
            // and destroy handling runs as on a device.
            activity.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Points the Brother SDK stand-in at a printer list with these lines and at an output folder,
     * both in the given folder; returns the output folder.
     */
    public static File brotherPrinters(File folder, String... lines) throws IOException {
        File list = new File(folder, "brother-printers.txt");
        // Lines are joined with newlines and end with one, so lines "a" and "b" become "a\nb\n";
        // an existing list file is overwritten.
        Files.write(list.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        File output = new File(folder, "printed");
        output.mkdirs();
        // Absolute paths are published through system properties that stay set for the whole JVM
        // until the caller clears them.
        System.setProperty("brother.printers", list.getAbsolutePath());
        System.setProperty("brother.output", output.getAbsolutePath());
        return output;
    }
}
