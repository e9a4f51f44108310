/*
 * Handles the external alarm by ending the session: it logs out of investments, clears external
 * media and fingerprint state, drops the stored AppAuth state, flushes cookies, marks the user as
 * logged out and clears Glide's memory cache.
 */
package com.belsavik.mobilebenefits.broadcastreceiver;

import android.content.Context;
import android.content.Intent;

import com.bumptech.glide.Glide;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.appauth.AuthStateManager;
import com.belsavik.mobilebenefits.fragment.HsaInvestmentsFragment;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.navigation.ExternalMediaManager;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;

public class ExternalAlarmBroadcastReceiver extends BaseBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("Timeout", "External ALARM!");

        HsaInvestmentsFragment.InvestmentLogout(context);

        ExternalMediaManager.getInstance(context).clear();

        FingerprintManager.getInstance().reset();

        // Clear AuthState for AppAuthForAndroid
        AuthStateManager authStateManager = AuthStateManager.getInstance(context);
        // After this, getAuthState on this manager returns a new empty AuthState instead of the
        // cleared one.
        authStateManager.clearAuthState();

        HsaInvestmentsFragment.flushCookies();

        LogoutHelper.getInstance(context).setLoggedOut(true);
        Glide.get(context).clearMemory();
    }
}
