/*
 * Runs ApiRequest against a local HTTP server that echoes the method, the query and the body of
 * each request as "METHOD query body". Results come back through a callback that stores "failure"
 * or the response text in an AtomicReference, which Host.await polls while it idles the main
 * looper. Each test starts a fresh server on a free port and stops it afterwards.
 */
package com.calvazo.mhbsdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.ProgressDialog;

import com.sun.net.httpserver.HttpServer;

import cordova.plugin.nhi_sdk.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProgressDialog;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {
    private HttpServer echo;
    private String url;
    private final AtomicReference<String> result = new AtomicReference<>();
    private final ApiRequest.Callback callback = new ApiRequest.Callback() {
        public void onFailure() {
            result.set("failure");
        }

        public void onSuccess(String text) {
            result.set(text);
        }
    };

    @Before
    public void setUp() throws Exception {
        // answers with the method, the query and the body it got
        echo = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        echo.createContext("/echo", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery() + " " + body)
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        echo.start();
        url = "http://localhost:" + echo.getAddress().getPort() + "/echo";
    }

    @After
    public void tearDown() {
        echo.stop(0);
    }

    @Test
    public void getPutsTheDataInPlaceOfJsonBehindAProgressDialog() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        HashMap<String, String> data = new HashMap<>();
        data.put("a", "1");

        // The query word "json" is replaced by the data as JSON. The empty body leaves a trailing
        // space in the echo, and the progress dialog is expected to be shown while the request
        // runs.
        ApiRequest.sendWithDialog(activity, url + "?q=json", data, callback, ApiRequest.HttpConnectType.HTTP_GET, new HashMap<>());
        ProgressDialog dialog = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        assertEquals("GET q={\"a\":\"1\"} ", Host.await(result));
        // Once the result arrives, the dialog must have been dismissed.
        assertFalse(dialog.isShowing());
    }

    @Test
    public void postSendsTheBody() throws Exception {
        ApiRequest.sendJson(Robolectric.setupActivity(Activity.class), url, "{\"x\":1}", callback,
                ApiRequest.HttpConnectType.HTTP_POST, null);
        // A POST to a URL with no query echoes "null" for the query.
        assertEquals("POST null {\"x\":1}", Host.await(result));
    }

    @Test
    public void failuresReachTheCallback() throws Exception {
        ApiRequest.sendObject(Robolectric.setupActivity(Activity.class), "", new HashMap<>(), callback,
                ApiRequest.HttpConnectType.HTTP_POST, null);
        // With an empty URL, failure is expected before any looper run, so no await is needed
        // here; getAndSet(null) clears the result for the second case.
        assertEquals("failure", result.getAndSet(null));

        // Stopping the server makes the connection itself fail, which must also reach onFailure.
        echo.stop(0);
        ApiRequest.sendJson(Robolectric.setupActivity(Activity.class), url, "{}", callback,
                ApiRequest.HttpConnectType.HTTP_POST, null);
        assertEquals("failure", Host.await(result));
    }
}
