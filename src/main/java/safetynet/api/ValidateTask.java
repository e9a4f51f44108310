/*
 * Runnable that sends a ValidateSafetynetRequest's fields to ApiManager.validateSafetyNetResponse
 * and delivers the ApiResponse to the weakly held callback.
 */
package safetynet.api;

import app.safetynet.model.ValidateSafetynetRequest;
import app.safetynet.model.ValidateSafetynetResponse;

/**
 * <p>
 * ValidateTask to execute validation APIs in a separate thread.
 * </p>
 */
public class ValidateTask extends ApiTask<ValidateSafetynetResponse> {

    private ValidateSafetynetRequest request;

    public ValidateTask(ValidateSafetynetRequest request, ResponseCallback<ValidateSafetynetResponse> callback) {
        super(callback);
        this.request = request;
    }

    @Override
    public void run() {
        ApiResponse<ValidateSafetynetResponse> response = null;
        if (request != null) {
            response = apiManager.validateSafetyNetResponse(
                    request.getUrl(),
                    request.getAccessKey(),
                    request.getTenantId(),
                    request.getAndroidId(),
                    request.getJwsResponse());
        }
        // The callback is skipped if it was garbage collected. Otherwise it gets null when the
        // request is null or the call failed, so it must check for null before reading the status.
        if (callback != null && callback.get() != null) {
            callback.get().onResponse(response);
        }
    }
}
