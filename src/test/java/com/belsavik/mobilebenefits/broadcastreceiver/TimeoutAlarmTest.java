/*
 * Checks the two inactivity-alarm receivers against a signed-in state built by signIn. The
 * external receiver must clear the stored media file, fingerprint state, auth state and cookies,
 * and must not open any screen. The internal receiver must show the logout message as a toast and
 * restart at LaunchActivity. Each broadcast is delivered by sending it to the app and then idling
 * the main looper, because Robolectric runs the receiver on that looper. The last test checks that
 * a visible ScreenActivity schedules the internal alarm and that pausing it leaves only the
 * external one.
 */
package com.belsavik.mobilebenefits.broadcastreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;

import com.belsavik.mobilebenefits.AppTestBase;
import com.belsavik.mobilebenefits.activity.LaunchActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.navigation.ExternalMediaManager;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class TimeoutAlarmTest extends AppTestBase {

    /**
     * Gives the auth state a real configuration with two endpoints and sets a session cookie, so
     * the tests can prove logout cleared both: the configuration reads back null and the cookie is
     * gone.
     */
    private void signIn() {
        AuthStateManager.getInstance(app).setAuthState(new AuthState(
                new AuthorizationServiceConfiguration(Uri.parse("https://idp.example/a"), Uri.parse("https://idp.example/t"))));
        CookieManager.getInstance().setCookie("https://investments.example", "session=1");
    }

    @Test
    public void externalAlarmEndsTheSessionWithoutUi() throws Exception {
        signIn();
        // A file placed in the external media directory; its disappearance shows the external
        // alarm wiped stored media.
        File receipt = new File(ExternalMediaManager.getInstance(app).getDirectory(), "receipt.jpg");
        assertTrue(receipt.createNewFile());
        // Leaves fingerprint state behind that the alarm is expected to clear, as the assertion
        // below checks.
        FingerprintManager.getInstance().saveFingerprintToken("token");

        app.sendBroadcast(new Intent(app, ExternalAlarmBroadcastReceiver.class));
        // Without idling, onReceive would not yet have run and every assertion below would see the
        // signed-in state.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertFalse(receipt.exists());
        assertFalse(FingerprintManager.getInstance().isFingerprintSignInOn());
        assertNull(AuthStateManager.getInstance(app).getAuthState().getAuthorizationServiceConfiguration());
        assertNull(CookieManager.getInstance().getCookie("https://investments.example"));
        assertTrue(LogoutHelper.getInstance(app).isLoggedOut());
        // A null here means the external alarm ended the session without starting any activity.
        assertNull(nextStarted());

        // Back in the app, the user lands on the launch screen, which starts a new session.
        Robolectric.buildActivity(ScreenActivity.class, new Intent(app, ScreenActivity.class)).setup();
        // With the session logged out, setting up a ScreenActivity must start LaunchActivity next.
        Intent launch = nextStarted();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        start(launch);
        // Starting the launch activity clears the logged-out flag, which begins the new session.
        assertFalse(LogoutHelper.getInstance(app).isLoggedOut());
    }

    @Test
    public void internalAlarmShowsTheMessageAndLogsOut() {
        signIn();
        app.sendBroadcast(new Intent(app, InternalAlarmBroadcastReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertEquals(app.getString(R.string.all_logoutmessage), ShadowToast.getTextOfLatestToast());
        Intent launch = nextStarted();
        assertEquals(LaunchActivity.class.getName(), launch.getComponent().getClassName());
        // Tested with a bitwise AND so other flags may also be set; only FLAG_ACTIVITY_CLEAR_TASK
        // is required.
        assertTrue((launch.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(LogoutHelper.getInstance(app).isLoggedOut());
        assertNull(CookieManager.getInstance().getCookie("https://investments.example"));
    }

    private String nextAlarm(AlarmManager alarms) {
        // Reads the next scheduled alarm's PendingIntent, the Intent saved inside it and that
        // intent's component class. It throws a NullPointerException when no alarm is scheduled,
        // so the tests call it only after an alarm should exist.
        return shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void alarmsFollowTheAppInAndOut() {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ActivityController<ScreenActivity> screen = Robolectric.buildActivity(ScreenActivity.class,
                ScreenIntents.createScreenIntent(app, Uri.parse(server + "/Screen/Dashboard"), null, null, null, null, false)).setup();
        assertEquals(InternalAlarmBroadcastReceiver.class.getName(), nextAlarm(alarms));
        screen.pause();
        // Exactly one alarm after pause shows the internal alarm was cancelled, not left running
        // beside the external one.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        assertEquals(ExternalAlarmBroadcastReceiver.class.getName(), nextAlarm(alarms));
    }
}
