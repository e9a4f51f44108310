package safetynet.api;

/**
 * <p>
 * <b>ApiMethod</b> enumeration identifies various API's used for Validating SafetyNet Response.
 * </p>
 */
public enum ApiMethod {

    GET_NONCE(1, "/getNonce", "POST"),
    VALIDATE_SAFETYNET_RESPONSE(2, "/validateSafetyNetResponse", "POST"),
    INVALID(-1, null, null);

    private String path;
    private String httpMethod;

    ApiMethod(int fromValue, String path, String httpMethod) {
        this.path = path;
        this.httpMethod = httpMethod;
    }

    public String getPath() {
        return path;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

}
