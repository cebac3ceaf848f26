package com.zendatia.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.turbomanage.httpclient.BasicHttpClient;
import com.turbomanage.httpclient.ParameterMap;

import java.net.URI;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import server.StubServer;

/** Runs the stub server on the port of app_server for each test. */
public class StubServerRule extends ExternalResource {
    HttpServer server;

    static String address() {
        return RuntimeEnvironment.getApplication().getString(R.string.app_server);
    }

    @Override
    protected void before() throws Throwable {
        // The port comes from app_server, so the app and the tests reach the same server.
        server = StubServer.start(URI.create(address()).getPort());
    }

    @Override
    protected void after() {
        server.stop(0);
    }

    /** Posts a form to the server, as another user of it would. */
    static String post(String path, String... fields) {
        ParameterMap params = new ParameterMap();
        // Fields are name and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fields.length; i += 2) {
            params.add(fields[i], fields[i + 1]);
        }
        return new BasicHttpClient(address()).post(path, params).getBodyAsString();
    }

    /** Runs the UI thread until the condition holds, as the app's requests answer. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 10 s.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(10);
            // Runs the main-thread work that the app's background requests posted.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
