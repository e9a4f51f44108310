package safetynet.api;

import java.lang.ref.WeakReference;

/**
 * <p>
 * ApiTask class to execute APIs in a separate thread. You can extend for your custom APIs.
 * </p>
 */
public abstract class ApiTask<Response> implements Runnable {

    /**
     * <p>
     * ResponseCallback to get the status and statusCode for network APIs
     * </p>
     *
     * @see ApiResponse
     */
    public interface ResponseCallback<Response> {

        /**
         * @param serviceData ApiResponse
         */
        void onResponse(ApiResponse<Response> serviceData);

    }

    protected WeakReference<ResponseCallback<Response>> callback;
    protected SafetyNetApi2 apiManager;

    /**
     * @param callback ResponseCallback
     * @see #apiManager
     */
    public ApiTask(ResponseCallback<Response> callback) {
        this.callback = new WeakReference<>(callback);
        apiManager = ApiManager.create();
    }
}
