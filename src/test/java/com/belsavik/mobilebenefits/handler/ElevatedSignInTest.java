/*
 * Covers submissions that raise a biometric prompt, where the prompt's outcome decides what
 * FingerprintManager keeps. A confirmed elevation stores a login token. An RSA challenge also
 * opens LaunchActivity. A cancelled prompt or a forged IDP token leaves no token and shows a
 * failure dialog. Other tests cover the fingerprint-token agreement form and its success dialog,
 * the result handler run with no token, and LaunchActivity holding its launch URI in AppState
 * until the prompt succeeds. AppTestBase helpers such as open, fill, await, dialogMessage,
 * nextStarted and start drive the screens against the test server.
 */
package com.belsavik.mobilebenefits.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.LaunchActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.navigation.AppState;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.navigation.fingerprint.FingerprintTokenTasks;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

public class ElevatedSignInTest extends AppTestBase {

    // Submits the screen and waits for the biometric prompt.
    private ScreenActivity submitToPrompt(String name, String... values) {
        // Opens the screen as Generic and fills its fields in order. The wait below is needed
        // because the prompt appears asynchronously after submit, not during it.
        ScreenActivity activity = open(name, ScreenType.Generic);
        fill(activity, values);
        activity.submit();
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        return activity;
    }

    @Test
    public void confirmedElevationSavesTheLoginTokenAndFinishes() {
        ScreenActivity activity = submitToPrompt("ElevatePermissionsOptions");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await(activity::isFinishing);
        // The pattern accepts exactly 32 lowercase hexadecimal characters, so an empty or partly
        // written token fails.
        assertTrue(FingerprintManager.getInstance().getLoginToken().matches("[0-9a-f]{32}"));
    }

    @Test
    public void rsaChallengeSignInThenOpensTheLaunchScreen() {
        ScreenActivity activity = submitToPrompt("RsaSecurityChallengeOptionsLogin", "blue");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await(activity::isFinishing);
        // After a confirmed RSA challenge the activity finishes, and the next started activity
        // must be the launch screen.
        assertEquals(LaunchActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(FingerprintManager.getInstance().getLoginToken() != null);
    }

    @Test
    public void cancelAndRefusedTokenAreUnsuccessful() {
        ScreenActivity cancelled = submitToPrompt("ElevatePermissionsOptions");
        ShadowBiometricPrompt.cancelCurrentSession();
        // On cancel the generic request-failed string is shown, the activity stays open and no
        // login token is stored.
        await(() -> dialogMessage() != null);
        assertEquals(app.getString(R.string.all_requestfailed), dialogMessage());
        assertFalse(cancelled.isFinishing());
        assertNull(FingerprintManager.getInstance().getLoginToken());

        // The fragment's form goes the same way; a token the server never issued is refused.
        ScreenActivity refused = open("ElevatePermissionsOptions", ScreenType.Generic);
        // Calling postForm on the fragment must reach the same prompt as activity.submit.
        refused.getScreenFragment().postForm();
        await(() -> ShadowBiometricPrompt.getCurrentPrompt() != null);
        // The IDP token is replaced after the prompt appears but before it is confirmed, so the
        // server sees a token it never issued and answers with the expired-session message.
        FingerprintManager.getInstance().setIdpToken("forged");
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        await(() -> "Your session has expired. Please sign in again.".equals(dialogMessage()));
        assertNull(FingerprintManager.getInstance().getLoginToken());
    }

    @Test
    public void fingerprintTokenAgreementTurnsFingerprintSignInOn() {
        ScreenActivity activity = open("IdpFingerprintTokenAgreementForm", ScreenType.Generic);
        activity.submit();
        await(() -> dialogMessage() != null);
        assertEquals("Fingerprint sign-in is on.", dialogMessage());
        // The dialog title must be the success string, not just any title.
        assertEquals(app.getString(R.string.all_titlesuccess), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(FingerprintManager.getInstance().isFingerprintSignInOn());
        // The click handler runs only once the main looper is idled, which is why finishing is
        // asserted after idle.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());

        // Without a token the dialog is empty.
        FingerprintManager.getInstance().reset();
        ScreenActivity other = open("Dashboard", ScreenType.Generic);
        // The request is built by hand with only its activity set. Although the result reports
        // Success with message "on", the assertions expect an empty message and title and
        // fingerprint sign-in left off.
        FingerprintTokenTasks.FingerprintTokenRequest request = new FingerprintTokenTasks.FingerprintTokenRequest();
        request.activity = other;
        ConsumerLoginResult result = new ConsumerLoginResult(new JSONObject().put("status", "Success").put("message", "on"));
        new FingerprintTokenTasks.FingerprintTokenTask(request, new FingerprintTokenResultHandler(result, other)).execute();
        // The wait also checks the dialog's owner, so the success dialog left over from the first
        // activity is not mistaken for this one.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().getOwnerActivity() == other);
        assertTrue(TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        assertTrue(TextUtils.isEmpty(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
        assertFalse(FingerprintManager.getInstance().isFingerprintSignInOn());
    }

    @Test
    public void launchWithFingerprintSignInOpensThePendingScreenOnceConfirmed() {
        FingerprintManager.getInstance().saveFingerprintToken("sealed");
        Robolectric.buildActivity(LaunchActivity.class, new Intent(app, LaunchActivity.class)).setup();
        // With a saved token nothing starts at once; the launch URI waits in AppState as pending
        // until the prompt succeeds.
        assertNull(nextStarted());
        assertEquals(server + "/Screen/Launch", AppState.getInstance().getPendingUri().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling runs the prompt callback, which then starts the pending screen.
        shadowOf(Looper.getMainLooper()).idle();
        ScreenActivity launch = start(nextStarted());
        await(() -> launch.getCurrentScreen() != null);
        // The launch URI served by the test server loads the MobileAgreementOptions screen.
        assertEquals("MobileAgreementOptions", launch.getCurrentScreen().content);
    }
}
