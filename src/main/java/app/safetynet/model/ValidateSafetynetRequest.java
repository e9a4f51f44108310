/*
 * Bundles five strings for a validation request: url, access key, tenant id, Android id and the
 * JWS response. They are set once in the constructor and only read back through getters.
 */
package app.safetynet.model;

public class ValidateSafetynetRequest {

    /**
     * Parameter order puts tenantId third although the field is declared last. All five are
     * Strings, so passing them in the wrong order still compiles.
     */
    public ValidateSafetynetRequest(String url, String accessKey, String tenantId, String androidId, String jwsResponse) {
        this.url = url;
        this.accessKey = accessKey;
        this.tenantId = tenantId;
        this.androidId = androidId;
        this.jwsResponse = jwsResponse;
    }

    private String url;

    private String accessKey;

    private String androidId;

    private String jwsResponse;

    private String tenantId;

    public String getAccessKey() {
        return accessKey;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getJwsResponse() {
        return jwsResponse;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String toString() {
        return "ValidateSafetynetRequest{" +
                "url='" + url + '\'' +
                ", accessKey='" + accessKey + '\'' +
                ", androidId='" + androidId + '\'' +
                ", jwsResponse='" + jwsResponse + '\'' +
                ", tenantID='" + tenantId + '\'' +
                '}';
    }
}
