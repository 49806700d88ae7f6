/*
 * Creates one process-wide Otto bus when the class loads; posters and subscribers all reach it
 * through getInstance, and ScopedBus ties a screen's objects to it.
 */
package com.elrinix.checkins.application;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * Holds the app's single event bus. Every poster (the label printer service, the printers, the
 * activities and dialogs) hands its events to the main thread before posting, so the bus enforces
 * main-thread use and every @Subscribe method runs on the main thread.
 */
public final class BusProvider {

    private static final Bus BUS = new Bus(ThreadEnforcer.MAIN);

    public static Bus getInstance() {
        return BUS;
    }

    private BusProvider() {
        // No instances.
    }
}
