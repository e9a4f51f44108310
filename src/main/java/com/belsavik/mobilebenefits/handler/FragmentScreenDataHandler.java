/*
 * Routes the result of a fragment's form request to its next step, choosing by the content name of
 * the fragment's current screen. On success, many known screens lead to navigation on the
 * fragment's ScreenActivity, either straight to the returned link or first to a disclaimer screen.
 * Some of them store the target in the shared AppState for later, while others finish the
 * activity, log out, start fingerprint elevation or run a token task. Any other screen posts its
 * next linked resource. On failure, the response status chooses between an error dialog, a rebind
 * of the screen, or the owning activity's generic handler.
 */
package com.belsavik.mobilebenefits.handler;

import android.net.Uri;

import com.belsavik.mobilebenefits.LoginConfig;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.ScreenNavigator;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.fragment.ScreenBaseFragment;
import com.belsavik.mobilebenefits.navigation.AppState;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;
import com.belsavik.mobilebenefits.navigation.ReceiptSlotHelper;
import com.belsavik.mobilebenefits.navigation.fingerprint.FingerprintTokenTasks;
import com.belsavik.mobilebenefits.request.AuthRequestLauncher;
import com.belsavik.mobilebenefits.request.DataResult;
import com.belsavik.mobilebenefits.request.FragmentDataHandler;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

public class FragmentScreenDataHandler<T, A extends ScreenBaseFragment> extends FragmentDataHandler<T, A> {

    public FragmentScreenDataHandler(A fragment) {
        super(fragment);
    }

    /**
     * Names are compared with equals on the constant, so a null content name matches nothing and
     * reaches the final else. Branches guarded by hasLinkUri fall through when there is no data
     * link, and since no later branch tests the same name, they also end in the final else.
     */
    @Override
    public void handleGetDataIsSuccessful(DataResult<T> result, A fragment) {
        Screen screen = fragment.getScreen();
        String screenName = screen.content;
        // False when there is no payload or the payload has no link. The payload is cast to
        // ConsumerLoginResult only when it is non-null, so a payload of another type throws
        // ClassCastException here.
        boolean hasLinkUri = result.data != null && ((ConsumerLoginResult) result.data).hasLinkUri();
        if ("MobileAgreementOptions".equals(screenName)) {
            // Ends the owning activity as a success without reading anything from the result.
            fragment.getOwningActivity().finishSuccessfully();
        } else if ("ElevatePermissionsOptions".equals(screenName)) {
            // The IdP token comes from result.response and is stored before elevatePermissions is
            // called, so it is already set when elevation begins.
            FingerprintManager.getInstance().setIdpToken(result.response.idpToken);
            ScreenActivity fragmentActivity = (ScreenActivity) fragment.getActivity();
            // Built once and captured by the lambda below, so a non-cancelled elevation launches
            // its request with this handler bound to the same activity.
            final ElevatePermissionsHandler<LoginConfig, ScreenActivity> elevateHandler = new ElevatePermissionsHandler<>(fragmentActivity);
            // Computed once, so the same string goes to elevatePermissions and to the request
            // launched in the lambda. If getElevationUri returns null, this line throws
            // NullPointerException.
            final String uriString = AppState.getInstance().getElevationUri().toString();
            FingerprintManager.getInstance().elevatePermissions(fragmentActivity, uriString,
                    (callback, cancelled) -> {
                        // When cancelled is true, no request is launched. An empty result marked
                        // unsuccessful is handed to the activity instead.
                        if (cancelled) {
                            DataResult<LoginConfig> cancelledResult = new DataResult<>();
                            cancelledResult.markUnsuccessful();
                            fragmentActivity.handleObjectFromUnsuccessfulRequest(cancelledResult);
                        } else {
                            // Requests a LoginConfig from the elevation URI, with elevateHandler
                            // taking the outcome and the prompt's callback passed along.
                            AuthRequestLauncher.launch(uriString, LoginConfig.class, true, elevateHandler, callback);
                        }
                    });
        } else if ("HsaDistributionOptions".equals(screenName)) {
            // The target is parsed from result.response.link, which is read before any check and
            // so must be non-null. The disclaimer test below reads result.data.link instead.
            Uri link = Uri.parse(result.response.link.uri);
            // Example: a data link ending in "/HsaDistributionDisclaimer" matches, so the target
            // is saved in AppState and the disclaimer opens with a null URI. Any other link, or no
            // data link, opens the target directly as a Generic screen. The test is a substring
            // match, not an exact path.
            if (hasLinkUri
                    && ((ConsumerLoginResult) result.data).link.uri.contains("/HsaDistributionDisclaimer")) {
                AppState.getInstance().setHsaDistributionUri(link);
                ((ScreenActivity) fragment.getActivity()).navigateTo(null,
                        result.response.link.screenTitle, ScreenType.HsaDistributionDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(link,
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("HsaContributionOptions".equals(screenName)) {
            Uri link = Uri.parse(result.response.link.uri);
            // No link check: this screen always goes to the contribution disclaimer with a null
            // URI, and the parsed target is kept only in AppState.
            AppState.getInstance().setHsaContributionUri(link);
            ((ScreenActivity) fragment.getActivity()).navigateTo(null,
                    result.response.link.screenTitle, ScreenType.HsaContributionDisclaimer,
                    screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
        } else if ("DashboardExpensePayEobForm".equals(screenName)) {
            // Goes straight to the returned link as a Generic screen, with no disclaimer step.
            Uri link = Uri.parse(result.response.link.uri);
            ((ScreenActivity) fragment.getActivity()).navigateTo(link,
                    result.response.link.screenTitle, ScreenType.Generic,
                    screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
        } else if ("DashboardExpensePayEobSummary".equals(screenName)
                && hasLinkUri) {
                // Reached only with a data link. It uses the same HSA distribution slot and
                // disclaimer type as HsaDistributionOptions, but passes the previous screen's form
                // rather than the current one.
                Uri link = Uri.parse(result.response.link.uri);
                ScreenType type = ScreenType.Generic;
                // A disclaimer link is shown first; the target link is stored for later
                if (((ConsumerLoginResult) result.data).link.uri.contains("/DashboardExpensePayEob/Disclaimer")) {
                    AppState.getInstance().setHsaDistributionUri(link);
                    // Cleared so that the disclaimer opens without a URI. Example: a link
                    // containing "/DashboardExpensePayEob/Disclaimer" gives
                    // HsaDistributionDisclaimer with a null link, while anything else keeps the
                    // parsed link and Generic.
                    link = null;
                    type = ScreenType.HsaDistributionDisclaimer;
                }
                ((ScreenActivity) fragment.getActivity()).navigateTo(link,
                        result.response.link.screenTitle, type,
                        fragment.getPreviousScreenAsForm(), ScreenNavigator.NavigationSource.Other);
        } else if ("HsaDistributionAdvanceAccountAffirmation".equals(screenName)) {
            // Unconditional, like the contribution case: the target goes into the HSA distribution
            // slot, and the disclaimer opens with a null URI and the previous screen's form.
            Uri link = Uri.parse(result.response.link.uri);
            AppState.getInstance().setHsaDistributionUri(link);
            ((ScreenActivity) fragment.getActivity()).navigateTo(null,
                    result.response.link.screenTitle, ScreenType.HsaDistributionDisclaimer,
                    fragment.getPreviousScreenAsForm(), ScreenNavigator.NavigationSource.Other);
        } else if ("LoginInformationOptions".equals(screenName)) {
            // Log out, then restart with the returned message
            LogoutHelper.getInstance(fragment.getActivity()).logOut();

            // The message is read from result.data, so this branch needs a non-null payload.
            ScreenNavigator.restartAfterLogout(fragment.getActivity(), ((ConsumerLoginResult) result.data).getMessage());
        } else if ("IdpFingerprintTokenAgreementForm".equals(screenName)) {
            // Hands the returned IdP fingerprint token to the fingerprint token task
            FingerprintTokenTasks.FingerprintTokenRequest taskRequest = new FingerprintTokenTasks.FingerprintTokenRequest();
            taskRequest.activity = fragment.getActivity();
            // The token is taken from the payload. The whole payload, and the activity cast to
            // ScreenNavigator, also go to the result handler, so an activity of another type
            // throws ClassCastException.
            taskRequest.token = ((ConsumerLoginResult) result.data).idpFingerprintToken;
            FingerprintTokenResultHandler resultHandler = new FingerprintTokenResultHandler((ConsumerLoginResult) result.data, (ScreenNavigator) fragment.getActivity());
            // This method does nothing more after starting the task.
            new FingerprintTokenTasks.FingerprintTokenTask(taskRequest, resultHandler).execute();
        } else if ("InvestmentsRealignForm".equals(screenName) && hasLinkUri) {
            // This branch and the eight after it follow one pattern. When there is a data link, a
            // link containing "/Disclaimer" opens that form's own disclaimer type, and any other
            // link opens a Generic screen. Unlike the HSA cases, the parsed link is handed to the
            // disclaimer itself and nothing is stored in AppState. Example:
            // "/Investments/Realign/Disclaimer" opens InvestmentsRealignDisclaimer with that URI.
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsRealignDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("InvestmentsRealignAndUpdateForm".equals(screenName) && hasLinkUri) {
            // Same test as the realign branch; only the disclaimer type differs.
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsRealignAndUpdateDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("InvestmentsTransferDollarToDollarForm".equals(screenName) && hasLinkUri) {
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsTransferDollarToDollarDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("InvestmentsTransferDollarToPercentForm".equals(screenName) && hasLinkUri) {
            // The substring test matches any path that merely contains "/Disclaimer", not only one
            // that ends with it.
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsTransferDollarToPercentDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("InvestmentsTransferPercentToPercentForm".equals(screenName) && hasLinkUri) {
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsTransferPercentToPercentDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("InvestmentsOneTimeTransferSellCurrentElectionsForm".equals(screenName) && hasLinkUri) {
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsOneTimeTransferSellCurrentElectionsDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("InvestmentsOneTimeTransferBuyCurrentElectionsForm".equals(screenName) && hasLinkUri) {
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsOneTimeTransferBuyCurrentElectionsDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("InvestmentsOneTimeTransferSellCustomForm".equals(screenName) && hasLinkUri) {
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsOneTimeTransferSellCustomDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else if ("InvestmentsOneTimeTransferBuyCustomForm".equals(screenName) && hasLinkUri) {
            // Last named branch; without a data link this name falls through to the default branch
            // below.
            if (((ConsumerLoginResult) result.data).link.uri.contains("/Disclaimer")) {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.InvestmentsOneTimeTransferBuyCustomDisclaimer,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            } else {
                ((ScreenActivity) fragment.getActivity()).navigateTo(Uri.parse(result.response.link.uri),
                        result.response.link.screenTitle, ScreenType.Generic,
                        screen.getScreenAsForm(), ScreenNavigator.NavigationSource.Other);
            }
        } else {
            //This will be some other screen besides the ones handled above.
            String errorMessage = fragment.getOwningActivity().getPostLinkedResourceUnsuccessfulMessage(screenName);

            // Receipt slots are read from the current screen and turned into receipt files. The
            // fragment then gets those files, the message the owning activity built from the
            // screen name, and the payload, which may be null.
            fragment.postNextLinkedResourceIfNecessaryOtherwiseComplete(ReceiptSlotHelper.toReceiptFiles(ResourceHelper.getUploadReceiptsListLocalReceiptFileSlots(screen)), errorMessage, (ConsumerLoginResult) result.data);
        }

    }

    /**
     * Dispatches on the status of result.response, which must be non-null. A null status matches
     * none of the constants and goes to the activity's generic handler.
     */
    @Override
    public void handleGetDataIsUnsuccessful(DataResult<T> result, A fragment) {
            Screen screen = fragment.getScreen();
            ConsumerLoginResult error = result.response;
            if ("FormValidationFailed".equals(error.getStatus())) {
                // Reasons are attached before binding so that the rebound screen shows them, and
                // scrolling comes after binding so it acts on the screen as just bound.
                ResourceHelper.setValidationFailureReasons(screen, error.reasons);
                fragment.getOwningActivity().bindFragmentScreen(screen);
                fragment.scrollToFirstListItemThatHasInputValidationError();

                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                // The dialog text comes from the screen, not from the response.
                errorDialogFragment.setMessage(screen.getInputValidationErrorMessage(), false, false);
                fragment.getOwningActivity().showDialogFragment(errorDialogFragment);

            } else if ("TwoFactorAuthAnswerStatusAnswerIncorrect".equals(error.getStatus())) {
                // Shows the response message, then rebinds the screen without setting any
                // validation reasons.
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                errorDialogFragment.setMessage(error.getMessage(), false, false);
                fragment.getOwningActivity().showDialogFragment(errorDialogFragment);
                fragment.getOwningActivity().bindFragmentScreen(screen);
            } else if ("TwoFactorAuthLoginStatusAccountLockedOut".equals(error.getStatus())) {
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                // Same dialog as the wrong-answer case but with the first flag set to true, and
                // the screen is not rebound.
                errorDialogFragment.setMessage(error.getMessage(), true, false);
                fragment.getOwningActivity().showDialogFragment(errorDialogFragment);
            } else if ("InvalidToken".equals(error.getStatus())) {
                ErrorDialogFragment errorDialogFragment = new ErrorDialogFragment();
                // Uses the one-argument setMessage and does not rebind the screen.
                errorDialogFragment.setMessage(error.getMessage());
                fragment.getOwningActivity().showDialogFragment(errorDialogFragment);
            } else {
                // Any other status is left to the owning activity.
                fragment.getOwningActivity().handlePostFragmentFormUnsuccessful(screen);
            }
    }
}
