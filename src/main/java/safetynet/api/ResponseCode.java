/*
 * Fixed pairs of numeric code and message. ResponseParser's setError copies both into a response
 * when the body is unusable or lacks a status or nonce, and the 200 of SUCCESS is the default code
 * of ResponseProperties.
 */
package safetynet.api;

/**
 * <p>
 * <b>ResponseCode</b> enumeration identifies status code of the Validating SafetyNet Response.
 * </p>
 */
public enum ResponseCode {

    SUCCESS(200, "Success"),
    GENERIC_ERROR_MESSAGE(1000, "Something went wrong while processing your request"),
    STATUS_NOT_AVAILABLE(1001, "Status is not available"),
    INVALID_JSON(1003, "Invalid JSON"),
    NONCE_NOT_AVAILABLE(1002, "Nonce is not available is JSON response");

    private int code;
    private String message;

    ResponseCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
