package safetynet.api;

import app.safetynet.model.Nonce;
import app.safetynet.model.ValidateSafetynetResponse;

import java.util.List;

/**
 * <p>
 * <b>SafetyNetApi2</b> exposes all the APIs used to connect to the API server
 * </p>
 */
public interface SafetyNetApi2 {
    /**
     * <p>
     * Validate SafetyNet JWS response.
     * </p>
     * @param url base url to connect to call all network operations
     * @param accessKey AccessKey sent as request header
     * @param tenantId TenantId sent as request header, if not null
     * @param androidId Unique Android device ID
     * @param jwsResponse JWS response is the Signed JSON Object by Google SafetyNet API
     */
    ApiResponse<ValidateSafetynetResponse> validateSafetyNetResponse(String url, String accessKey, String tenantId, String androidId, String jwsResponse);

    /**
     * <p>
     * Fetch Nonce from Backend.
     * </p>
     * @param url base url to connect to call all network operations
     * @param accessKey AccessKey required by Nonce API
     * @param tenantId TenantId sent as request header, if not null
     * @param androidId Unique Android device ID
     * @param apkPackageName APK package name
     * @param apkCertificateDigests  APK certificate digest/s
     */
    ApiResponse<Nonce> requestNonce(String url, String accessKey, String tenantId, String androidId, String apkPackageName, List<String> apkCertificateDigests);
}
