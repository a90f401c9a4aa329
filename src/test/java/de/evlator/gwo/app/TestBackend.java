package de.evlator.gwo.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import backend.BackendServer;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in of stubs/ once for all tests, and waits for the app's background work. */
final class TestBackend {
    /**
     * Shared by all tests in the JVM, and null while no server is running.
     */
    private static BackendServer server;

    static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = new BackendServer(BackendServer.DEFAULT_PORT, new File("stubs/backend/data"));
            server.start();
        }
        return server;
    }

    /**
     * Clearing the field lets a later start() create a new server.
     */
    static synchronized void stop() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Runs the main looper until the condition holds (at most 10 s). */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Idling advances the looper clock by 20 ms, while the sleep gives background threads
            // real time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        // A final idle and check, so that a condition reached on the last pass still passes.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("condition not reached in time", condition.getAsBoolean());
    }
}
