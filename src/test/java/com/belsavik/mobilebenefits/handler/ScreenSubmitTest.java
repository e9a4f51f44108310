/*
 * Submits screens through ScreenActivity.submit and checks more branches of the submit handler
 * than the form tests do. Successful answers open HSA and repayment disclaimers whose URIs are
 * saved in AppState. They also toast and finish after security questions, and upload a local file
 * and then delete it. A claim opens the result's link, card activation returns RESULT_OK with the
 * result's message, and a sign-in change logs out. Failed answers cover a missing field, a wrong
 * answer, a transaction-monitoring challenge, a blocked transfer, expired session, unknown error
 * and a forced logout. A separate test covers locking after two wrong answers.
 */
package com.belsavik.mobilebenefits.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.AcceptDocumentActivity;
import com.belsavik.mobilebenefits.activity.LaunchActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.navigation.AppState;
import com.belsavik.mobilebenefits.navigation.ExternalMediaManager;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class ScreenSubmitTest extends AppTestBase {

    // Submits the screen with the values and waits until the handler acted.
    private ScreenActivity submit(String name, String... values) {
        // Same steps as FormSubmitTest.post except that submit is called on the activity instead
        // of through the button click.
        ScreenActivity activity = open(name, ScreenType.Generic);
        fill(activity, values);
        activity.submit();
        awaitAnswer(activity);
        return activity;
    }

    @Test
    public void distributionOpensItsDisclaimerThroughAppState() {
        submit("HsaDistributionOptions", "250");
        assertEquals(server + "/Screen/HsaDistributionDisclaimer", AppState.getInstance().getHsaDistributionUri().toString());
        AcceptDocumentActivity disclaimer = start(nextStarted());
        // The disclaimer intent has no URI, yet its content is the distribution disclaimer, which
        // matches the URI saved in AppState just above.
        assertNull(ScreenIntents.getUri(disclaimer));
        assertEquals(ScreenType.HsaDistributionDisclaimer, ScreenIntents.getType(disclaimer));
        await(() -> disclaimer.getCurrentScreen() != null);
        assertEquals("HsaDistributionDisclaimer", disclaimer.getCurrentScreen().content);
    }

    @Test
    public void eachContentBranch() throws Exception {
        submit("HsaContributionOptions", "100");
        assertEquals(server + "/Screen/HsaContributionDisclaimer", AppState.getInstance().getHsaContributionUri().toString());
        AcceptDocumentActivity disclaimer = start(nextStarted());
        await(() -> disclaimer.getCurrentScreen() != null);
        assertEquals("HsaContributionDisclaimer", disclaimer.getCurrentScreen().content);
        // The entered 100 reaches the disclaimer as the string "100" in its JSON return form.
        assertEquals("{\"amount\":\"100\"}", ScreenIntents.getReturnForm(disclaimer));

        submit("RepaymentOptions", "5");
        // Repayment follows the same pattern, with its disclaimer URI saved in AppState.
        assertEquals(ScreenType.RepaymentDisclaimer, ScreenIntents.getType(start(nextStarted())));
        assertEquals(server + "/Screen/RepaymentDisclaimer", AppState.getInstance().getRepaymentUri().toString());

        assertTrue(submit("Launch", "YES").isFinishing());

        ScreenActivity questions = submit("SecurityQuestionsOptions", "red");
        // Saved security questions are confirmed by toast and the screen finishes.
        assertEquals("Your security questions were saved.", ShadowToast.getTextOfLatestToast());
        assertTrue(questions.isFinishing());

        // Uploads go to the linked resource, then the result's message shows.
        ScreenActivity upload = open("UploadIdvDocuments", ScreenType.Generic);
        File front = new File(ExternalMediaManager.getInstance(app).getDirectory(), "front.jpg");
        // Writes three bytes so the file is not empty, then points the first upload slot at it.
        Files.write(front.toPath(), new byte[]{1, 2, 3});
        upload.getCurrentScreen().uploadSlots.get(0).localPath = front.getPath();
        upload.submit();
        TextView message = upload.findViewById(R.id.screen_message);
        // The upload is asynchronous, so the test waits on the message text; contentEquals is used
        // because getText returns a CharSequence. The local file is deleted once uploaded.
        await(() -> "Thank you, we received your documents.".contentEquals(message.getText()));
        assertFalse(front.exists());

        // A linked resource takes the upload step, which opens the result's link.
        submit("FileClaimRequestPayment", "12");
        // Here the link reaches the started activity as its screen URI.
        assertEquals(server + "/Screen/Dashboard", ScreenIntents.getUri(start(nextStarted())).toString());

        // Without one, success is reported and the result's message shows.
        ScreenActivity card = submit("CardActivation", "smith");
        // With no linked resource, RESULT_OK is set and the result's message is written into
        // screen_message.
        assertEquals(Activity.RESULT_OK, shadowOf(card).getResultCode());
        assertEquals("Your card is active.", ((TextView) card.findViewById(R.id.screen_message)).getText().toString());

        submit("LoginInformationOptions", "new-name");
        Intent launch = nextStarted();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals("Your sign-in details were changed. Please sign in again.", launch.getStringExtra("message"));
        assertTrue(LogoutHelper.getInstance(app).isLoggedOut());
    }

    @Test
    public void eachFailureStatus() {
        ScreenActivity form = submit("HsaDistributionOptions", "");
        // An empty entry gives the same required-field error as the whitespace entry in
        // FormSubmitTest.
        assertEquals("Amount is required.", ((EditText) ((ViewGroup) form.findViewById(R.id.screen_fields)).getChildAt(0)).getError().toString());
        assertEquals("Amount is required.", dialogMessage());

        submit("RsaSecurityChallengeOptionsLogin", "green");
        assertEquals("That answer is not correct. Please try again.", dialogMessage());
        submit("MonitoredTransfer", "1000");
        // A monitored transfer opens a challenge screen. Its "submitUri" extra points back at the
        // original submit endpoint, and the flow is not marked as a login-information flow.
        Intent challenge = nextStarted();
        assertEquals(server + "/Screen/RsaSecurityChallengeOptionsTransactionMonitoring", challenge.getStringExtra("uri"));
        assertEquals(server + "/Submit/MonitoredTransfer", challenge.getStringExtra("submitUri"));
        assertFalse(ScreenIntents.isLoginInformationFlow(start(challenge)));

        submit("MonitoredBlock");
        assertEquals("This transfer was blocked.", dialogMessage());
        submit("ExpiredSession");
        assertEquals("Your session has expired.", dialogMessage());
        submit("Maintenance");
        assertEquals(app.getString(R.string.all_unknownerror), dialogMessage());

        // A forced logout shows its message as a toast instead of a dialog, then opens the launch
        // screen.
        submit("MonitoredLogOut");
        assertEquals("For your security you were logged out.", ShadowToast.getTextOfLatestToast());
        assertEquals(LaunchActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(LogoutHelper.getInstance(app).isLoggedOut());
    }

    @Test
    public void lockedOutDialogLogsOutOnOk() {
        // "jones" is a wrong answer, unlike "smith" above; the second wrong try locks the account.
        submit("CardActivation", "jones");
        assertEquals("That answer is not correct. Please try again.", dialogMessage());
        submit("CardActivation", "jones");
        assertEquals("Your account is locked. Please call us to unlock it.", dialogMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LogoutHelper.getInstance(app).isLoggedOut());
        assertEquals(LaunchActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}
