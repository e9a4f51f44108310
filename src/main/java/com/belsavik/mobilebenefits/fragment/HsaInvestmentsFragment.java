package com.belsavik.mobilebenefits.fragment;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

/**
 * The HSA investments screen, whose investment provider's web session lives in the platform's
 * WebView cookies and storage.
 */
public class HsaInvestmentsFragment extends ScreenFragment {

    // Ends the investments web session.
    public static void InvestmentLogout(Context context) {
        CookieManager.getInstance().removeAllCookies(null);
        WebStorage.getInstance().deleteAllData();
    }

    // Writes the cookie changes to disk now.
    public static void flushCookies() {
        CookieManager.getInstance().flush();
    }
}
