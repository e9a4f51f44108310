package app.safetynet.verify;

/**
 * Base for the per-operation statuses. A new instance has success false and null code and message
 * until it is filled.
 */
class ResponseStatus {
    private boolean success;
    private String statusCode;
    private String message;

    /**
     * Sets the status message.
     * @param message
     */
    void setMessage(String message) {
        this.message = message;
    }

    /**
     * Sets whether the status is a success.
     * @param success
     */
    void setSuccess(boolean success) {
        this.success = success;
    }

    /**
     * @return boolean whether status is success or not
     */
    boolean isSuccess() {
        return success;
    }

    @Override
    public String toString() {
        // This is the only place statusCode is read back, since there is no getter.
        return "Status{" +
                "status=" + success +
                ", statusCode=" + statusCode +
                ", message='" + message + '\'' +
                '}';
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }
}
