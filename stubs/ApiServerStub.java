// Stand-in for the app's API server, its sign-in and licence server, which can't be had here.
// JDK only. It keeps enrolled devices in memory, never approves one and issues no token.
// Start: java stubs/ApiServerStub.java [port] (8080 unless given); the tests start it in-process.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers each endpoint by fixed rules alone: enrollment checks only that the fields are non-empty
 * and that the key parses as an RSA key, never whether the username and password are right, and
 * change_password accepts any non-blank Bearer token without checking it or the current password.
 */
public final class ApiServerStub {
    /** A "name": value pair of a flat JSON object, the value a string or a bare literal. */
    private static final Pattern FIELD = Pattern.compile(
            "\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    private final HttpServer server;
    /** device_uid to the PEM public key it enrolled with. */
    private final Map<String, String> devices = new ConcurrentHashMap<>();
    /** The fields of each enrollment that passed the checks, in order. */
    public final List<Map<String, String>> enrollments = new CopyOnWriteArrayList<>();
    private volatile boolean licenseExpired;

    public ApiServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ApiServerStub stub = new ApiServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("API stand-in at http://127.0.0.1:" + stub.port() + "/api/v1/");
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** For a test's own call only: enrollments are answered from then on as for an expired licence. */
    public void expireLicense() { licenseExpired = true; }

    private void handle(HttpExchange exchange) throws IOException {
        String endpoint = exchange.getRequestURI().getPath().substring("/api/v1/".length());
        Map<String, String> body = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        boolean hasToken = authorization != null && authorization.startsWith("Bearer ")
                && !authorization.substring("Bearer ".length()).isBlank();
        switch (endpoint) {
            case "enroll.php":
                if (missing(body, "username", "password", "device_uid", "public_key") || !isRsaPem(body.get("public_key"))) {
                    answer(exchange, 400, "{\"message\":\"Enrollment-এর তথ্য অসম্পূর্ণ বা ভুল।\"}");
                } else if (licenseExpired) {
                    answer(exchange, 403, "{\"code\":\"LICENSE_EXPIRED\",\"message\":\"লাইসেন্সের মেয়াদ শেষ। Renewal Payment জমা দিন।\"}");
                } else {
                    enrollments.add(body);
                    if (devices.putIfAbsent(body.get("device_uid"), body.get("public_key")) == null) {
                        answer(exchange, 201, "{\"message\":\"Device নিবন্ধিত হয়েছে। অনুমোদনের অপেক্ষায় থাকুন।\"}");
                    } else {
                        answer(exchange, 409, "{\"status\":\"pending\",\"message\":\"Device অনুমোদনের অপেক্ষায়।\"}");
                    }
                }
                break;
            case "challenge.php":
            case "verify.php":
                answer(exchange, 403, "{\"message\":\"এই ডিভাইসটি অনুমোদিত নয়।\"}");
                break;
            case "logout.php":
                if (hasToken) answer(exchange, 200, "{\"message\":\"Logout রেকর্ড হয়েছে।\"}");
                else answer(exchange, 401, "{\"message\":\"Login প্রয়োজন।\"}");
                break;
            case "change_password.php":
                String next = body.getOrDefault("new_password", "");
                if (!hasToken) {
                    answer(exchange, 401, "{\"message\":\"Login প্রয়োজন।\"}");
                } else if (missing(body, "current_password", "new_password", "confirm_password")
                        || !next.equals(body.get("confirm_password")) || next.length() < 8) {
                    answer(exchange, 422, "{\"message\":\"Password গ্রহণযোগ্য নয়।\"}");
                } else {
                    answer(exchange, 200, "{\"message\":\"Password বদলানো হয়েছে। নতুন Password দিয়ে Login করুন।\"}");
                }
                break;
            default:
                answer(exchange, 404, "{\"message\":\"Endpoint নেই।\"}");
        }
    }

    private static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static boolean missing(Map<String, String> body, String... names) {
        for (String name : names) {
            if (body.getOrDefault(name, "").isEmpty()) return true;
        }
        return false;
    }

    private static boolean isRsaPem(String pem) {
        String base64 = pem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "");
        try {
            byte[] der = Base64.getMimeDecoder().decode(base64);
            return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der)) instanceof RSAPublicKey;
        } catch (Exception notRsa) {
            return false;
        }
    }

    /** Reads the fields of the flat JSON object that the app sends. */
    private static Map<String, String> parse(String json) {
        Map<String, String> fields = new HashMap<>();
        Matcher matcher = FIELD.matcher(json);
        while (matcher.find()) {
            String value = matcher.group(2);
            fields.put(unescape(matcher.group(1)),
                    value.startsWith("\"") ? unescape(value.substring(1, value.length() - 1)) : value);
        }
        return fields;
    }

    private static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\') {
                c = text.charAt(++i);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(i + 1, i + 5), 16);
                    i += 4;
                } else if (c == 'n') {
                    c = '\n';
                } else if (c == 'r') {
                    c = '\r';
                } else if (c == 't') {
                    c = '\t';
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
