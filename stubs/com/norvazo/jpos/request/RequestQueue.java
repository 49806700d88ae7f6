// Stand-in for the printer maker's library (com.norvazo), which can't be had: written from its
// callers in this app (BluetoothPort, the Citizen label printers), not from the real library.
package com.norvazo.jpos.request;

import java.util.ArrayDeque;

/**
 * Process-wide FIFO of requests (raw bytes) not yet written to the printer. CPCLPrinter adds,
 * RequestHandler writes. A request stays in the queue while it is being written and is removed
 * only afterwards, so isEmpty() means "everything has gone out" (BluetoothPort.disconnect waits
 * for that before closing the streams). Requests are compared by identity.
 */
public final class RequestQueue {
    private static final RequestQueue INSTANCE = new RequestQueue();

    private final ArrayDeque<byte[]> requests = new ArrayDeque<>();

    private RequestQueue() {
    }

    public static RequestQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void enqueue(byte[] request) {
        if (request == null || request.length == 0) {
            return;
        }
        requests.addLast(request);
        notifyAll();
    }

    /**
     * The oldest request, left in the queue; waits up to timeoutMillis for one to arrive.
     *
     * @return the head, or null when the queue is still empty after the wait
     * @throws InterruptedException when the waiting thread is interrupted
     */
    public synchronized byte[] peek(long timeoutMillis) throws InterruptedException {
        if (requests.isEmpty() && timeoutMillis > 0) {
            wait(timeoutMillis);
        }
        return requests.peekFirst();
    }

    /** Removes this very request (by identity: equals of an array is identity). */
    public synchronized boolean remove(byte[] request) {
        boolean removed = requests.removeFirstOccurrence(request);
        notifyAll();
        return removed;
    }

    public synchronized boolean isEmpty() {
        return requests.isEmpty();
    }

    /**
     * Waits up to timeoutMillis for this very request to leave the queue (to have been written).
     *
     * @return true when it is no longer queued
     */
    public synchronized boolean awaitRemoved(byte[] request, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (requests.contains(request)) {
            long left = deadline - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            wait(left);
        }
        return true;
    }
}
