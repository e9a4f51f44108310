/*
 * Completes a permission elevation started by ConsumerLoginScreenHandler. On success the response
 * data is cast to LoginConfig, its token is saved through FingerprintManager, and the activity
 * finishes successfully. On failure the result goes unchanged to the activity's failure handling.
 */
package com.belsavik.mobilebenefits.handler;

import com.belsavik.mobilebenefits.LoginConfig;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.request.DataResult;
import com.belsavik.mobilebenefits.request.FragmentDataHandler;

public class ElevatePermissionsHandler<T, A extends ScreenActivity> extends FragmentDataHandler<T, A> {

    ElevatePermissionsHandler(A activity) {
        super(activity);
    }

    @Override
    public void handleGetDataIsSuccessful(DataResult<T> result, A activity) {
        LoginConfig loginConfig = (LoginConfig) result.data;
        FingerprintManager.getInstance().saveLoginToken(loginConfig.getToken());
        activity.finishSuccessfully();
    }

    @Override
    public void handleGetDataIsUnsuccessful(DataResult<T> result, A activity) {
        activity.handleObjectFromUnsuccessfulRequest(result);
    }

}
