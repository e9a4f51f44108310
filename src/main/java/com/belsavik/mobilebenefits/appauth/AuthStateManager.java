/*
 * Keeps one process-wide AppAuth AuthState, cached in memory and stored encrypted in private
 * shared preferences. getAuthState loads it from preferences on first use. readState falls back to
 * a new empty AuthState when nothing is stored, decryption fails or the JSON cannot be parsed.
 * Each update method reads the current state, applies the response and saves it through
 * setAuthState, which writes to preferences before replacing the cache. A ReentrantLock serializes
 * preference reads and writes.
 */
package com.belsavik.mobilebenefits.appauth;

import android.content.Context;
import android.content.SharedPreferences;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.util.StateCipher;

import org.json.JSONException;

import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.TokenResponse;

public class AuthStateManager {
    private static final String TAG = "AppAuthAuthStateManager";
    private static final String PREFS_NAME = "AppAuthAuthState";
    private static final String KEY_STATE = "state";

    /**
     * Holds the shared instance weakly, so once no caller keeps a strong reference it can be
     * collected; getInstance then builds a new one whose cache is empty and reloads from
     * preferences.
     */
    private static final AtomicReference<WeakReference<AuthStateManager>> instance =
            new AtomicReference<>(new WeakReference<AuthStateManager>(null));

    private final SharedPreferences prefs;
    private final ReentrantLock lock;
    private final AtomicReference<AuthState> authState;

    private AuthStateManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        lock = new ReentrantLock();
        authState = new AtomicReference<>();
    }

    public static AuthStateManager getInstance(Context context) {
        AuthStateManager manager = instance.get().get();
        if (manager == null) {
            // Uses the application context so the long-lived instance does not keep an activity or
            // receiver context alive.
            manager = new AuthStateManager(context.getApplicationContext());
            instance.set(new WeakReference<>(manager));
        }
        return manager;
    }


    private void writeState(AuthState state) {
        lock.lock();
        try {
            SharedPreferences.Editor editor = prefs.edit();
            if (state == null) {
                editor.remove(KEY_STATE);
            } else {
                StateCipher.EncryptResult result = StateCipher.encrypt(state.jsonSerializeString());
                // When encryption fails nothing is put, so the commit below leaves any previously
                // stored value as it was.
                if (result.isFailure()) {
                    AppLog.error(TAG, "Failed to encrypt auth state", result.getError());
                } else {
                    editor.putString(KEY_STATE, result.getValue());
                }
            }

            // commit is synchronous and returns false on failure; throwing here means setAuthState
            // never puts an unsaved state into the cache.
            if (!editor.commit()) {
                throw new IllegalStateException("Failed to write state to shared prefs");
            }
        } finally {
            lock.unlock();
        }
    }

    private AuthState readState() {
        lock.lock();
        try {
            String currentState = prefs.getString(KEY_STATE, null);
            if (currentState == null) {
                return new AuthState();
            }

            StateCipher.DecryptResult result = StateCipher.decrypt(currentState);
            if (result.isFailure()) {
                AppLog.error(TAG, "Failed to decrypt stored auth state - discarding",
                        result.getError());
                return new AuthState();
            }

            try {
                return AuthState.jsonDeserialize(result.getValue());
            } catch (JSONException ex) {
                AppLog.warn(TAG, "Failed to deserialize stored auth state - discarding");
                return new AuthState();
            }
        } finally {
            lock.unlock();
        }
    }

    public AuthState getAuthState() {
        // Two threads may both load here; compareAndSet keeps only the first result, and the other
        // thread returns that stored winner through the final get.
        if (authState.get() == null) {
            AuthState newState = readState();
            if (authState.compareAndSet(null, newState)) {
                return newState;
            }
        }
        return authState.get();
    }

    public void setAuthState(AuthState state) {
        // Persisting first means a failed write throws before the cache changes, so memory and
        // storage stay in step.
        writeState(state);
        authState.set(state);
    }

    public void updateAfterAuthorization(
            AuthorizationResponse response,
            AuthorizationException ex) {
        AuthState current = getAuthState();
        current.update(response, ex);
        setAuthState(current);
    }

    public void updateAfterTokenResponse(
            TokenResponse response,
            AuthorizationException ex) {
        AuthState current = getAuthState();
        // A failed token request leaves both the cached and the stored state untouched, and the
        // exception is not recorded in the AuthState.
        if (ex != null) {
            return;
        }

        current.update(response, ex);
        setAuthState(current);
    }

    public void updateAfterRegistration(
            RegistrationResponse response,
            AuthorizationException ex) {
        AuthState current = getAuthState();
        current.update(response);
        setAuthState(current);
    }

    public void clearAuthState() {
        // Null removes the stored key and empties the cache, so the next getAuthState reads
        // nothing and returns a new empty AuthState.
        setAuthState(null);
    }
}
