package benefitsserver;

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
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * STAND-IN for the benefits server, which can't be had here. It serves the screens defined in
 * screens.json beside it (GET /Screen/NAME) and answers a screen's submitted form (POST
 * /Submit/NAME) as ConsumerLoginResult JSON, computed from the form and the screen's definition:
 * a missing required value fails validation with a reason per field; a wrong security answer is
 * refused, and a second one in a row locks the account; otherwise the definition's result, with
 * absolute links and fresh tokens. POST /LoginConfig gives a login token for an IdpToken header
 * that it issued; /Upload/NAME and /Finalize/NAME take a screen's files.
 *
 * Run: BenefitsServer PORT (listens on 127.0.0.1).
 */
public class BenefitsServer {
    private static final String SCREENS = "stubs/benefitsserver/screens.json";

    private final JSONObject screens;
    private final HttpServer server;
    private final String base;
    private final SecureRandom random = new SecureRandom();
    private final Set<String> idpTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> wrongAnswers = new ConcurrentHashMap<>();
    private final Map<String, Integer> uploads = new ConcurrentHashMap<>();

    public BenefitsServer(int port) throws IOException {
        screens = new JSONObject(new String(Files.readAllBytes(Paths.get(SCREENS)), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        int code = 200;
        JSONObject answer;
        try {
            if (path.startsWith("/Screen/") && screens.has(name(path))) {
                answer = screen(name(path));
            } else if (path.startsWith("/Submit/") && screens.has(name(path))) {
                answer = submit(name(path), new JSONObject(new String(body, StandardCharsets.UTF_8)));
            } else if (path.equals("/LoginConfig")) {
                answer = idpTokens.remove(String.valueOf(exchange.getRequestHeaders().getFirst("IdpToken")))
                        ? result("Success", null).put("token", token()) : result("InvalidToken", "Your session has expired. Please sign in again.");
            } else if (path.startsWith("/Upload/")) {
                uploads.merge(name(path), 1, Integer::sum);
                answer = result("Success", null);
            } else if (path.startsWith("/Finalize/")) {
                answer = result("Success", uploads.getOrDefault(name(path), 0) + " files received.");
            } else {
                code = 404;
                answer = result("NotFound", path);
            }
        } catch (JSONException e) {
            code = 400;
            answer = result("BadRequest", e.getMessage());
        }
        System.out.println(exchange.getRequestMethod() + " " + path + " -> " + answer);
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // "/Submit/InvestmentsRealign/Disclaimer" names "InvestmentsRealign/Disclaimer".
    private static String name(String path) {
        return path.substring(path.indexOf('/', 1) + 1);
    }

    private static JSONObject result(String status, String message) {
        JSONObject result = new JSONObject().put("status", status);
        return message == null ? result : result.put("message", message);
    }

    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) {
            token.append(String.format("%02x", b));
        }
        return token.toString();
    }

    private JSONObject screen(String name) {
        JSONObject definition = screens.getJSONObject(name);
        JSONObject screen = new JSONObject().put("content", definition.optString("content", name))
                .put("title", definition.optString("title")).put("message", definition.optString("message"));
        JSONArray fields = new JSONArray();
        JSONArray defined = definition.optJSONArray("fields");
        for (int i = 0; defined != null && i < defined.length(); i++) {
            JSONObject field = defined.getJSONObject(i);
            fields.put(new JSONObject().put("name", field.getString("name")).put("label", field.getString("label"))
                    .put("required", field.optBoolean("required")));
        }
        screen.put("fields", fields);
        if (definition.has("submit")) {
            screen.put("actions", new JSONArray().put(new JSONObject().put("kind", "submit")
                    .put("title", definition.getString("submit")).put("uri", base + "/Submit/" + name)));
        }
        if (definition.has("uploadSlots")) {
            screen.put("uploadSlots", definition.getJSONArray("uploadSlots"));
        }
        return screen;
    }

    private JSONObject submit(String name, JSONObject form) {
        JSONObject definition = screens.getJSONObject(name);
        JSONArray fields = definition.optJSONArray("fields");
        JSONObject reasons = new JSONObject();
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.optBoolean("required") && form.optString(field.getString("name")).trim().isEmpty()) {
                reasons.put(field.getString("name"), field.getString("label") + " is required.");
            }
        }
        if (reasons.length() > 0) {
            return result("FormValidationFailed", "Please fill in the highlighted fields.").put("reasons", reasons);
        }
        for (int i = 0; fields != null && i < fields.length(); i++) {
            JSONObject field = fields.getJSONObject(i);
            if (field.has("answer") && !field.getString("answer").equalsIgnoreCase(form.optString(field.getString("name")).trim())) {
                return wrongAnswers.merge(name, 1, Integer::sum) > 1
                        ? result("TwoFactorAuthLoginStatusAccountLockedOut", "Your account is locked. Please call us to unlock it.")
                        : result("TwoFactorAuthAnswerStatusAnswerIncorrect", "That answer is not correct. Please try again.");
            }
        }
        wrongAnswers.remove(name);
        JSONObject defined = definition.optJSONObject("result");
        JSONObject result = result(defined == null ? "Success" : defined.optString("status", "Success"), defined == null ? null : defined.optString("message", null));
        if (defined == null) {
            return result;
        }
        if (defined.has("link")) {
            JSONObject link = defined.getJSONObject("link");
            result.put("link", new JSONObject().put("uri", base + link.getString("uri")).put("screenTitle", link.optString("screenTitle")));
        }
        if (defined.optBoolean("linkedResource")) {
            result.put("linkedResourceUri", base + "/Upload/" + name).put("finalizeUri", base + "/Finalize/" + name);
        }
        if (defined.optBoolean("idpToken")) {
            String token = token();
            idpTokens.add(token);
            result.put("idpToken", token);
        }
        if (defined.optBoolean("idpFingerprintToken")) {
            result.put("idpFingerprintToken", token());
        }
        return result;
    }

    public static void main(String[] args) throws IOException {
        BenefitsServer server = new BenefitsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Benefits server stand-in listening on " + server.base);
    }
}
