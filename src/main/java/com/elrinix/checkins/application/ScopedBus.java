/*
 * Keeps a screen's subscribers in a set and mirrors them onto the shared bus only while the screen
 * is resumed, so callers register once and then pair resumed and paused with the lifecycle.
 */
package com.elrinix.checkins.application;

import com.squareup.otto.Bus;

import java.util.HashSet;
import java.util.Set;

/**
 * Wraps the shared bus for one screen. Objects are handed over once with register (typically in
 * onCreate), but they are only registered on the real bus between resumed() and paused(), so a
 * paused screen receives no events.
 */
public class ScopedBus {

    private final Bus bus = BusProvider.getInstance();
    private final Set<Object> objects = new HashSet<Object>();
    /**
     * True between resumed() and paused(). It keeps the real bus from seeing a second register or
     * an unregister of an object that is not registered, both of which Otto rejects.
     */
    private boolean active;

    /**
     * Remembers the object. If the scope is already resumed, it starts receiving events at once.
     */
    public void register(Object object) {
        // add returns false for an object already held, so a repeated register never reaches the
        // real bus a second time; before resumed() the object is only stored.
        if (objects.add(object) && active) {
            bus.register(object);
        }
    }

    /**
     * Registers every remembered object on the real bus.
     */
    public void resumed() {
        if (active) {
            return;
        }
        active = true;
        for (Object object : objects) {
            bus.register(object);
        }
    }

    /**
     * Unregisters every remembered object from the real bus. They stay remembered for the next
     * resumed().
     */
    public void paused() {
        if (!active) {
            return;
        }
        active = false;
        for (Object object : objects) {
            bus.unregister(object);
        }
    }
}
