/*
 * Handles the result of a consumer login or form request for the activity's current screen. The
 * follow-up is chosen by the screen's content name on success and mainly by the response status on
 * failure. Success branches navigate, log out, start fingerprint elevation or a fingerprint token
 * task, upload file slots, or show a message. Several disclaimer branches keep the parsed link URI
 * in the AppState singleton and navigate with a null URI. The elevation branches pass the
 * follow-up request to ElevatePermissionsHandler or RsaChallengeHandler.
 */
package com.belsavik.mobilebenefits.handler;

import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.belsavik.mobilebenefits.LoginConfig;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.ScreenNavigator;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;
import com.belsavik.mobilebenefits.navigation.ReceiptSlotHelper;
import com.belsavik.mobilebenefits.navigation.RateAppPrompter;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;
import com.belsavik.mobilebenefits.navigation.AppState;
import com.belsavik.mobilebenefits.navigation.SecurityStateManager;
import com.belsavik.mobilebenefits.navigation.fingerprint.FingerprintTokenTasks;
import com.belsavik.mobilebenefits.request.AuthRequestLauncher;
import com.belsavik.mobilebenefits.request.DataResult;
import com.belsavik.mobilebenefits.request.FragmentDataHandler;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.util.Objects;

/**
 * The success path casts the request data to ConsumerLoginResult, so T must yield that type or the
 * cast throws.
 */
public class ConsumerLoginScreenHandler<T, A extends ScreenActivity> extends FragmentDataHandler<T, A> {

    public ConsumerLoginScreenHandler(A activity) {
        super(activity);
    }

    /**
     * The message is shown only when it is non-empty, but the progress indicator is hidden in
     * every case, so a result without a message still ends the busy state.
     */
    private void showResultMessage(A activity, ConsumerLoginResult result) {
        if (!TextUtils.isEmpty(result.getMessage())) {
            activity.showMessage(result.getMessage());
        }
        activity.hideProgress();
    }

    /**
     * The screen's locally reserved receipt slots are converted to receipt files and handed to the
     * activity with the screen's failure text and the result.
     */
    private void showUploadSlotsResult(A activity, Screen screen, ConsumerLoginResult result) {
        activity.uploadFileSlots(
                ReceiptSlotHelper.toReceiptFiles(ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen)),
                activity.getPostLinkedResourceUnsuccessfulMessage(screen.content),
                result
        );
    }

    @Override
    public void handleGetDataIsSuccessful(DataResult<T> dataResult, A activity) {
        Screen screen = activity.getCurrentScreen();
        String screenContent = screen.content;

        // A null data payload fails here with a NullPointerException before any branch runs.
        ConsumerLoginResult result = Objects.requireNonNull((ConsumerLoginResult) dataResult.data);
        boolean hasLinkUri = result.hasLinkUri();

        // Branches match the content name exactly. Only this branch and SecurityQuestionsOptions
        // fall through to finishSuccessfully at the end; every other branch returns.
        if ("MobileAgreementOptions".equals(screenContent)) {
            // nothing to do besides finishing
        } else if ("HsaDistributionOptions".equals(screenContent)) {
            Uri uri = Uri.parse(dataResult.response.link.uri);

            // A link containing /HsaDistributionDisclaimer opens the dedicated disclaimer screen
            // with a null URI, and the parsed URI is kept in AppState. Any other link opens as a
            // generic screen at that URI.
            if (hasLinkUri && result.link.uri.contains("/HsaDistributionDisclaimer")) {
                AppState.getInstance().setHsaDistributionUri(uri);
                activity.navigateTo(null, dataResult.response.link.screenTitle, ScreenType.HsaDistributionDisclaimer, screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                activity.navigateTo(uri, dataResult.response.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
            return;
        } else if ("HsaContributionOptions".equals(screenContent)) {
            Uri uri = Uri.parse(dataResult.response.link.uri);
            AppState.getInstance().setHsaContributionUri(uri);
            activity.navigateTo(null, dataResult.response.link.screenTitle, ScreenType.HsaContributionDisclaimer, screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            return;
        } else if ("DashboardExpensePayEobForm".equals(screenContent)) {
            Uri uri = Uri.parse(dataResult.response.link.uri);
            activity.navigateTo(uri, dataResult.response.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            return;
        } else if ("DashboardExpensePayEobSummary".equals(screenContent) && hasLinkUri) {
            Uri uri = Uri.parse(dataResult.response.link.uri);

            // The disclaimer URI is stored as the HSA distribution URI here as well. The return
            // form comes from ScreenIntents.getReturnForm, not from the current screen.
            if (result.link.uri.contains("/DashboardExpensePayEob/Disclaimer")) {
                AppState.getInstance().setHsaDistributionUri(uri);
                activity.navigateTo(null, dataResult.response.link.screenTitle, ScreenType.HsaDistributionDisclaimer, ScreenIntents.getReturnForm(activity), ScreenNavigator.NavigationSource.Other);
            } else {
                activity.navigateTo(uri, dataResult.response.link.screenTitle, ScreenType.Generic, ScreenIntents.getReturnForm(activity), ScreenNavigator.NavigationSource.Other);
            }
            return;
        } else if ("HsaDistributionAdvanceAccountAffirmation".equals(screenContent)) {
            // Unlike the other disclaimer branches, this one passes the parsed URI to navigateTo
            // as well as storing it in AppState.
            Uri uri = Uri.parse(dataResult.response.link.uri);
            AppState.getInstance().setHsaDistributionUri(uri);
            activity.navigateTo(uri, dataResult.response.link.screenTitle, ScreenType.HsaDistributionDisclaimer, ScreenIntents.getReturnForm(activity), ScreenNavigator.NavigationSource.Other);
            return;
        } else if ("ElevatePermissionsOptions".equals(screenContent)) {
            // The response's idpToken is stored in FingerprintManager before elevation begins.
            FingerprintManager.getInstance().setIdpToken(dataResult.response.idpToken);
            ElevatePermissionsHandler<T, A> elevationHandler = new ElevatePermissionsHandler<>(activity);
            // The elevation URI is read once into a final string. The callback therefore launches
            // against the same URI even if AppState changes before it runs.
            final String uriForSession = AppState.getInstance().getElevationUri().toString();
            FingerprintManager.getInstance().elevatePermissions(activity, uriForSession, (callback, cancelled) -> {
                // A cancelled prompt becomes a new DataResult marked unsuccessful and goes through
                // the activity's normal failure handling. Otherwise the LoginConfig request is
                // launched with the elevation handler and the callback that FingerprintManager
                // supplies.
                if (cancelled) {
                    DataResult cancelledResult = new DataResult<>();
                    cancelledResult.markUnsuccessful();
                    activity.handleObjectFromUnsuccessfulRequest(cancelledResult);
                } else {
                    AuthRequestLauncher.launch(uriForSession, LoginConfig.class, true, elevationHandler, callback);
                }
            });
            return;
        } else if ("RsaSecurityChallengeOptionsLogin".equals(screenContent)) {
            // This runs the same elevation sequence as above, except that the RSA challenge is
            // first recorded as passed and the follow-up goes to RsaChallengeHandler.
            SecurityStateManager.getInstance().onRsaChallengePassed();
            FingerprintManager.getInstance().setIdpToken(dataResult.response.idpToken);
            RsaChallengeHandler<T, A> rsaHandler = new RsaChallengeHandler<>(activity);
            final String uriForSession = AppState.getInstance().getElevationUri().toString();
            FingerprintManager.getInstance().elevatePermissions(activity, uriForSession, (callback, cancelled) -> {
                if (cancelled) {
                    DataResult cancelledResult = new DataResult<>();
                    cancelledResult.markUnsuccessful();
                    activity.handleObjectFromUnsuccessfulRequest(cancelledResult);
                } else {
                    AuthRequestLauncher.launch(uriForSession, LoginConfig.class, true, rsaHandler, callback);
                }
            });
            return;
        } else if ("LoginInformationOptions".equals(screenContent) || ScreenIntents.isLoginInformationFlow(activity)) {
            SecurityStateManager.getInstance().onLoginInformationUpdated();
            LogoutHelper.getInstance(activity).clear();
            ScreenNavigator.logOut(activity, result.getMessage());
            return;
        } else if ("SecurityQuestionsOptions".equals(screenContent)) {
            // After the update is recorded, a non-empty message is shown as a long toast. The
            // branch then falls through to finishSuccessfully.
            SecurityStateManager.getInstance().onSecurityQuestionsUpdated();
            if ((result.getMessage() != null) && !result.getMessage().isEmpty()) {
                Toast.makeText(activity, result.getMessage(), Toast.LENGTH_LONG).show();
            }
        } else if ("IdpFingerprintTokenAgreementForm".equals(screenContent)) {
            // The task is started with execute and the branch returns without finishing the
            // activity. FingerprintTokenResultHandler reports the task's outcome.
            FingerprintTokenTasks.FingerprintTokenRequest request = new FingerprintTokenTasks.FingerprintTokenRequest();
            request.activity = activity;
            request.token = result.idpFingerprintToken;
            new FingerprintTokenTasks.FingerprintTokenTask(request, new FingerprintTokenResultHandler(result, activity)).execute();
            return;
        } else if ("UploadIdvDocuments".equals(screenContent)) {
            // Unless both a linked resource URI and a finalize URI are present, only the message
            // is shown.
            if ((result.linkedResourceUriAsText == null) || (result.getFinalizeUri() == null)) {
                showResultMessage(activity, result);
            } else {
                showUploadSlotsResult(activity, screen, result);
            }
            return;
        } else if ("RepaymentOptions".equals(screenContent)) {
            AppState.getInstance().setRepaymentUri(Uri.parse(dataResult.response.link.uri));
            activity.navigateTo(null, dataResult.response.link.screenTitle, ScreenType.RepaymentDisclaimer, screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            return;
        } else if ("InvestmentsAutoInvestSettings".equals(screenContent)) {
            showResultMessage(activity, result);
            return;
        } else if ((result.linkedResourceUriAsText == null) || "RsaSecurityChallengeOptionsTransactionMonitoring".equals(screenContent)) {
            // Nothing to upload: file slots for the screen are released before success is reported.
            activity.deleteAndUnreserveManagedFileSlotsForScreen(screen);
            activity.onSubmitSucceeded();

            // Only screens that ResourceHelper flags this way count towards the rate-the-app
            // prompt.
            if (ResourceHelper.getShouldIndicateSuccessfulTransactionForRateTheApp(screenContent)) {
                RateAppPrompter.getInstance(activity).recordSuccessfulTransaction();
            }

            // When the result has a link, the next screen opens and showResultMessage is skipped,
            // so neither the message nor the progress hiding happens here.
            if (result.hasLinkUri()) {
                activity.openScreen(Uri.parse(result.link.uri), result.link.screenTitle, null, ScreenNavigator.NavigationSource.Other);
                return;
            }

            showResultMessage(activity, result);
            return;
        } else {
            // The result has a linked resource: the screen's slots are uploaded to it.
            showUploadSlotsResult(activity, screen, result);
            return;
        }

        activity.finishSuccessfully();
    }

    /**
     * Reads the status from dataResult.response and picks navigation, logout or an error
     * dialog.
     */
    @Override
    public void handleGetDataIsUnsuccessful(DataResult<T> dataResult, A activity) {
        Screen screen = activity.getCurrentScreen();
        // Unlike the success path, the status is read from the response object rather than from
        // the data payload.
        ConsumerLoginResult result = dataResult.response;

        if ("TransactionMonitoringChallenge".equals(result.getStatus())) {
            // The challenge screen opens at the result link with the current screen as its form.
            // The first submit action's URI is passed along, and a screen without one throws here.
            // The flag is true only when the failed screen is LoginInformationOptions.
            activity.navigateTo(Uri.parse(result.link.uri), result.link.screenTitle, ScreenType.Generic, screen.getScreenAsForm(),
                    Objects.requireNonNull(ResourceHelper.getFirstSubmitAction(screen)).uri,
                    "LoginInformationOptions".equals(screen.content),
                    ScreenNavigator.NavigationSource.Other
            );
            return;
        } else if ("TransactionMonitoringLogOut".equals(result.getStatus())) {
            // The message is shown as a short toast before logout, which uses the application
            // context.
            Toast.makeText(activity, dataResult.response.getMessage(), Toast.LENGTH_SHORT).show();
            ScreenNavigator.logOut(activity.getApplicationContext());
            return;
        } else {
            ErrorDialogFragment fragmentToShow;

            // The validation reasons are attached to the screen and the screen is redrawn first.
            // The dialog shows the screen's own validation message, or the server message when
            // that one is null or empty.
            if ("FormValidationFailed".equals(result.getStatus())) {
                ResourceHelper.setValidationFailureReasons(screen, result.reasons);
                activity.updateScreen(screen, false);
                activity.showValidationErrors();
                fragmentToShow = new ErrorDialogFragment();
                String message = screen.getInputValidationErrorMessage();
                fragmentToShow.setMessage(message == null || message.isEmpty() ? result.getMessage() : message, false, false);
            } else if ("TwoFactorAuthAnswerStatusAnswerIncorrect".equals(result.getStatus())
                    || "TransactionMonitoringBlock".equals(result.getStatus())
                    || "RsaSecurityChallengeOptionsTransactionMonitoring".equals(screen.content)
                    || "RsaSecurityChallengeOptionsLogin".equals(screen.content)
            ) {
                // For wrong answers, blocks and the two RSA challenge screens, the dialog is shown
                // and the screen refreshed here. The branch returns before the shared
                // showDialogFragment call below, so the dialog is not shown twice.
                fragmentToShow = new ErrorDialogFragment();
                fragmentToShow.setMessage(result.getMessage(), false, false);
                activity.showDialogFragment(fragmentToShow);
                activity.updateScreen(screen, false);
                return;
            } else if ("TwoFactorAuthLoginStatusAccountLockedOut".equals(result.getStatus())) {
                fragmentToShow = new ErrorDialogFragment();
                // A lockout differs from the other dialogs only in the first flag passed to
                // setMessage.
                fragmentToShow.setMessage(result.getMessage(), true, false);
            } else if ("InvalidToken".equals(result.getStatus())) {
                fragmentToShow = new ErrorDialogFragment();
                fragmentToShow.setMessage(result.getMessage());
            } else {
                // Any other status gets no dialog here; the activity's generic failure handling
                // takes over.
                activity.handleUnknownFailure();
                return;
            }

            activity.showDialogFragment(fragmentToShow);
        }
    }
}
