/*
 * A screen activity whose link falls back to the disclaimer link in AppState.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;

import com.belsavik.mobilebenefits.navigation.AppState;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;

public class AcceptDocumentActivity extends ScreenActivity {

    // A disclaimer opened without a link reads the one AppState keeps for its type.
    @Override
    protected Uri getScreenUri() {
        Uri uri = super.getScreenUri();
        // A link from the intent always wins. With no type there is nothing to look up, so null is
        // returned, and types other than the three disclaimers also get null.
        if (uri != null || ScreenIntents.getType(this) == null) {
            return uri;
        }
        switch (ScreenIntents.getType(this)) {
            case HsaDistributionDisclaimer:
                return AppState.getInstance().getHsaDistributionUri();
            case HsaContributionDisclaimer:
                return AppState.getInstance().getHsaContributionUri();
            case RepaymentDisclaimer:
                return AppState.getInstance().getRepaymentUri();
            default:
                return null;
        }
    }
}
