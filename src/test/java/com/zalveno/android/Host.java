package com.zalveno.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalveno.android.modul.Initialize;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;

import stub.Backend;

/**
 * The host's part that the tests and AppStart share: the backend stand-in and the main looper. As a
 * rule, it runs the stand-in on the tests' own data file around each test.
 */
public class Host extends ExternalResource {
    static final File TEST_DATA = new File("src/test/resources/test-data.json");
    Backend backend;

    @Override
    protected void before() throws IOException {
        backend = backend(TEST_DATA);
    }

    @Override
    protected void after() {
        backend.stop();
    }

    /** Starts the stand-in on a free port and points the app at it. */
    static Backend backend(File data) throws IOException {
        Backend backend = new Backend(0, data);
        Initialize.ip_server = backend.url();
        return backend;
    }

    static void pointAtClosedPort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            Initialize.ip_server = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    /** Runs the main looper, 100 ms of the app's time a step, while background work goes on, until done holds. */
    static void runUntil(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the app did not get there in time");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
