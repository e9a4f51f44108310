package com.belsavik.mobilebenefits.navigation;

import android.app.Activity;
import android.net.Uri;

import com.belsavik.mobilebenefits.dialog.CipherPrompt;

import java.util.Collections;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * The fingerprint sign-in tokens of this session, and the user's confirmation before a request
 * is made with raised permissions.
 */
public class FingerprintManager {
    private static final FingerprintManager instance = new FingerprintManager();

    private String idpToken;
    private String loginToken;
    private String fingerprintToken;

    /**
     * headers: what the request needs, null when the user cancelled.
     */
    public interface ElevationCallback {
        void onResult(Map<String, String> headers, boolean cancelled);
    }

    public static FingerprintManager getInstance() {
        return instance;
    }

    // Drops the stored tokens.
    public synchronized void reset() {
        idpToken = null;
        loginToken = null;
        fingerprintToken = null;
    }

    public synchronized void setIdpToken(String idpToken) {
        this.idpToken = idpToken;
    }

    public synchronized void saveLoginToken(String loginToken) {
        this.loginToken = loginToken;
    }

    public synchronized String getLoginToken() {
        return loginToken;
    }

    // The IdP fingerprint token, kept encrypted.
    public synchronized void saveFingerprintToken(String encryptedToken) {
        fingerprintToken = encryptedToken;
    }

    public synchronized boolean isFingerprintSignInOn() {
        return fingerprintToken != null;
    }

    /**
     * Asks the user to confirm, then calls back with the IdP token header for the request to uri.
     */
    public void elevatePermissions(Activity activity, String uri, ElevationCallback callback) {
        new CipherPrompt(activity).show(Uri.parse(uri).getHost(), new CipherPrompt.CipherPromptCallback() {
            @Override
            public void onCipherReady(Cipher cipher) {
                String token;
                synchronized (FingerprintManager.this) {
                    token = idpToken;
                }
                callback.onResult(Collections.singletonMap("IdpToken", String.valueOf(token)), false);
            }

            @Override
            public void onCancelled() {
                callback.onResult(null, true);
            }
        });
    }
}
