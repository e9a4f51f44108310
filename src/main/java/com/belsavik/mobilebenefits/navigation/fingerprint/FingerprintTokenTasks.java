/*
 * Stores the fingerprint token on one shared background thread: a null or empty token fails,
 * otherwise StateCipher encrypts it and FingerprintManager keeps the encrypted form, which turns
 * fingerprint sign-in on. The outcome, an error or null, is posted to the callback on the
 * request's activity through runOnUiThread.
 */
package com.belsavik.mobilebenefits.navigation.fingerprint;

import android.app.Activity;

import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.util.StateCipher;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Stores the IdP fingerprint token that turns fingerprint sign-in on: encrypted under the
 * keystore key off the main thread, then reported on the request's activity.
 */
public class FingerprintTokenTasks {
    /**
     * A single thread runs tasks one at a time in submit order, so two stores never overlap and
     * the last one submitted is the token kept.
     */
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public static class FingerprintTokenRequest {
        public Activity activity;
        public String token;
    }

    public static class FingerprintTokenResult {
        private final Exception error;

        FingerprintTokenResult(Exception error) {
            this.error = error;
        }

        // Null when the token was stored.
        public Exception getError() {
            return error;
        }
    }

    public interface FingerprintTokenCallback {
        void onResult(FingerprintTokenResult result);
    }

    public static class FingerprintTokenTask {
        private final FingerprintTokenRequest request;
        private final FingerprintTokenCallback callback;

        public FingerprintTokenTask(FingerprintTokenRequest request, FingerprintTokenCallback callback) {
            this.request = request;
            this.callback = callback;
        }

        public void execute() {
            executor.execute(() -> {
                Exception error = null;
                // Checked before encrypting, so an empty token never reaches the cipher and never
                // turns sign-in on.
                if (request.token == null || request.token.isEmpty()) {
                    error = new IllegalArgumentException("No fingerprint token");
                } else {
                    StateCipher.EncryptResult encrypted = StateCipher.encrypt(request.token);
                    // On an encryption failure FingerprintManager is left untouched, so any
                    // earlier sign-in state stays as it was.
                    if (encrypted.isFailure()) {
                        error = encrypted.getError();
                    } else {
                        FingerprintManager.getInstance().saveFingerprintToken(encrypted.getValue());
                    }
                }
                FingerprintTokenResult result = new FingerprintTokenResult(error);
                // The callback runs on the main thread; the activity must be set in the request or
                // this line fails.
                request.activity.runOnUiThread(() -> callback.onResult(result));
            });
        }
    }
}
