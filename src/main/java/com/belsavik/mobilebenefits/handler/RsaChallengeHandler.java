/*
 * Completes the follow-up request after an RSA login challenge. On success the result is cast to
 * LoginConfig and its token is saved through FingerprintManager. The activity then finishes and
 * the launch intent from ScreenIntents is started. A failure goes unchanged to the activity's
 * failure handling.
 */
package com.belsavik.mobilebenefits.handler;

import com.belsavik.mobilebenefits.LoginConfig;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;
import com.belsavik.mobilebenefits.request.DataResult;
import com.belsavik.mobilebenefits.request.FragmentDataHandler;

public class RsaChallengeHandler<T, A extends ScreenActivity> extends FragmentDataHandler<T, A> {

    RsaChallengeHandler(A activity) {
        super(activity);
    }

    @Override
    public void handleGetDataIsSuccessful(DataResult<T> result, A activity) {
        LoginConfig loginConfig = (LoginConfig) result.data;
        FingerprintManager.getInstance().saveLoginToken(loginConfig.getToken());
        activity.finishSuccessfully();
        activity.startActivity(ScreenIntents.createLaunchIntent(activity));
    }

    @Override
    public void handleGetDataIsUnsuccessful(DataResult<T> result, A activity) {
        activity.handleObjectFromUnsuccessfulRequest(result);
    }

}
