package validationserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the SafetyNet validation server that safetynet.api talks to, which can't be had
 * here. It answers POST {url}/getNonce and {url}/validateSafetyNetResponse with the JSON that
 * ResponseParser reads. A request whose AccessKey header is not one of its keys is refused. It
 * issues a fresh random nonce per androidId and, on validation, decodes the JWS and checks its
 * nonce, package name and certificate digests against what it issued, setting a bit of
 * responseValidation for each check that fails. It cannot check Google's signature on the JWS.
 *
 * Run: ValidationServer PORT ACCESS_KEY[,ACCESS_KEY...] (listens on 127.0.0.1).
 */
public class ValidationServer {

    public static final int NONCE_MISMATCH = 1;
    public static final int PACKAGE_MISMATCH = 2;
    public static final int DIGEST_MISMATCH = 4;

    private final Set<String> accessKeys;
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;

    // What a device asked a nonce for.
    private static class Device {
        final Set<String> nonces = ConcurrentHashMap.newKeySet();
        String packageName;
        Set<String> digests;
    }

    public ValidationServer(int port, Collection<String> accessKeys) throws IOException {
        this.accessKeys = new HashSet<>(accessKeys);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"POST".equals(exchange.getRequestMethod())) {
                answer = status(false, 405, "POST only");
            } else if (!accessKeys.contains(exchange.getRequestHeaders().getFirst("AccessKey"))) {
                answer = status(false, 401, "Unknown access key");
            } else if (path.endsWith("/getNonce")) {
                answer = issueNonce(body);
            } else if (path.endsWith("/validateSafetyNetResponse")) {
                answer = validate(body);
            } else {
                answer = status(false, 404, "Unknown method " + path);
            }
        } catch (JSONException e) {
            answer = status(false, 400, "Invalid JSON: " + e.getMessage());
        }
        System.out.println(path + " tenant=" + exchange.getRequestHeaders().getFirst("TenantId") + " -> " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JSONObject status(boolean ok, int code, String description) {
        return new JSONObject().put("status", ok).put("statusCode", code).put("statusDescription", description);
    }

    private JSONObject issueNonce(JSONObject body) {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String nonce = Base64.getEncoder().encodeToString(bytes);
        Device device = devices.computeIfAbsent(body.getString("androidId"), id -> new Device());
        device.nonces.add(nonce);
        device.packageName = body.getString("apkPackageName");
        device.digests = strings(body.getJSONArray("apkCertificateDigests"));
        return status(true, 200, "Success").put("nonce", nonce);
    }

    private JSONObject validate(JSONObject body) {
        Device device = devices.get(body.getString("androidId"));
        if (device == null) {
            return status(false, 404, "No nonce was issued to this device");
        }
        JSONObject payload;
        try {
            String[] parts = body.getString("jwsResponse").split("\\.");
            if (parts.length != 3) {
                return status(false, 400, "JWS has " + parts.length + " parts, not 3");
            }
            payload = new JSONObject(new String(decode(parts[1]), StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            return status(false, 400, "JWS could not be decoded");
        }
        int failed = 0;
        // A nonce is good for one validation.
        String nonce = payload.optString("nonce", "");
        if (nonce.isEmpty() || !device.nonces.remove(Base64.getEncoder().encodeToString(decode(nonce)))) {
            failed |= NONCE_MISMATCH;
        }
        if (!device.packageName.equals(payload.optString("apkPackageName"))) {
            failed |= PACKAGE_MISMATCH;
        }
        JSONArray digests = payload.optJSONArray("apkCertificateDigestSha256");
        if (digests == null || !device.digests.equals(strings(digests))) {
            failed |= DIGEST_MISMATCH;
        }
        return status(true, 200, "Success")
                .put("responseValidation", failed)
                .put("ctsProfileMatch", String.valueOf(payload.optBoolean("ctsProfileMatch")))
                .put("basicIntegrity", String.valueOf(payload.optBoolean("basicIntegrity")));
    }

    // Base64 or Base64url, padded or not.
    private static byte[] decode(String text) {
        return Base64.getDecoder().decode(text.replace('-', '+').replace('_', '/'));
    }

    private static Set<String> strings(JSONArray array) {
        Set<String> set = new HashSet<>();
        for (int i = 0; i < array.length(); i++) {
            set.add(array.getString(i));
        }
        return set;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("usage: ValidationServer PORT ACCESS_KEY[,ACCESS_KEY...]");
            System.exit(2);
        }
        ValidationServer server = new ValidationServer(Integer.parseInt(args[0]), Arrays.asList(args[1].split(",")));
        System.out.println("SafetyNet validation stand-in listening on " + server.getUrl());
    }
}
