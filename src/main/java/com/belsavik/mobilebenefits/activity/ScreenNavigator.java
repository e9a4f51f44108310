/*
 * Gives the activities built on it one path for opening screens, showing dialogs and logging out,
 * plus the session timeout alarms. On create it stores the login configuration link in AppState
 * only if none is set yet. On resume and pause it swaps which alarm is armed, cancelling the
 * other, so each switch restarts the full timeout from that moment. Every openScreen and
 * navigateTo call ends in the seven-argument navigateTo, which builds the intent through
 * ScreenIntents. The static logout methods end the session through LogoutHelper and then start the
 * launch intent.
 */
package com.belsavik.mobilebenefits.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.broadcastreceiver.ExternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.broadcastreceiver.InternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.navigation.AppState;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;

/**
 * Base of every activity: opens screens, shows dialogs, logs out, and keeps the session timeout
 * alarms: the internal one while the app is in front, the external one while it is away.
 */
public class ScreenNavigator extends FragmentActivity {

    public enum NavigationSource {
        Other
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set once per process: later activities keep whatever link is already stored.
        if (AppState.getInstance().getElevationUri() == null) {
            AppState.getInstance().setElevationUri(Uri.parse(getString(R.string.benefits_server_url) + "/LoginConfig"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A timeout while the app was away ended the session.
        if (LogoutHelper.getInstance(this).isLoggedOut()) {
            // Returns before any alarm is changed, so a logged-out session arms no new timeout.
            restartAfterLogout(this, null);
            return;
        }
        AlarmManager alarms = getSystemService(AlarmManager.class);
        // Coming to the front drops the away alarm and restarts the in-app one, so every resume
        // pushes the deadline out again.
        alarms.cancel(alarm(ExternalAlarmBroadcastReceiver.class));
        alarms.set(AlarmManager.RTC, timeout(), alarm(InternalAlarmBroadcastReceiver.class));
    }

    @Override
    protected void onPause() {
        super.onPause();
        AlarmManager alarms = getSystemService(AlarmManager.class);
        alarms.cancel(alarm(InternalAlarmBroadcastReceiver.class));
        // Leaving does the reverse: the away alarm now runs the full timeout from this moment.
        alarms.set(AlarmManager.RTC, timeout(), alarm(ExternalAlarmBroadcastReceiver.class));
    }

    private PendingIntent alarm(Class<?> receiver) {
        // Request code 0 and an intent naming only the receiver class make each call match the
        // same PendingIntent, which lets cancel find the alarm set earlier.
        return PendingIntent.getBroadcast(this, 0, new Intent(this, receiver), PendingIntent.FLAG_IMMUTABLE);
    }

    private long timeout() {
        // Wall-clock deadline in milliseconds: a resource of 15 gives now plus 15 times 60000,
        // that is 900000 ms; the long literal keeps the product in long arithmetic.
        return System.currentTimeMillis() + getResources().getInteger(R.integer.session_timeout_minutes) * 60000L;
    }

    public void openScreen(Uri uri, String title, ScreenType type, NavigationSource source) {
        navigateTo(uri, title, type, null, source);
    }

    public void navigateTo(Uri uri, String title, ScreenType type, String form, NavigationSource source) {
        navigateTo(uri, title, type, form, null, false, source);
    }

    public void navigateTo(Uri uri, String title, ScreenType type, String form, String submitUri,
                           boolean loginInformationFlow, NavigationSource source) {
        // Title, type, form, submit link and the login-flow flag all travel in the intent
        // ScreenIntents builds.
        startActivity(ScreenIntents.createScreenIntent(this, uri, title, type, form, submitUri, loginInformationFlow));
    }

    public void showDialogFragment(ErrorDialogFragment fragment) {
        fragment.show(getSupportFragmentManager(), "dialog");
    }

    public static void performLogout(Context context) {
        // Same as logOut with no message.
        logOut(context, null);
    }

    public static void logOut(Context context) {
        logOut(context, null);
    }

    public static void logOut(Context context, String message) {
        // The session is ended through LogoutHelper before the launch screen is started.
        LogoutHelper.getInstance(context).logOut();
        restartAfterLogout(context, message);
    }

    // Back to the launch screen, which shows the message when there is one.
    public static void restartAfterLogout(Context context, String message) {
        context.startActivity(ScreenIntents.createLaunchIntent(context, message));
    }
}
