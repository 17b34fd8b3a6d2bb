/*
 * Stand-in for the app's backend server, which can't be had here: a small HTTP server on the
 * loopback (JDK com.sun.net.httpserver) with the two endpoints that the app calls.
 *   GET  /service/app/version/getList  the newest record of its version list, as JSON
 *                                      {versionCode, versionName, content, downloadUrl}
 *   POST /service/app/device           a device registration (form fields); apiToken is computed
 *                                      again from the fields as the app computes it; a match is
 *                                      stored under its machineNo and answered status "0",
 *                                      anything else status "1"
 * Runs and tests start it on DEF_PORT, the port that assets/config.json names.
 */
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BackendServer {
    public static final int DEF_PORT = 18365;

    private static final String[] TOKEN_FIELDS = {"appVersion", "bestToken", "bestTokenType", "deviceType",
            "machineNo", "model", "mobileOsVersion", "tokenList", "tokenTypeList", "tradeMark"};
    private static final String TOKEN_SALT = "YOUR_PUSH_SERVER_SALT";

    private final HttpServer server;
    private final List<Map<String, Object>> versions = new ArrayList<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/service/app/version/getList", this::versionList);
        server.createContext("/service/app/device", this::registerDevice);
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized void addVersion(int versionCode, String versionName, String content, String downloadUrl) {
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("versionCode", versionCode);
        record.put("versionName", versionName);
        record.put("content", content);
        record.put("downloadUrl", downloadUrl);
        versions.add(record);
    }

    /** The fields of the device registered under machineNo, or null. */
    public Map<String, String> getDevice(String machineNo) {
        return devices.get(machineNo);
    }

    private synchronized void versionList(HttpExchange exchange) throws IOException {
        Map<String, Object> newest = null;
        for (Map<String, Object> record : versions) {
            if (newest == null || (int) record.get("versionCode") > (int) newest.get("versionCode")) {
                newest = record;
            }
        }
        if (newest == null) {
            answer(exchange, 404, "{}");
        } else {
            answer(exchange, 200, new Gson().toJson(newest));
        }
    }

    private void registerDevice(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "{}");
            return;
        }
        Map<String, String> fields = parseForm(readBody(exchange.getRequestBody()));
        StringBuilder key = new StringBuilder();
        for (String name : TOKEN_FIELDS) {
            key.append(fields.get(name));
        }
        key.append(TOKEN_SALT);
        Map<String, String> result = new HashMap<>();
        if (md5(key.toString()).equals(fields.get("apiToken"))) {
            devices.put(fields.get("machineNo"), fields);
            result.put("status", "0");
        } else {
            result.put("status", "1");
            result.put("message", "apiToken mismatch");
        }
        answer(exchange, 200, new Gson().toJson(result));
    }

    private static Map<String, String> parseForm(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return fields;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void answer(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
