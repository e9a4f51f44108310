/*
 * Runs the SafetyNetApi2 client from ApiManager.create against a local ValidationServer that
 * accepts only the access key "access-1". A nonce is requested first, and then a hand-built JWS
 * carrying it is validated. The result is read as bit flags where 0 means every check passed.
 * Other tests cover null results for missing arguments or an unreachable server, the status codes
 * ResponseParser assigns to bad bodies, and NonceTask and ValidateTask handing their answer to a
 * callback. JUnit builds a fresh instance, and so a fresh server, for each test, and tearDown
 * stops it.
 */
package safetynet.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.safetynet.model.Nonce;
import app.safetynet.model.ValidateSafetynetRequest;
import app.safetynet.model.ValidateSafetynetResponse;
import validationserver.ValidationServer;

@RunWith(RobolectricTestRunner.class)
public class ApiManagerTest {

    /**
     * Built with port 0 and addressed only through getUrl, so no test hard-codes an address.
     */
    private final ValidationServer server = new ValidationServer(0, List.of("access-1"));
    private final SafetyNetApi2 api = ApiManager.create();
    private final List<String> digests = List.of("ZGlnZXN0");

    /**
     * Java requires this constructor to declare the checked exceptions that the field initializers
     * above may throw.
     */
    public ApiManagerTest() throws Exception {
    }

    @After
    public void tearDown() {
        // Stopping after each test keeps one test's server from outliving it.
        server.stop();
    }

    /**
     * Builds a three-part dot-separated token: a fixed first segment, the claims as URL-safe
     * Base64 JSON, and a fixed last segment. The claims carry the given nonce and package, the
     * same digest as the digests field, ctsProfileMatch true and basicIntegrity false.
     */
    private static String jws(String nonce, String packageName) {
        JSONObject claims = new JSONObject().put("nonce", nonce).put("apkPackageName", packageName)
                .put("apkCertificateDigestSha256", new org.json.JSONArray(List.of("ZGlnZXN0"))).put("ctsProfileMatch", true).put("basicIntegrity", false);
        return "e30." + java.util.Base64.getUrlEncoder().encodeToString(claims.toString().getBytes()) + ".c2ln";
    }

    @Test
    public void nonceAndValidationThroughTheServer() {
        ApiResponse<Nonce> nonce = api.requestNonce(server.getUrl(), "access-1", "tenant-1", "device-1", "com.example", digests);
        assertTrue(nonce.getStatus());
        String issued = nonce.getValue().getNonce();

        ApiResponse<ValidateSafetynetResponse> valid = api.validateSafetyNetResponse(server.getUrl(), "access-1", null, "device-1", jws(issued, "com.example"));
        // 0 means every check passed; the two integrity booleans come back as the strings "true"
        // and "false".
        assertEquals(0, valid.getValue().getResponseValidation());
        assertEquals("true", valid.getValue().getCtsProfileMatch());
        assertEquals("false", valid.getValue().getBasicIntegrity());

        // A nonce is used once; a foreign package is the second bit.
        ApiResponse<ValidateSafetynetResponse> replay = api.validateSafetyNetResponse(server.getUrl(), "access-1", null, "device-1", jws(issued, "com.other"));
        // The value must equal exactly the two flags OR-ed together: the nonce was already used,
        // and the package differs.
        assertEquals(ValidationServer.NONCE_MISMATCH | ValidationServer.PACKAGE_MISMATCH, replay.getValue().getResponseValidation());
    }

    @Test
    public void refusalsAndMissingValues() {
        // A wrong key still yields an ApiResponse with status false, code 401 in its text and no
        // value; a null tenant is accepted.
        ApiResponse<Nonce> refused = api.requestNonce(server.getUrl(), "wrong", null, "device-1", "com.example", digests);
        assertFalse(refused.getStatus());
        assertTrue(refused.toString(), refused.toString().contains("statusCode=401"));
        assertNull(refused.getValue());

        // A missing access key or device id returns null rather than an ApiResponse with an error
        // status.
        assertNull(api.requestNonce(server.getUrl(), null, null, "device-1", "com.example", digests));
        assertNull(api.requestNonce(server.getUrl(), "access-1", null, null, "com.example", digests));
        assertNull(api.validateSafetyNetResponse(server.getUrl(), null, null, "device-1", "a.b.c"));
        // Nothing listens there: three tries, then null.
        assertNull(api.requestNonce("http://127.0.0.1:1", "access-1", null, "device-1", "com.example", digests));
    }

    @Test
    public void tasksHandTheAnswerToTheirCallback() {
        // One list collects both callbacks, so index 0 holds the nonce answer and index 1 the
        // validation answer. The test needs run() to call the callback before it returns.
        List<ApiResponse<?>> answers = new ArrayList<>();
        ApiTask.ResponseCallback<Nonce> onNonce = answers::add;
        new NonceTask(new Nonce(server.getUrl(), "access-1", "tenant-1", "device-2", "com.example", digests), onNonce).run();
        String issued = ((Nonce) answers.get(0).getValue()).getNonce();
        ApiTask.ResponseCallback<ValidateSafetynetResponse> onValidation = answers::add;
        new ValidateTask(new ValidateSafetynetRequest(server.getUrl(), "access-1", "tenant-1", "device-2", jws(issued, "com.example")), onValidation).run();
        assertEquals(0, ((ValidateSafetynetResponse) answers.get(1).getValue()).getResponseValidation());
    }

    @Test
    public void parserErrorStatuses() {
        // Codes by case: 1003 for a body that is not JSON, 1001 when status is absent, and 1002
        // when status is present but the nonce is not.
        assertTrue(ResponseParser.parseNonceResponse("not json").toString().contains("statusCode=1003, statusDescription='Invalid JSON'"));
        assertTrue(ResponseParser.parseNonceResponse("{}").toString().contains("statusCode=1001, statusDescription='Status is not available'"));
        ApiResponse<ValidateSafetynetResponse> notJson = ResponseParser.parseValidateResponse("<html>Bad gateway</html>");
        assertTrue(notJson.toString().contains("statusCode=1003"));
        assertNull(notJson.getValue());
        ApiResponse<Nonce> noNonce = ResponseParser.parseNonceResponse("{\"status\":true}");
        assertFalse(noNonce.getStatus());
        assertTrue(noNonce.toString().contains("statusCode=1002"));
        ApiResponse<ValidateSafetynetResponse> bare = ResponseParser.parseValidateResponse("{\"status\":true}");
        // A validation body without responseValidation still gives a value, with -1 in that field.
        assertEquals(-1, bare.getValue().getResponseValidation());
    }
}
