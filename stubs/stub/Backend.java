/*
 * An HTTP server on the loopback interface that the constructor starts and stop ends, with one
 * context that routes POST requests by path; a failed field check yields result 0 with a message,
 * an exception yields result 0 with its message, and any other path or method gets 404.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the app's PHP backend, which can't be had here. It listens on 127.0.0.1 and answers
 * the app's three POST endpoints from a JSON data file that it reads again on every request:
 * {"settings": {getDataURL, webViewURL, intent, noHistory}, "notifications": [{id, title, content, date_saved}]}.
 */
public class Backend {
    private final HttpServer server;
    private final File data;

    /** Port 0 takes a free one. */
    public Backend(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address the app's Initialize.ip_server is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject reply = null;
        try {
            if (exchange.getRequestMethod().equals("POST")) {
                Map<String, String> fields = fields(exchange);
                JSONObject stored = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
                JSONArray notifications = newestFirst(stored.getJSONArray("notifications"));
                if (path.equals("/getData.php")) {
                    reply = answer(fields, "callback", "draw");
                    if (reply.getInt("result") == 1) {
                        JSONObject settings = stored.getJSONObject("settings");
                        for (String key : new String[]{"getDataURL", "webViewURL", "intent", "noHistory"}) {
                            reply.put(key, settings.get(key));
                        }
                    }
                } else if (path.equals("/admin/")) {
                    reply = answer(fields, "notif", "1");
                    if (reply.getInt("result") == 1) {
                        reply.put("data", notifications.length() > 0 ? new JSONArray().put(notifications.get(0)) : new JSONArray());
                    }
                } else if (path.equals("/admin/getDataNotif.php")) {
                    reply = answer(fields, "getDataNotif", "draw");
                    if (reply.getInt("result") == 1) {
                        reply.put("data", notifications);
                    }
                }
            }
        } catch (Exception e) {
            reply = new JSONObject(Map.of("result", 0, "msg", String.valueOf(e.getMessage())));
        }
        byte[] body = (reply == null ? "not found" : reply.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject answer(Map<String, String> fields, String field, String value) throws Exception {
        boolean asked = value.equals(fields.get(field));
        return new JSONObject().put("result", asked ? 1 : 0).put("msg", asked ? "ok" : "expected " + field + "=" + value);
    }

    private static JSONArray newestFirst(JSONArray notifications) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < notifications.length(); i++) {
            list.add(notifications.getJSONObject(i));
        }
        list.sort((a, b) -> Integer.compare(b.optInt("id"), a.optInt("id")));
        return new JSONArray(list);
    }

    /**
     * Parses a multipart/form-data body as Ajax writes it: each part opens with "--" + boundary,
     * its headers end at a blank line, its value ends with CRLF, and the closing boundary holds no part.
     */
    private static Map<String, String> fields(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return fields;
        }
        String delimiter = "--" + type.substring(at + "boundary=".length());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int blank = part.indexOf("\r\n\r\n");
            int name = part.indexOf("name=\"");
            if (blank < 0 || name < 0 || name > blank) {
                continue;
            }
            String value = part.substring(blank + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            String key = part.substring(name + 6, part.indexOf('"', name + 6));
            fields.put(key, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
