/*
 * Stand-in for the SDK's backend and the analytics servers, which can't be had here: one HTTPS
 * server on 127.0.0.1:443 with a self-signed certificate for their names (stubs/server.p12); the
 * JVM maps the names to 127.0.0.1 through stubs/hosts. Each reply is JSON {"code", "msg", "data"}
 * computed from what it received and holds; what it received stays readable through received().
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.HashSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendServer {
    private static final String DIR = System.getProperty("stubs.dir", "stubs");
    private static BackendServer running;
    private final HttpsServer server;
    private final Properties appConfig = new Properties();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private final List<Map<String, String>> clicks = new ArrayList<>();
    private final Map<String, String> pushTokens = new HashMap<>();
    private final Set<String> erased = new HashSet<>();
    private final Map<String, Long> devices = new HashMap<>();

    private BackendServer() throws Exception {
        try (InputStream in = new FileInputStream(DIR + "/app_config.properties")) {
            appConfig.load(in);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "/server.p12")) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts the server once for this JVM; later calls give the running one. */
    public static synchronized BackendServer start() throws Exception {
        if (running == null) running = new BackendServer();
        return running;
    }

    /** The requests received on that path, oldest first, each as its form fields. */
    public synchronized List<Map<String, String>> received(String path) {
        List<Map<String, String>> list = new ArrayList<>();
        for (Map<String, String> request : requests) {
            if (request.get("path").equals(path)) list.add(request);
        }
        return list;
    }

    /** Forgets what it received and holds, but the app config. */
    public synchronized void clear() {
        requests.clear();
        clicks.clear();
        pushTokens.clear();
        erased.clear();
        devices.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        form.put("path", exchange.getRequestURI().getPath());
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String reply;
        synchronized (this) {
            requests.add(form);
            reply = reply(form);
        }
        System.out.println("[server] " + form + " -> " + reply);
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String reply(Map<String, String> form) {
        String deviceId = value(form, "device_id");
        Map<String, Object> data = new LinkedHashMap<>();
        switch (form.get("path")) {
            case "/analytics/click":
                Map<String, String> click = new HashMap<>(form);
                click.put("click_id", String.valueOf(clicks.size() + 1));
                clicks.add(click);
                data.put("click_id", clicks.size());
                return json(0, "", data);
            case "/analytics/match":
                if (value(form, "app_id").isEmpty()) return json(1, "app_id missing", data);
                data.put("click_id", 0);
                for (Map<String, String> each : clicks) {
                    for (String key : new String[]{"oaid", "imei", "device_id"}) {
                        if (!value(form, key).isEmpty() && value(form, key).equals(each.get(key))) {
                            data.put("click_id", Integer.parseInt(each.get("click_id")));
                            data.put("source_channel", value(each, "source_channel"));
                            data.put("ad_position", value(each, "ad_position"));
                            data.put("package_name", value(each, "package_name"));
                        }
                    }
                }
                return json(0, "", data);
            case "/analytics/event/report":
                return value(form, "event_name").isEmpty() ? json(1, "event_name missing", data) : json(0, "", data);
            case "/appConfig/get":
                String appId = value(form, "app_id");
                if (!appConfig.containsKey(appId + ".checkAgreement")) return json(1, "unknown app", data);
                for (String key : new String[]{"checkAgreement", "addiction_name", "addiction_field", "addiction_value"}) {
                    String setting = appConfig.getProperty(appId + "." + key, "");
                    data.put(key, key.equals("checkAgreement") ? (Object) Integer.parseInt(setting) : setting);
                }
                return json(0, "", data);
            case "/pushToken/set":
                String openId = value(form, "open_id");
                if (openId.isEmpty() || value(form, "token").isEmpty()) return json(1, "open_id or token missing", data);
                pushTokens.put(openId, form.get("token"));
                return json(0, "", data);
            case "/user/erase":
                String account = value(form, "open_id");
                if (account.isEmpty()) return json(2, "", data);
                if (!erased.add(account)) return json(3, "账号已注销", data);
                return json(0, "", data);
            case "/sync":
                return json(0, "", data);
            case "/device/active":
                if (deviceId.isEmpty()) return json(1, "device_id missing", data);
                long now = System.currentTimeMillis();
                devices.putIfAbsent(deviceId, now);
                data.put("server_ms", now);
                data.put("device_active_ms", devices.get(deviceId));
                return json(0, "", data);
            default:
                return json(404, "no such path", data);
        }
    }

    private static String value(Map<String, String> form, String key) {
        String value = form.get(key);
        return value == null || value.equals("null") ? "" : value;
    }

    private static String json(int code, String msg, Map<String, Object> data) {
        StringBuilder out = new StringBuilder("{\"code\":" + code + ",\"msg\":" + quote(msg) + ",\"data\":{");
        String comma = "";
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            Object value = entry.getValue();
            out.append(comma).append(quote(entry.getKey())).append(':')
                    .append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
            comma = ",";
        }
        return out.append("}}").toString();
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("[server] listening on https://127.0.0.1:443");
    }
}
