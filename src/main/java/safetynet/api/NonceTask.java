/*
 * Runnable that passes a Nonce request's fields to ApiManager.requestNonce and hands the result to
 * the callback, if that callback has not been garbage collected.
 */
package safetynet.api;

import app.safetynet.model.Nonce;

/**
 * <p>
 * NonceTask to execute Nonce APIs in a separate thread.
 * </p>
 */
public class NonceTask extends ApiTask<Nonce> {

    private Nonce request;

    public NonceTask(Nonce request, ResponseCallback<Nonce> callback) {
        super(callback);
        this.request = request;
    }

    @Override
    public void run() {
        ApiResponse<Nonce> response = null;
        // A null request skips the call, so the callback receives null, as it also does when
        // requestNonce fails.
        if (request != null) {
            response = apiManager.requestNonce(
                    request.getUrl(),
                    request.getAccessKey(),
                    request.getTenantId(),
                    request.getAndroidId(),
                    request.getPackageName(),
                    request.getApkCertificateDigests());
        }
        if (callback != null && callback.get() != null) {
            callback.get().onResponse(response);
        }
    }
}
