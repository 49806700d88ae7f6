// Stand-in for the printer maker's library (com.norvazo), which can't be had: written from its
// callers in this app (BluetoothPort, the Citizen label printers), not from the real library.
package com.norvazo.request.android;

import com.norvazo.jpos.request.RequestQueue;
import com.norvazo.port.PortMediator;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs on its own thread from connect until interrupted on disconnect, writing the queued
 * requests in order to the connected port's output stream (PortMediator.getOs()) and flushing
 * after each one; a request leaves the queue once written. A request whose write fails (stream
 * closed, link lost) is dropped so the queue can still drain. With no stream set, requests wait.
 */
public class RequestHandler implements Runnable {
    private static final long IDLE_WAIT_MILLIS = 50;

    /** Only one handler writes at a time, even if a stale one is still running. */
    private static final Object WRITER_LOCK = new Object();

    private static final AtomicInteger RUNNING = new AtomicInteger();

    /** Whether some handler thread is running (CPCLPrinter writes its status request itself if not). */
    public static boolean isRunning() {
        return RUNNING.get() > 0;
    }

    @Override
    public void run() {
        RUNNING.incrementAndGet();
        RequestQueue queue = RequestQueue.getInstance();
        try {
            while (!Thread.currentThread().isInterrupted()) {
                byte[] request = queue.peek(IDLE_WAIT_MILLIS);
                if (request == null) {
                    continue;
                }
                OutputStream os = PortMediator.getInstance().getOs();
                if (os == null) {
                    Thread.sleep(IDLE_WAIT_MILLIS);
                    continue;
                }
                synchronized (WRITER_LOCK) {
                    if (queue.peek(0) != request) {
                        continue; // written by another handler, or withdrawn
                    }
                    try {
                        synchronized (os) {
                            os.write(request);
                            os.flush();
                        }
                    } catch (InterruptedIOException e) {
                        Thread.currentThread().interrupt();
                        break;
                    } catch (IOException e) {
                        // dropped below: the port is closed or the link is gone
                    }
                    queue.remove(request);
                }
            }
        } catch (InterruptedException e) {
            // interrupted by disconnect: stop
        } finally {
            RUNNING.decrementAndGet();
        }
    }
}
