/*
 * Receives the outcome of the fingerprint token task started for the
 * IdpFingerprintTokenAgreementForm screen and reports it in a dialog on the navigator. The login
 * result is kept from construction so that a task without error shows a success title from
 * resources together with that result's message.
 */
package com.belsavik.mobilebenefits.handler;

import com.belsavik.mobilebenefits.activity.ScreenNavigator;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.navigation.fingerprint.FingerprintTokenTasks;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

class FingerprintTokenResultHandler implements FingerprintTokenTasks.FingerprintTokenCallback {

    private final ScreenNavigator activity;
    private final ConsumerLoginResult loginResult;

    public FingerprintTokenResultHandler(ConsumerLoginResult loginResult, ScreenNavigator activity) {
        this.loginResult = loginResult;
        this.activity = activity;
    }

    @Override
    public void onResult(FingerprintTokenTasks.FingerprintTokenResult result) {
        // No dialog is shown if the activity is already finishing.
        if (activity.isFinishing()) {
            return;
        }

        // On error, title and message both stay null, and the dialog is still shown with those
        // values.
        String title = null;
        String message = null;
        if (result.getError() == null) {
            title = activity.getString(R.string.all_titlesuccess);
            message = loginResult.getMessage();
        }
        ErrorDialogFragment fragmentToShow = new ErrorDialogFragment();
        fragmentToShow.setTitleAndMessage(title, message, false, true);
        activity.showDialogFragment(fragmentToShow);
    }

}
