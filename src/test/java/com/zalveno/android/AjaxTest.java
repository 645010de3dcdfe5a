/*
 * Drives Ajax end to end against a local HttpServer that captures the request headers and body
 * into fields and answers with whatever status and reply the test set beforehand. The send helper
 * builds a POST, executes it and pumps the main looper through Host.runUntil until the AsyncTask
 * finishes, so the listener's result is in received before any assertion. The tests cover the
 * multipart body layout, how failures and a non-200 status reach the listener, and the loading
 * panel's visibility.
 */
package com.zalveno.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Ajax as a caller uses it, against a server in the test that records what it received. */
@RunWith(RobolectricTestRunner.class)
public class AjaxTest {
    HttpServer server;
    String url;
    int status = 200;
    String reply = "{\"ok\":1}";
    Headers headers;
    String body;
    JSONArray received;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS choose a free port, which is read back into url below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            headers = exchange.getRequestHeaders();
            // ISO-8859-1 maps each byte to one char, so the whole multipart body, file bytes
            // included, can be compared as text.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            // The length is the UTF-8 byte count, not the string length, so a non-ASCII reply
            // would not be cut short.
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    Ajax send(JSONArray fields, View statusView) {
        Ajax.TaskListener listener = result -> received = result;
        Ajax ajax = statusView == null ? new Ajax(url, "POST", fields, listener)
                : new Ajax(url, "POST", fields, listener, statusView);
        ajax.execute();
        // onPostExecute is posted to the main looper, which runs only when idled here; without
        // this loop received would stay unset.
        Host.runUntil(() -> ajax.getStatus() == AsyncTask.Status.FINISHED);
        return ajax;
    }

    static JSONArray fields(String key, String value) throws Exception {
        return new JSONArray().put(new JSONObject().put(key, value));
    }

    @Test
    public void sendsTextAndFilePartsAndWrapsAnObjectReply() throws Exception {
        File file = File.createTempFile("upload", ".txt");
        Files.write(file.toPath(), "file bytes".getBytes(StandardCharsets.UTF_8));
        send(new JSONArray().put(new JSONObject().put("name", "Budi"))
                .put(new JSONObject().put("photo___FILE___", file.getPath())), null);

        // The boundary is read from the Content-Type header so the assertions can rebuild each
        // delimiter.
        String boundary = headers.getFirst("Content-Type").split("boundary=")[1];
        assertTrue(body.startsWith("--" + boundary + "\r\n"));
        assertTrue(body.contains("Content-Disposition: form-data; name=\"name\";\r\n"
                + "Content-Type: text/plain; charset=UTF-8\r\n\r\nBudi\r\n--" + boundary));
        // The file part comes last and is followed by the closing delimiter with its trailing
        // dashes; the ___FILE___ suffix on the key marks a file field and is dropped from the part
        // name.
        assertTrue(body.endsWith("Content-Disposition: form-data; name=\"photo\"; filename=\"" + file.getPath()
                + "\"\r\n\r\nfile bytes\r\n--" + boundary + "--\r\n"));
        // The file path is also sent as a request header named after the field.
        assertEquals(file.getPath(), headers.getFirst("photo"));
        // A single JSON object reply comes back wrapped as a one-element array.
        assertEquals(1, received.length());
        assertEquals(1, received.getJSONObject(0).getInt("ok"));
    }

    @Test
    public void failuresReachTheListenerAsErrorRequestAndANon200StatusSkipsIt() throws Exception {
        reply = "not json";
        send(fields("a", "1"), null);
        assertTrue(received.getJSONObject(0).has("error_request"));

        received = null;
        // With the server stopped the connection fails, and that too reaches the listener as an
        // error_request object.
        server.stop(0);
        send(fields("a", "1"), null);
        assertTrue(received.getJSONObject(0).has("error_request"));

        // The restarted server gets a new port, and url is reassigned to it.
        startServer();
        received = null;
        status = 500;
        send(fields("a", "1"), null);
        // A 500 status never calls the listener, so received stays null.
        assertNull(received);
    }

    @Test
    public void theLoadingPanelHidesOnDataAndSaysTidakAdaDataOnAnEmptyReply() throws Exception {
        // The panel carries the progressBar and statusBar ids that Ajax looks up inside the status
        // view.
        LinearLayout panel = new LinearLayout(RuntimeEnvironment.getApplication());
        ProgressBar progressBar = new ProgressBar(panel.getContext());
        progressBar.setId(R.id.progressBar);
        TextView statusBar = new TextView(panel.getContext());
        statusBar.setId(R.id.statusBar);
        panel.addView(progressBar);
        panel.addView(statusBar);

        reply = "[{\"a\":1}]";
        send(fields("a", "1"), panel);
        // A non-empty array hides the whole panel.
        assertEquals(View.GONE, panel.getVisibility());

        reply = "[]";
        send(fields("a", "1"), panel);
        // An empty array keeps the panel, hides the spinner and shows the status text instead.
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals(View.GONE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, statusBar.getVisibility());
        assertEquals("Tidak ada data", statusBar.getText().toString());
    }
}
