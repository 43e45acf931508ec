/*
 * Stand-in for the app's own server (the *.example hosts the code names): a small working replacement on
 * the JDK's http server with in-memory data. Every answer is JSON {code, message, result}; J000000 is success.
 * The app reaches it when the system property buzz.server holds its base URL (see CookieHttpUtils).
 * Each area's endpoints live in a class of this package with a static register(BuzzServer).
 */
package buzzserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BuzzServer {

    public static final String OK = "J000000";

    public interface Handler {
        Object handle(Request request) throws Exception;
    }

    /** A member account. */
    public static class Member {
        public String userId, mobile, password, nickname, ucode;
        public int userType = 1, hasFixed, cityId;
        public final List<String> log = new ArrayList<String>();
    }

    public static class Request {
        public String method, path;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
        public Member member;
        public HttpExchange exchange;

        public String param(String name) {
            String v = params.get(name);
            return v == null ? "" : v;
        }
    }

    /** A raw answer (a file, a page) instead of JSON. */
    public static class Blob {
        final byte[] data;
        final String type;

        public Blob(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Map<String, Handler> routes = new ConcurrentHashMap<String, Handler>();
    private final Map<String, Blob> blobs = new ConcurrentHashMap<String, Blob>();
    public final Map<String, Member> members = new ConcurrentHashMap<String, Member>();
    private final Map<String, Member> sessions = new ConcurrentHashMap<String, Member>();

    public BuzzServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        AccountApi.register(this);
        HomeApi.register(this);
        CinemaApi.register(this);
        PropertyApi.register(this);
    }

    public BuzzServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void route(String path, Handler handler) {
        routes.put(path, handler);
    }

    /** Serves data at path and gives its full URL. */
    public String put(String path, byte[] data, String type) {
        blobs.put(path, new Blob(data, type));
        return baseUrl() + path;
    }

    public static Map<String, Object> ok(Object result) {
        Map<String, Object> m = answer(OK, "成功");
        m.put("result", result);
        return m;
    }

    public static Map<String, Object> answer(String code, String message) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        m.put("code", code);
        m.put("message", message);
        return m;
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    /** Creates a member account (registration, or a member given at start). */
    public Member addMember(String mobile, String password) {
        Member m = new Member();
        m.mobile = mobile;
        m.password = password;
        m.userId = String.valueOf(10000 + members.size() + 1);
        m.nickname = mobile;
        m.ucode = String.valueOf(800000 + members.size() + 1);
        members.put(mobile, m);
        return m;
    }

    /** Opens a session for the member and sets its ACCESS_TOKEN cookie on the answer. */
    public void login(Request request, Member member) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, member);
        request.exchange.getResponseHeaders().add("Set-Cookie", "ACCESS_TOKEN=" + token + "; Path=/; Max-Age=31536000");
    }

    public void logout(Request request) {
        sessions.values().remove(request.member);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            Request r = new Request();
            r.exchange = ex;
            r.method = ex.getRequestMethod();
            r.path = ex.getRequestURI().getPath();
            parseQuery(ex.getRequestURI().getRawQuery(), r.params);
            byte[] body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), r);
            } else if (body.length > 0) {
                parseQuery(new String(body, StandardCharsets.UTF_8), r.params);
            }
            List<String> cookies = ex.getRequestHeaders().get("Cookie");
            if (cookies != null) {
                for (String header : cookies) {
                    for (String c : header.split(";")) {
                        String[] kv = c.trim().split("=", 2);
                        if (kv.length == 2 && kv[0].equals("ACCESS_TOKEN") && sessions.containsKey(kv[1])) {
                            r.member = sessions.get(kv[1]);
                        }
                    }
                }
            }
            System.out.println("[buzzserver] " + r.method + " " + r.path + " " + r.params.keySet());
            Blob blob = blobs.get(r.path);
            Handler h = routes.get(r.path);
            Object out = blob != null ? blob : h == null ? null : h.handle(r);
            if (out == null) {
                send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8), "text/plain");
            } else if (out instanceof Blob) {
                send(ex, 200, ((Blob) out).data, ((Blob) out).type);
            } else {
                send(ex, 200, gson.toJson(out).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), "text/plain");
        }
    }

    /** The answer for a request that needs a logged-in member. */
    public static Map<String, Object> notLoggedIn() {
        return answer("J000002", "必须登录。");
    }

    private static void send(HttpExchange ex, int status, byte[] data, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        OutputStream os = ex.getResponseBody();
        os.write(data);
        os.close();
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseQuery(String query, Map<String, String> into) throws IOException {
        if (query == null) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Request r) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headEnd = part.indexOf("\r\n\r\n");
            if (headEnd < 0) {
                continue;
            }
            String head = part.substring(0, headEnd);
            String content = part.substring(headEnd + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            String name = between(head, "name=\"", "\"");
            byte[] data = content.getBytes(StandardCharsets.ISO_8859_1);
            if (head.contains("filename=\"")) {
                r.files.put(name, data);
            } else {
                r.params.put(name, new String(data, StandardCharsets.UTF_8));
            }
        }
    }

    private static String between(String s, String a, String b) {
        int i = s.indexOf(a);
        return i < 0 ? "" : s.substring(i + a.length(), s.indexOf(b, i + a.length()));
    }

    /** Starts the server alone: java buzzserver.BuzzServer [port [mobile:password ...]]. */
    public static void main(String[] args) throws IOException {
        BuzzServer server = new BuzzServer(args.length > 0 ? Integer.parseInt(args[0]) : 8123).start();
        for (int i = 1; i < args.length; i++) {
            server.addMember(args[i].split(":", 2)[0], args[i].split(":", 2)[1]);
        }
        System.out.println("[buzzserver] listening at " + server.baseUrl() + " (run the app with -Dbuzz.server=" + server.baseUrl() + ")");
    }
}
