/*
 * Sends the two SafetyNet calls, the nonce request and JWS validation, to a server and turns the
 * replies into ApiResponse objects. Each public method checks its required arguments and has
 * ResponseParser build a JSON body. It attaches headers from buildHeaders, lets HttpConnection
 * post to the base URL plus the ApiMethod path, and parses the reply back through ResponseParser.
 * Any exception on that path is logged and becomes a null return, so callers such as NonceTask and
 * ValidateTask must treat null as failure.
 */
package safetynet.api;

import app.safetynet.SafetyNetLog;
import app.safetynet.model.Nonce;
import app.safetynet.model.ValidateSafetynetResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * <b>ApiManager</b>  used to connect to the server
 * </p>
 */
public class ApiManager implements SafetyNetApi2 {

    /**
     * Each ApiManager owns its own connection helper, and create() makes a fresh pair every time.
     */
    private HttpConnection connection;

    private ApiManager() {
        connection = HttpConnection.create();
    }

    /**
     * Create instance of the SafetyNetApi2
     *
     * @return SafetyNetApi2 instance
     */
    public static SafetyNetApi2 create() {
        return new ApiManager();
    }

    /**
     * TenantId is optional: with tenantId null the map holds only Content-Type and AccessKey.
     * AccessKey is added even when null, so callers check it first.
     */
    private Map<String, String> buildHeaders(String accessKey, String tenantId) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("AccessKey", accessKey);
        if (tenantId != null) {
            headers.put("TenantId", tenantId);
        }
        return headers;
    }

    @Override
    public ApiResponse<ValidateSafetynetResponse> validateSafetyNetResponse(String url, String accessKey, String tenantId, String androidId, String jwsResponse) {
        try {
            // These argument checks throw inside the try, so the catch below swallows them and a
            // missing argument yields null rather than an exception.
            if (accessKey == null) {
                throw new IllegalArgumentException("AccessKey should not be null");
            }
            if (androidId == null) {
                throw new IllegalArgumentException("Android Id should not be null");
            }
            if (jwsResponse == null) {
                throw new IllegalArgumentException("JWS response should not be null");
            }
            String body = ResponseParser.buildValidateRequest(androidId, jwsResponse);
            Map<String, String> headers = buildHeaders(accessKey, tenantId);
            String response = connection.executeRequest(url, ApiMethod.VALIDATE_SAFETYNET_RESPONSE, headers, body);
            return ResponseParser.parseValidateResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            SafetyNetLog.logError("ApiManagerHelper", e);
        }
        // Reached only after a caught exception, including the failure of all three send attempts
        // inside executeRequest.
        return null;
    }

    @Override
    public ApiResponse<Nonce> requestNonce(String url, String accessKey, String tenantId, String androidId, String apkPackageName, List<String> apkCertificateDigests) {
        try {
            if (accessKey == null) {
                throw new IllegalArgumentException("AccessKey should not be null");
            }
            if (androidId == null) {
                throw new IllegalArgumentException("Android Id should not be null");
            }
            if (apkPackageName == null) {
                throw new IllegalArgumentException("PackageName should not be null");
            }
            // An empty digest list passes this check and is sent as an empty JSON array.
            if (apkCertificateDigests == null) {
                throw new IllegalArgumentException("apkCertificateDigests should not be null");
            }
            String body = ResponseParser.buildNonceRequest(androidId, apkPackageName, apkCertificateDigests);
            Map<String, String> headers = buildHeaders(accessKey, tenantId);
            String response = connection.executeRequest(url, ApiMethod.GET_NONCE, headers, body);
            return ResponseParser.parseNonceResponse(response);
        } catch (Exception e) {
            e.printStackTrace();
            SafetyNetLog.logError("ApiManagerHelper", e);
        }
        return null;
    }

}
