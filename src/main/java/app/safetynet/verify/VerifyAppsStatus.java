package app.safetynet.verify;

class VerifyAppsStatus extends ResponseStatus {

    /**
     * Stays false unless a successful lookup sets it, so a failed result also reads as not
     * enabled.
     */
    private boolean verifyAppsEnabled;

    //Fills the whole status object
    void setStatus(boolean success, String statusCode, String message) {
        setSuccess(success);
        setStatusCode(statusCode);
        setMessage(message);
    }

    //Sets whether VerifyApps is enabled
    void setVerifyAppsEnabled(boolean verifyAppsEnabled) {
        this.verifyAppsEnabled = verifyAppsEnabled;
    }

    //Returns whether VerifyApps is enabled
    boolean isVerifyAppsEnabled() {
        return verifyAppsEnabled;
    }
}
