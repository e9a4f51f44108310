/*
 * Drives form screens by clicking their R.id.screen_submit button, rather than calling submit
 * directly, and checks each way the form handler branches on the server's answer. Successful
 * answers open disclaimers through AcceptDocumentActivity with URIs saved in AppState and the
 * entered values carried as a JSON return form. Launch finishes the activity, other screens go
 * through the upload step and open the result's link, and a sign-in change forces a logout. Failed
 * answers put the error on the field and in a dialog, or show a wrong-answer, expired-session or
 * unknown-error message. A locked account logs out once its dialog is confirmed.
 */
package com.belsavik.mobilebenefits.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.AcceptDocumentActivity;
import com.belsavik.mobilebenefits.activity.LaunchActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.navigation.AppState;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FormSubmitTest extends AppTestBase {

    // Presses the form's button with the values and waits until the handler acted.
    private ScreenActivity post(String name, String... values) {
        // The click goes through the real button listener. awaitAnswer holds until the handler has
        // acted, so callers can read the dialog or started intent right away.
        ScreenActivity activity = open(name, ScreenType.Generic);
        fill(activity, values);
        activity.findViewById(R.id.screen_submit).performClick();
        awaitAnswer(activity);
        return activity;
    }

    @Test
    public void investmentsFormOpensItsDisclaimerWithTheLink() {
        // The realign form's disclaimer must carry the InvestmentsRealignDisclaimer type and show
        // the title served for it.
        post("InvestmentsRealignForm");
        Intent intent = nextStarted();
        assertEquals(AcceptDocumentActivity.class.getName(), intent.getComponent().getClassName());
        AcceptDocumentActivity disclaimer = start(intent);
        assertEquals(ScreenType.InvestmentsRealignDisclaimer, ScreenIntents.getType(disclaimer));
        await(() -> disclaimer.getCurrentScreen() != null);
        assertEquals("Realign disclaimer", disclaimer.getCurrentScreen().title);
    }

    @Test
    public void eachContentBranch() {
        post("HsaDistributionOptions", "40");
        assertEquals(server + "/Screen/HsaDistributionDisclaimer", AppState.getInstance().getHsaDistributionUri().toString());
        // Field values travel as strings, so an entry of 40 arrives as "40" inside the JSON return
        // form.
        assertEquals("{\"amount\":\"40\"}", ScreenIntents.getReturnForm(start(nextStarted())));

        post("HsaContributionOptions", "60");
        assertEquals(server + "/Screen/HsaContributionDisclaimer", AppState.getInstance().getHsaContributionUri().toString());
        assertEquals(ScreenType.HsaContributionDisclaimer, ScreenIntents.getType(start(nextStarted())));

        // The Launch form answered YES finishes the activity instead of opening another screen.
        assertTrue(post("Launch", "YES").isFinishing());

        // Any other screen completes through the upload step, here opening the result's link.
        post("FileClaimRequestPayment", "9");
        // The link is passed in the intent's "uri" extra.
        assertEquals(server + "/Screen/Dashboard", nextStarted().getStringExtra("uri"));

        post("LoginInformationOptions", "new-name");
        Intent launch = nextStarted();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        // The launch intent carries the explanation in its "message" extra, and the session is
        // marked logged out.
        assertEquals("Your sign-in details were changed. Please sign in again.", launch.getStringExtra("message"));
        assertTrue(LogoutHelper.getInstance(app).isLoggedOut());
    }

    @Test
    public void eachFailureStatus() {
        // A single space counts as missing, the same as the empty entry used in ScreenSubmitTest.
        ScreenActivity form = post("HsaDistributionOptions", " ");
        // The amount field is the first child of the fields container; the error is set on it and
        // also shown in a dialog.
        EditText amount = (EditText) ((ViewGroup) form.findViewById(R.id.screen_fields)).getChildAt(0);
        assertEquals("Amount is required.", amount.getError().toString());
        assertEquals("Amount is required.", dialogMessage());

        // The first wrong answer gives the retry message; the identical post below gives the
        // locked-account message, so the server counts failed attempts within a test.
        post("RsaSecurityChallengeOptionsLogin", "green");
        assertEquals("That answer is not correct. Please try again.", dialogMessage());
        post("ExpiredSession");
        assertEquals("Your session has expired.", dialogMessage());
        post("Maintenance");
        // A Maintenance answer has no message of its own here and falls back to the app's
        // unknown-error string.
        assertEquals(app.getString(R.string.all_unknownerror), dialogMessage());

        post("RsaSecurityChallengeOptionsLogin", "green");
        assertEquals("Your account is locked. Please call us to unlock it.", dialogMessage());
        // Logout happens only after OK is clicked and the looper idles to run the click handler.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(LogoutHelper.getInstance(app).isLoggedOut());
    }
}
