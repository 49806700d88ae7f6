/*
 * Callback that the print queue manager invokes after an item has been queued and observers
 * notified.
 */
package com.elrinix.checkins.labelprinting;

public interface AddToPrintQueueListener {
    void onAddedToPrintQueue();
}
