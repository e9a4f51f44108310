package com.belsavik.mobilebenefits.request;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Requests to the benefits server, off the main thread. The JSON answer is read into the requested
 * class (through its JSONObject constructor) and as a ConsumerLoginResult; a status other than
 * Success, an HTTP error or a network failure makes the result unsuccessful.
 */
public class AuthRequestLauncher {
    private static final String TAG = "AuthRequestLauncher";
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Fetches the uri, as a POST when post is true, with the headers that the request needs.
     */
    public static void launch(String uri, Class<?> type, boolean post, FragmentDataHandler<?, ?> handler, Map<String, String> headers) {
        request(uri, post ? "{}" : null, type, handler, headers);
    }

    // Posts a screen's form.
    public static void submit(String uri, String form, Class<?> type, FragmentDataHandler<?, ?> handler) {
        request(uri, form, type, handler, null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void request(String uri, String body, Class<?> type, FragmentDataHandler handler, Map<String, String> headers) {
        executor.execute(() -> {
            DataResult result = new DataResult<>();
            try {
                JSONObject json = new JSONObject(send(uri, body == null ? null : body.getBytes(StandardCharsets.UTF_8), headers));
                result.data = type.getConstructor(JSONObject.class).newInstance(json);
                result.response = new ConsumerLoginResult(json);
                if (result.response.getStatus() != null && !ConsumerLoginResult.SUCCESS.equals(result.response.getStatus())) {
                    result.markUnsuccessful();
                }
            } catch (Exception e) {
                AppLog.error(TAG, "Request to " + uri + " failed", e);
                result.response = new ConsumerLoginResult(new JSONObject().put("status", "RequestFailed").put("message", String.valueOf(e.getMessage())));
                result.markUnsuccessful();
            }
            handler.deliver(result);
        });
    }

    /**
     * Sends the body (a GET when it is null) and returns the answer's text. Call it off the main
     * thread. An HTTP error status throws IOException.
     */
    public static String send(String uri, byte[] body, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        try {
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " from " + uri);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
