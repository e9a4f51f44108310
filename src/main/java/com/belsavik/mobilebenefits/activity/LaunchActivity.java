package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.dialog.CipherPrompt;
import com.belsavik.mobilebenefits.handler.CipherAuthCallback;
import com.belsavik.mobilebenefits.navigation.AppState;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;

/**
 * The launcher: starts a new session on the benefits server's launch screen, showing the message
 * it was opened with, if any.
 */
public class LaunchActivity extends ScreenNavigator {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogoutHelper.getInstance(this).setLoggedOut(false);
        String message = ScreenIntents.getMessage(this);
        if (message != null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
        Uri launchUri = Uri.parse(getString(R.string.benefits_server_url) + "/Screen/Launch");
        // With fingerprint sign-in on, the launch screen opens once the user confirms.
        if (FingerprintManager.getInstance().isFingerprintSignInOn()) {
            AppState.getInstance().setPendingUri(launchUri);
            new CipherPrompt(this).show(getString(R.string.app_name), new CipherAuthCallback(this));
        } else {
            openScreen(launchUri, getString(R.string.app_name), ScreenType.Generic, NavigationSource.Other);
        }
    }
}
