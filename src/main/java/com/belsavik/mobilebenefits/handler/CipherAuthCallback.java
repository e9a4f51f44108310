/*
 * Opens the screen held as pending in the shared app state once the cipher prompt reports success,
 * through the navigator passed to the constructor.
 */
package com.belsavik.mobilebenefits.handler;

import android.net.Uri;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.ScreenNavigator;
import com.belsavik.mobilebenefits.dialog.CipherPrompt;
import com.belsavik.mobilebenefits.navigation.AppState;

import javax.crypto.Cipher;

/**
 * Opens the pending screen once the cipher prompt provides a cipher.
 */
public class CipherAuthCallback implements CipherPrompt.CipherPromptCallback {

    private final ScreenNavigator activity;

    public CipherAuthCallback(ScreenNavigator act) {
        activity = act;
    }

    @Override
    public void onCipherReady(Cipher cipher) {
        // The cipher is not used; the target is whatever pending URI AppState holds when the
        // prompt calls back, and it opens with an empty title.
        Uri uri = AppState.getInstance().getPendingUri();
        activity.openScreen(uri, "", ScreenType.Generic, ScreenNavigator.NavigationSource.Other);
    }
}
