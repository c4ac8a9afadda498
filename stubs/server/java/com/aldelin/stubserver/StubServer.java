// Stand-in for the app's real server (which can't be had here). It serves the API the app calls,
// the center upload and the app-update check, from in-memory state seeded from seed.json; nothing
// is canned: every answer is computed from what the app sent and what the server has stored. Only
// for tests and local runs: it listens on 127.0.0.1 only.
package com.aldelin.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Usage: {@code StubServer s = StubServer.start(0, Path.of("stubs/server/seed.json"));} then point
 * the app's main and center server at {@code s.baseUrl()}; {@code s.stop()} when done.
 * From a shell: {@code java -cp <classes>:<gson.jar> com.aldelin.stubserver.StubServer [port] [seed]}.
 */
public final class StubServer {
    static final String UPLOAD_PATH = "/newUploadify/enclosureNewController/uploadForApp";
    static final String UPDATE_PATH = "/appVersionManage/getAppVersionManageByMobileAndAppType";

    /** One API call: returns the "module" of the envelope, or throws Biz / Gw. */
    interface Handler {
        JsonElement handle(Req r) throws Exception;
    }

    private static final class Route {
        final String methods;
        final Handler handler;

        Route(String methods, Handler handler) {
            this.methods = methods;
            this.handler = handler;
        }
    }

    static final JsonPrimitive TRUE = new JsonPrimitive(true);

    final Store store;
    final Views views;
    private final Map<String, Route> routes = new HashMap<>();
    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private HttpServer http;
    private ExecutorService executor;

    private StubServer(Path seed) throws IOException {
        store = new Store(seed);
        views = new Views(store);
        UserApis.register(this);
        InfoApis.register(this);
        ContentApis.register(this);
        PointsApis.register(this);
    }

    /** Starts a server on 127.0.0.1:port (0 = a free port) with the state of the seed file. */
    public static StubServer start(int port, Path seed) throws IOException {
        StubServer s = new StubServer(seed);
        s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.executor);
        s.http.createContext("/", s::exchange);
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** The last SMS code issued for a (plain) mobile number, or null. */
    public String lastSmsCode(String plainMobile) {
        return store.smsIssued.get(plainMobile);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Path seed = Path.of(args.length > 1 ? args[1] : "stubs/server/seed.json");
        StubServer s = start(port, seed);
        System.out.println("Stub server (stands in for the app's real server) listening on " + s.baseUrl());
    }

    // ---- routing ----

    void get(String path, Handler h) {
        routes.put(path, new Route("GET", h));
    }

    void post(String path, Handler h) {
        routes.put(path, new Route("POST", h));
    }

    void any(String path, Handler h) {
        routes.put(path, new Route("GET,POST", h));
    }

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            String method = ex.getRequestMethod();
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = host == null ? baseUrl() : "http://" + host;
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.startsWith("/files/")) {
                serveFile(ex, URLDecoder.decode(path.substring(7), StandardCharsets.UTF_8));
                return;
            }
            synchronized (store) {
                if (path.equals(UPLOAD_PATH)) {
                    send(ex, 200, "text/plain; charset=UTF-8", upload(ex, body).getBytes(StandardCharsets.UTF_8));
                } else if (path.startsWith("/share/")) {
                    String html = ContentApis.sharePage(this, path.substring(7));
                    send(ex, html == null ? 404 : 200, "text/html; charset=UTF-8",
                            (html == null ? "not found" : html).getBytes(StandardCharsets.UTF_8));
                } else if (path.equals(UPDATE_PATH)) {
                    JsonObject q = toJson(query(ex.getRequestURI().getRawQuery()));
                    sendJson(ex, J.out(ContentApis.appUpdate(this, q), base));
                } else {
                    sendJson(ex, api(ex, path, method, body, base));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, gateway("201", "调用服务异常"));
        } finally {
            ex.close();
        }
    }

    /** One call of the main API, answered in the gateway envelope. */
    private JsonElement api(HttpExchange ex, String path, String method, byte[] body, String base) {
        try {
            Route route = routes.get(path);
            if (route == null) throw new Gw("004", "接口不存在");
            if (!route.methods.contains(method)) {
                throw new Gw("006", route.methods.equals("POST") ? "仅支持post访问" : "仅支持get访问");
            }
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            JsonObject params = toJson(query);
            JsonObject json = null;
            if (method.equals("POST") && body.length > 0) {
                JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
                if (!e.isJsonObject()) throw new Gw("102", "参数格式错误");
                json = e.getAsJsonObject();
                json.entrySet().forEach(en -> params.add(en.getKey(), en.getValue()));
            }
            checkSign(method, query, json, body, ex.getRequestHeaders().getFirst("sign"));
            String sid = ex.getRequestHeaders().getFirst("sid");
            JsonElement module = route.handler.handle(new Req(params, sid, store.sessionUser(sid)));
            JsonObject response = J.obj("success", true, "errorCode", null, "errorMessage", null,
                    "module", J.out(module, base));
            return J.obj("success", true, "errorInfo", null, "response", response);
        } catch (Biz b) {
            return J.obj("success", true, "errorInfo", null, "response",
                    J.obj("success", false, "errorCode", b.code, "errorMessage", b.getMessage(), "module", null));
        } catch (Gw g) {
            return gateway(g.code, g.getMessage());
        } catch (com.google.gson.JsonParseException e) {
            return gateway("102", "参数格式错误");
        } catch (Exception e) {
            e.printStackTrace();
            return gateway("201", "调用服务异常");
        }
    }

    private static JsonObject gateway(String code, String msg) {
        return J.obj("success", false, "errorInfo", J.obj("errorCode", code, "errorMsg", msg), "response", null);
    }

    /**
     * The app's SignUtil: GET -> MD5("k=v&..." over the query without sign, in key
     * order, + "&secret=" + secret); POST with a "sign" header -> MD5(raw body + secret); POST with a
     * "sign" body field -> the first form over the body fields. A call without any sign passes.
     */
    private static void checkSign(String method, Map<String, String> query, JsonObject json, byte[] raw, String header) {
        String expected, given;
        if (method.equals("GET")) {
            given = query.get("sign");
            TreeMap<String, String> m = new TreeMap<>(query);
            m.remove("sign");
            expected = signOf(m);
        } else if (header != null) {
            given = header;
            expected = J.md5(raw, J.APP_SECRET.getBytes(StandardCharsets.UTF_8));
        } else {
            given = J.s(json, "sign");
            TreeMap<String, String> m = new TreeMap<>();
            if (json != null) json.keySet().forEach(k -> m.put(k, J.s(json, k)));
            m.remove("sign");
            expected = signOf(m);
        }
        if (given != null && !given.equals(expected)) throw new Gw("002", "签名无效");
    }

    static String signOf(TreeMap<String, String> params) {
        StringBuilder sb = new StringBuilder();
        params.forEach((k, v) -> sb.append(sb.length() > 0 ? "&" : "").append(k).append('=').append(v));
        return J.md5(sb.append("&secret=").append(J.APP_SECRET).toString());
    }

    /** The raw query split on '&' and the first '='; values percent-decoded as UTF-8, '+' kept as '+'. */
    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return m;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static JsonObject toJson(Map<String, String> m) {
        JsonObject o = new JsonObject();
        m.forEach(o::addProperty);
        return o;
    }

    // ---- files and the center upload ----

    private void serveFile(HttpExchange ex, String name) throws IOException {
        byte[] data = store.files.get(name);
        if (data == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else send(ex, 200, Store.contentType(name), data);
    }

    /** multipart/form-data with parts uploadFileFileName, appKey, uploadFile; answers the stored name as plain text ("" = failure). */
    private String upload(HttpExchange ex, byte[] body) {
        if (!ex.getRequestMethod().equals("POST")) return "";
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type == null ? "" : type);
        if (!bm.find()) return "";
        Map<String, byte[]> parts = new HashMap<>();
        Map<String, String> fileNames = new HashMap<>();
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        Pattern namePat = Pattern.compile(";\\s*name=\"([^\"]*)\""), filePat = Pattern.compile(";\\s*filename=\"([^\"]*)\"");
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headerEnd = indexOf(body, crlf2, start);
            int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
            if (next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            Matcher n = namePat.matcher(headers), f = filePat.matcher(headers);
            if (n.find()) {
                parts.put(n.group(1), Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, next - 2)));
                if (f.find()) fileNames.put(n.group(1), f.group(1));
            }
            pos = next;
        }
        byte[] file = parts.get("uploadFile");
        if (file == null) return "";
        byte[] given = parts.get("uploadFileFileName");
        String name = given != null ? new String(given, StandardCharsets.UTF_8) : fileNames.getOrDefault("uploadFile", "upload.bin");
        return store.saveFile(name, file);
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- writing ----

    private void sendJson(HttpExchange ex, JsonElement json) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", gson.toJson(json == null ? JsonNull.INSTANCE : json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(data);
            }
        }
    }
}
