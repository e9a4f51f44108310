/*
 * Makes a fresh cipher from StateCipher on each show and hands it to the platform prompt inside a
 * CryptoObject, so the caller receives it only after a successful authentication. Outcomes reach
 * the one callback: onCipherReady on success; onCancelled when no cipher can be made, the cancel
 * button is pressed, or the prompt reports an error. The button and authentication callbacks run
 * on the activity's main executor.
 */
package com.belsavik.mobilebenefits.dialog;

import android.app.Activity;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.util.StateCipher;

import java.io.IOException;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Asks the user to confirm on the device's biometric sensor, through the platform's
 * BiometricPrompt, which unlocks a cipher under the app's keystore key.
 */
public class CipherPrompt {

    /**
     * Implemented by callers such as FingerprintManager, which turns onCipherReady into request
     * headers.
     */
    public interface CipherPromptCallback {
        void onCipherReady(Cipher cipher);

        // The user cancelled, or the sensor gave up.
        default void onCancelled() {
        }
    }

    private final Activity activity;

    public CipherPrompt(Activity activity) {
        this.activity = activity;
    }

    public void show(String description, CipherPromptCallback callback) {
        final Cipher cipher;
        try {
            // When the keystore can't supply a cipher, the prompt never shows and the caller hears
            // onCancelled at once.
            cipher = StateCipher.createCipher();
        } catch (GeneralSecurityException | IOException e) {
            AppLog.error("CipherPrompt", "No cipher for the prompt", e);
            callback.onCancelled();
            return;
        }
        // The description is the caller's text, such as the app name at launch or the request host
        // during elevation.
        BiometricPrompt prompt = new BiometricPrompt.Builder(activity)
                .setTitle(activity.getString(R.string.all_cipherprompttitle))
                .setDescription(description)
                .setNegativeButton(activity.getString(android.R.string.cancel), activity.getMainExecutor(), (dialog, which) -> callback.onCancelled())
                .build();
        prompt.authenticate(new BiometricPrompt.CryptoObject(cipher), new CancellationSignal(), activity.getMainExecutor(),
                new BiometricPrompt.AuthenticationCallback() {
                    @Override
                    public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                        // The same cipher the CryptoObject carried, now usable after
                        // authentication.
                        callback.onCipherReady(cipher);
                    }

                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        // Any error the prompt reports, including the user dismissing it, maps to
                        // onCancelled; a single unrecognized attempt goes to the default
                        // onAuthenticationFailed, which is not overridden.
                        callback.onCancelled();
                    }
                });
    }
}
