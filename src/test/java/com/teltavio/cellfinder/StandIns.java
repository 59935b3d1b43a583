/*
 * Shared setup for the Robolectric tests. The constructor installs AndroidKeyStoreStub under the
 * name AndroidKeyStore, starts ApiServerStub on a free port and points ApiClient at it through
 * cellfinder.api_url. prefs opens the cell_finder preferences file that tests seed and inspect.
 * waitFor lets a test block until results posted to the main looper have run.
 */
package com.teltavio.cellfinder;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.IOException;
import java.net.ServerSocket;
import java.security.Security;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import stubs.AndroidKeyStoreStub;
import stubs.ApiServerStub;

/** Starts the stand-ins for the API server and the device keystore, and waits on the app's work. */
final class StandIns {
    final ApiServerStub server;

    StandIns() throws IOException {
        // addProvider skips a provider whose name is already installed, so the old one is removed
        // first. This test's provider, with an empty key map, is then the one found.
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new AndroidKeyStoreStub());
        // Port 0 lets the system choose a free port, read back through port().
        server = new ApiServerStub(0);
        pointAppAt(server.port());
    }

    /** Points the app at a port where nothing listens. */
    void stopServer() throws IOException {
        server.stop();
        // The port is taken and released at once, so nothing listens on it when the app connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            pointAppAt(socket.getLocalPort());
        }
    }

    static void pointAppAt(int port) {
        System.setProperty("cellfinder.api_url", "http://127.0.0.1:" + port + "/api/v1/");
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("cell_finder", Context.MODE_PRIVATE);
    }

    static void storeSession(String token) {
        prefs().edit().putBoolean("logged_in", true).putString("access_token", token)
                .putString("license_expires_at", "2027-01-31").putString("device_approval_expires_at", "2027-02-28").apply();
    }

    /** Runs the main looper until the app's background work has posted what makes done true. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of 20 ms, about 20 seconds, before the assertion below fails with
        // "timed out".
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
