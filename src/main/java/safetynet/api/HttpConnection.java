/*
 * Sends one request body to a URL built from a base address and an ApiMethod path, and returns the
 * reply body as a string. executeRequest checks its arguments, composes the URL and calls
 * sendRequest up to three times. sendRequest opens a connection through BaseConnection without a
 * custom certificate, writes the body, reads the reply and releases the stream and connection in
 * finally. Replies with a status code above 210 count as failures and are retried like network
 * errors.
 */
package safetynet.api;

import app.safetynet.client.core.FormatUtils;
import app.safetynet.SafetyNetLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Map;

/**
 * <p>
 * HttpConnection will have all the networking configurations and related operations.
 * </p>
 */
class HttpConnection extends BaseConnection {

    private HttpConnection() {

    }

    /**
     * <p>
     * Create instance of the HttpConnection class
     * </p>
     *
     * @return instance of HttpConnection class.
     */
    public static HttpConnection create() {
        return new HttpConnection();
    }

    /**
     * Returns null rather than an error when the server answers with a success code but no input
     * stream is obtained.
     */
    private String sendRequest(String url, String httpMethodType, Map<String, String> headers, String bodyString) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        HttpURLConnection httpURLConnection = null;
        InputStream in = null;
        String jsonResponse = null;

        try {
            httpURLConnection = openConnection(url, httpMethodType, headers, null);
            if (httpURLConnection == null) {
                throw new IllegalStateException("HttpURLConnection/HttpsUrlConnection object should not be null");
            }

            // A null body sends no output; doOutput must be set before getOutputStream is
            // requested.
            if (bodyString != null) {
                SafetyNetLog.logLong("NetworkConnection", "API POST Request=" + bodyString);
                httpURLConnection.setDoOutput(true);
                OutputStreamWriter out = new OutputStreamWriter(httpURLConnection.getOutputStream());
                out.write(bodyString);
                out.flush();
            }

            httpURLConnection.connect();
            int responseCode = httpURLConnection.getResponseCode();
            String responseMessage = httpURLConnection.getResponseMessage();
            // Example: 200 and 204 are read as success, while 301, 404 or 500 throw an IOException
            // carrying code and message, which executeRequest treats as a failed attempt.
            if (responseCode > 210) {
                throw new IOException("HTTP error code: " + responseCode + "HTTP message: " + responseMessage);
            } else {
                in = httpURLConnection.getInputStream();
                if (in != null) {
                    jsonResponse = FormatUtils.readStream(in);
                }
                SafetyNetLog.logLong("NetworkConnection", "API Response=" + jsonResponse);
            }
        } finally {
            if (null != in) {
                in.close();
            }
            if (null != httpURLConnection) {
                httpURLConnection.disconnect();
            }
        }
        return jsonResponse;
    }

    /**
     * <p>
     * API Manager class will use this method to call any API, trying up to three times
     * </p>
     *
     * @param baseUrl    base url
     * @param apiMethod Api method enum
     * @param headers    header parameters on call url
     * @param bodyString body parameters on call url
     * @return Http Response
     */
    String executeRequest(String baseUrl, ApiMethod apiMethod, Map<String, String> headers, String bodyString) throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (baseUrl == null) {
            throw new IllegalArgumentException("URL should not be null");
        }
        if (apiMethod == null) {
            throw new IllegalArgumentException("ApiMethods should not be null");
        }
        if (apiMethod.getPath() == null) {
            throw new IllegalArgumentException("Method name should not be null");
        }
        if (apiMethod.getHttpMethod() == null) {
            throw new IllegalArgumentException("Method type should not be null");
        }
        String jsonResponse = null;
        // The path is appended as is, so a base of /api gives /api/getNonce, while a trailing
        // slash on the base would produce a double slash.
        String url = baseUrl + apiMethod.getPath();
        SafetyNetLog.logDebug("NetworkConnection", "Request Url=" + url);
        int retryCount = 0;
        // Trace: a failure raises retryCount to 1, then 2, and the loop runs again, while setting
        // it to 3 on success ends the loop. The third failure rethrows that attempt's exception,
        // and earlier ones are only logged. Attempts follow one another with no pause and resend
        // the same body.
        while (retryCount < 3) {
            try {
                jsonResponse = sendRequest(url, apiMethod.getHttpMethod(), headers, bodyString);
                retryCount = 3;
            } catch (Exception e) {
                if (e.getMessage() != null) {
                    SafetyNetLog.logDebug("NetworkConnection", e.getMessage());
                }
                retryCount++;
                if (retryCount >= 3) {
                    throw e;
                }
            }
        }
        return jsonResponse;
    }


}
