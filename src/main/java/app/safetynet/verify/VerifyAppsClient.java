package app.safetynet.verify;

/**
 * This is the main API class to use VerifyApps.
 */
public interface VerifyAppsClient {


    /**
     * The possible result codes the VerifyApps.
     */
    enum ResultCode {
        /**
         * The code and message of the chosen constant are copied into the status by the client.
         * Only SUCCESS carries success true.
         */
        SUCCESS(true, "RSA-200", "Success"),
        SAFETY_NET_CLIENT_ERROR(false, "RSA-300", "SafetyNet client instance is null"),
        SAFETY_NET_DEPENDENCY_MISSING(false, "RSA-302", "Missing required SafetyNet dependency"),
        /**
         * Used when the SafetyNet task itself reports it did not succeed.
         */
        GENERAL_ERROR_VERIFY_APPS(false, "RSA-500", "Failed to get valid response from SafetyNet Verify apps API"),
        /**
         * Used when reading a finished task throws, for example from getResult or a null response.
         */
        GENERAL_ERROR(false, "RSA-301", "Something went wrong while processing");

        private String code;
        private String message;
        private boolean success;

        /**
         * Each constant's values are fixed here, and the fields are never reassigned.
         */
        ResultCode(boolean success, String code, String message) {
            this.success = success;
            this.code = code;
            this.message = message;
        }

        /**
         * Returns the result code.
         */
        public String getCode() {
            return code;
        }

        /**
         * Returns the cause result message.
         */
        public String getMessage() {
            return message;
        }

        /**
         * Returns the boolean value to represent the operation result.
         */
        public boolean isSuccess() {
            return success;
        }
    }

    /**
     * Releases the SafetyNet client held by this instance.
     */
    void releaseResources();

    /**
     * To check the status of VerifyApps.
     * This asynchronously check the status &
     * returns the result of the asynchronous
     * operation to the registered {@link ResultCallback}
     *
     * @param callback {@link ResultCallback}
     */
    void isVerifyAppsEnabled(ResultCallback<VerifyAppsResult> callback);


    /**
     * To check the harmful apps on the device.
     * This asynchronously returns the
     * list of harmful apps,
     * the result to the registered
     * {@link ResultCallback}
     *
     * @param callback {@link ResultCallback}
     */
    void listHarmfulApps(ResultCallback<HarmfulAppsResult> callback);

}
