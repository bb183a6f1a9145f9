/*
 * Stand-in for the app's servers (books.example and the other hosts the app names): a small HTTP server that the
 * app reaches through the JVM setting http.proxyHost. It answers the API calls that AsyncHttpPost posts to
 * /index.php/api/NAME from the data files in stubs/data and the state it keeps per account, and serves small
 * generated media files for every other path.
 */
package stub.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    /** One API call: the request's parameters in, the reply (any fastjson value) out; null answers 404. */
    public interface Api {
        Object answer(Map<String, String> p) throws Exception;
    }

    private final Map<String, Api> apis = new HashMap<>();
    /** The data files, by name without ".json". */
    public final Map<String, JSONObject> data = new HashMap<>();
    /** State the server keeps, by account ("userid") and then by key. */
    public final Map<String, Map<String, Object>> accounts = new ConcurrentHashMap<>();
    private HttpServer http;

    public StubServer() throws IOException {
        File dir = new File(System.getProperty("stub.data", "stubs/data"));
        File[] files = dir.listFiles((d, n) -> n.endsWith(".json"));
        if (files != null) {
            for (File f : files) {
                data.put(f.getName().replace(".json", ""), JSON.parseObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)));
            }
        }
        BookApi.register(this);
        AccountApi.register(this);
        PayApi.register(this);
        WordApi.register(this);
        LessonApi.register(this);
        KewenApi.register(this);
        KewenReadApi.register(this);
        DialogApi.register(this);
        SentenceApi.register(this);
        TestApi.register(this);
    }

    public void on(String name, Api api) {
        apis.put(name, api);
    }

    public Map<String, Object> account(Map<String, String> p) {
        return accounts.computeIfAbsent(p.getOrDefault("userid", "0"), k -> new ConcurrentHashMap<>());
    }

    /** The rows of a data file's table (a JSON array of arrays or objects). */
    public JSONArray table(String file, String name) {
        JSONObject f = data.get(file);
        JSONArray t = f == null ? null : f.getJSONArray(name);
        return t == null ? new JSONArray() : t;
    }

    public StubServer start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return this;
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            URI uri = ex.getRequestURI();
            Map<String, String> p = new HashMap<>();
            parse(uri.getRawQuery(), p);
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            byte[] body = readAll(ex.getRequestBody());
            if (type != null && type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9), p);
            else parse(new String(body, StandardCharsets.UTF_8), p);
            String path = uri.getPath();
            int i = path.indexOf("/index.php/api/");
            if (i >= 0) {
                Api api = apis.get(path.substring(i + 15));
                Object reply = api == null ? null : api.answer(p);
                if (reply == null) reply(ex, 404, "text/plain", new byte[0]);
                else reply(ex, 200, "application/json; charset=utf-8", JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8));
            } else {
                String name = p.containsKey("filename") ? p.get("filename") : path;
                reply(ex, 200, "application/octet-stream", Media.file(name));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void parse(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String kv : s.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) p.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    /** Multipart fields: text fields by name; a file field gives its size in bytes under its name. */
    private static void multipart(byte[] body, String boundary, Map<String, String> p) {
        String all = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : all.split("--" + boundary.replace("\"", ""))) {
            int head = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (head < 0 || nameAt < 0 || nameAt > head) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(head + 4, Math.max(head + 4, part.length() - 2));
            boolean file = part.substring(0, head).contains("filename=");
            p.put(name, file ? String.valueOf(value.length()) : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }

    public static void main(String[] args) throws Exception {
        new StubServer().start(Integer.parseInt(System.getProperty("stub.port", "18080")));
    }
}
