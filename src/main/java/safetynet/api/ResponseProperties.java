package safetynet.api;

/**
 * <p>
 * Class represents the raw response from the backend/end-server.
 * </p>
 */
public class ResponseProperties {

    private boolean status = true;
    private int statusCode = ResponseCode.SUCCESS.getCode();
    private String statusDescription;

    /**
     * Sets the status code of the API call, as returned by the server or taken from {@link ResponseCode}.
     *
     * @param statusCode API Call status code
     * @see #setStatus(boolean)
     * @see #setStatusDescription(String)
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * Sets the status description of the API call, as returned by the server or taken from {@link ResponseCode}.
     *
     * @param statusDescription API call status description
     * @see #setStatus(boolean)
     * @see #setStatusCode(int)
     */
    public void setStatusDescription(String statusDescription) {
        this.statusDescription = statusDescription;
    }

    /**
     * Status of your API call
     *
     * @param status API Call Status
     * @see #setStatusCode(int)
     * @see #setStatusDescription(String)
     */
    public void setStatus(boolean status) {
        this.status = status;
    }

    /**
     * This is the status of your API call.
     *
     * @return status - true on successful API call else returns false.
     */
    public boolean getStatus() {
        return status;
    }

    @Override
    public String toString() {
        return "ResponseProperties{" +
                "status=" + status +
                ", statusCode=" + statusCode +
                ", statusDescription='" + statusDescription + '\'' +
                '}';
    }

}
