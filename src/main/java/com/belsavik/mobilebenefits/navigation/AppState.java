package com.belsavik.mobilebenefits.navigation;

import android.net.Uri;

/**
 * Links that a screen hands to one opened later: a disclaimer screen opens with no link of its
 * own and reads its target here.
 */
public class AppState {
    private static final AppState instance = new AppState();

    private Uri hsaDistributionUri;
    private Uri hsaContributionUri;
    private Uri repaymentUri;
    private Uri elevationUri;
    private Uri pendingUri;

    public static AppState getInstance() {
        return instance;
    }

    public Uri getHsaDistributionUri() {
        return hsaDistributionUri;
    }

    public void setHsaDistributionUri(Uri uri) {
        hsaDistributionUri = uri;
    }

    public Uri getHsaContributionUri() {
        return hsaContributionUri;
    }

    public void setHsaContributionUri(Uri uri) {
        hsaContributionUri = uri;
    }

    public Uri getRepaymentUri() {
        return repaymentUri;
    }

    public void setRepaymentUri(Uri uri) {
        repaymentUri = uri;
    }

    public Uri getElevationUri() {
        return elevationUri;
    }

    public void setElevationUri(Uri uri) {
        elevationUri = uri;
    }

    public Uri getPendingUri() {
        return pendingUri;
    }

    public void setPendingUri(Uri uri) {
        pendingUri = uri;
    }
}
