/*
 * Tests how ScreenRouter maps screen names to ScreenType values and types to activity classes and
 * fragments. It also tests that navigating through ScreenNavigator opens the routed activity with
 * its type, title and return form in the intent. The launch test checks that LaunchActivity toasts
 * the message from createLaunchIntent and then opens the launch screen.
 */
package com.belsavik.mobilebenefits.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.AcceptDocumentActivity;
import com.belsavik.mobilebenefits.activity.ChartActivity;
import com.belsavik.mobilebenefits.activity.LaunchActivity;
import com.belsavik.mobilebenefits.activity.NextReimbursementActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.activity.ScreenNavigator;
import com.belsavik.mobilebenefits.activity.WebViewActivity;
import com.belsavik.mobilebenefits.fragment.AcceptDocumentFragment;
import com.belsavik.mobilebenefits.fragment.ChartFragment;
import com.belsavik.mobilebenefits.fragment.ScreenFragment;
import com.belsavik.mobilebenefits.fragment.WebViewFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ScreenRouterTest extends AppTestBase {

    @Test
    public void navigateToOpensTheRoutedActivityShowingItsFragment() {
        ScreenActivity dashboard = open("Dashboard", ScreenType.Generic);
        ScreenType type = ScreenRouter.parseScreen("Chart");
        // The URI points at Dashboard while the name and type say Chart. The assertions show the
        // name becomes the title, the type picks the activity and fragment, and the URI decides
        // what content loads.
        dashboard.navigateTo(Uri.parse(server + "/Screen/Dashboard"), "Chart", type, "{\"a\":\"1\"}", ScreenNavigator.NavigationSource.Other);

        Intent intent = nextStarted();
        assertEquals(ChartActivity.class.getName(), intent.getComponent().getClassName());
        ChartActivity chart = start(intent);
        assertTrue(chart.getScreenFragment() instanceof ChartFragment);
        assertEquals("Chart", chart.getTitle());
        assertEquals(ScreenType.Chart, ScreenIntents.getType(chart));
        assertEquals("{\"a\":\"1\"}", ScreenIntents.getReturnForm(chart));
        await(() -> chart.getCurrentScreen() != null);
        // The content is Dashboard because it comes from the URI, not from the "Chart" name.
        assertEquals("Dashboard", chart.getCurrentScreen().content);

        // openScreen with a null URI, an empty name and the Html type must still route to
        // WebViewActivity, and it passes no return form.
        chart.openScreen(null, "", ScreenType.Html, ScreenNavigator.NavigationSource.Other);
        WebViewActivity html = start(nextStarted());
        assertTrue(html.getScreenFragment() instanceof WebViewFragment);
        assertNull(ScreenIntents.getReturnForm(html));
    }

    @Test
    public void lookups() {
        // The longer names map to specific types, while lowercase "dashboard" and null both fall
        // back to Generic.
        assertEquals(ScreenType.Payees, ScreenRouter.parseScreen("FileClaimRequestPaymentWithPayee"));
        assertEquals(ScreenType.Account, ScreenRouter.parseScreen("MessageCenterMiddleScreenNextReimbursement"));
        assertEquals(ScreenType.Generic, ScreenRouter.parseScreen("dashboard"));
        assertEquals(ScreenType.Generic, ScreenRouter.parseScreen(null));
        // parseAccountScreen maps AccountDetails to Account but leaves bare "Account" as Generic.
        assertEquals(ScreenType.Account, ScreenRouter.parseAccountScreen("AccountDetails"));
        assertEquals(ScreenType.Generic, ScreenRouter.parseAccountScreen("Account"));
        // Types without a special activity, and null, get ScreenActivity.
        assertEquals(NextReimbursementActivity.class, ScreenRouter.getActivityClass(ScreenType.NextReimbursementVeba));
        assertEquals(AcceptDocumentActivity.class, ScreenRouter.getActivityClass(ScreenType.RepaymentDisclaimer));
        assertEquals(ScreenActivity.class, ScreenRouter.getActivityClass(ScreenType.Account));
        assertEquals(ScreenActivity.class, ScreenRouter.getActivityClass(null));
        // Agreement gets an AcceptDocumentFragment or a subclass of it. RepaymentDisclaimer gets
        // exactly ScreenFragment even though its activity is AcceptDocumentActivity, and null also
        // gets exactly ScreenFragment.
        assertTrue(ScreenRouter.createFragment(ScreenType.Agreement) instanceof AcceptDocumentFragment);
        assertEquals(ScreenFragment.class, ScreenRouter.createFragment(ScreenType.RepaymentDisclaimer).getClass());
        assertEquals(ScreenFragment.class, ScreenRouter.createFragment(null).getClass());
    }

    @Test
    public void launcherOpensTheLaunchScreenWithItsMessage() {
        // The message given to createLaunchIntent is shown as a toast before the launch screen
        // starts.
        Robolectric.buildActivity(LaunchActivity.class, ScreenIntents.createLaunchIntent(app, "Signed out")).setup();
        assertEquals("Signed out", ShadowToast.getTextOfLatestToast());
        ScreenActivity launch = start(nextStarted());
        await(() -> launch.getCurrentScreen() != null);
        assertEquals("MobileAgreementOptions", launch.getCurrentScreen().content);
    }
}
