package com.belsavik.mobilebenefits.navigation;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;

/**
 * Keeps whether the user is logged out in private prefs, so that a timeout seen while the app was
 * away still sends the user back to the launch screen.
 */
public class LogoutHelper {
    private static final String PREFS_NAME = "Logout";
    private static final String KEY_LOGGED_OUT = "loggedOut";

    private final Context context;
    private final SharedPreferences prefs;

    private LogoutHelper(Context context) {
        this.context = context.getApplicationContext();
        prefs = this.context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static LogoutHelper getInstance(Context context) {
        return new LogoutHelper(context);
    }

    public void setLoggedOut(boolean loggedOut) {
        prefs.edit().putBoolean(KEY_LOGGED_OUT, loggedOut).apply();
    }

    public boolean isLoggedOut() {
        return prefs.getBoolean(KEY_LOGGED_OUT, false);
    }

    // Drops everything stored here.
    public void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * Ends the session: the auth state and the cookies go, and the user is marked logged out.
     */
    public void logOut() {
        AuthStateManager.getInstance(context).clearAuthState();
        HsaInvestmentsFragment.InvestmentLogout(context);
        HsaInvestmentsFragment.flushCookies();
        setLoggedOut(true);
    }
}
