/*
 * Tests that AuthStateManager persists AppAuth state encrypted in shared preferences under the key
 * "state", and reads it back in a new manager. newManager clears the manager's weakly held cached
 * instance, so getInstance must rebuild it from the preferences as a new process would. The tests
 * cover each update path, errors leaving the state unchanged, clearing, and values that cannot be
 * decrypted or parsed. StateCipher's own failures are tested directly, including with the
 * AndroidKeyStore provider removed.
 */
package com.belsavik.mobilebenefits.appauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.belsavik.mobilebenefits.util.StateCipher;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.RegistrationRequest;
import net.openid.appauth.RegistrationResponse;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.security.Security;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import androidkeystore.AndroidKeyStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class AuthStateManagerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The manager's preferences file; tests read and write "state" here to check what was stored.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("AppAuthAuthState", Context.MODE_PRIVATE);
    private final AuthorizationServiceConfiguration config =
            new AuthorizationServiceConfiguration(Uri.parse("https://idp.example/auth"), Uri.parse("https://idp.example/token"));

    @Before
    public void setUp() {
        // StateCipher needs the keystore, so it is installed before each test.
        AndroidKeyStoreStandIn.install();
    }

    // A manager as a new process makes it: nothing cached, state read from prefs.
    @SuppressWarnings("unchecked")
    private AuthStateManager newManager() throws Exception {
        Field instance = AuthStateManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((AtomicReference<WeakReference<AuthStateManager>>) instance.get(null)).set(new WeakReference<>(null));
        return AuthStateManager.getInstance(context);
    }

    private TokenResponse tokenResponse(String accessToken) {
        // A refresh-token grant is the simplest complete TokenRequest the TokenResponse builder
        // accepts.
        TokenRequest request = new TokenRequest.Builder(config, "client").setGrantType("refresh_token").setRefreshToken("refresh").build();
        return new TokenResponse.Builder(request).setAccessToken(accessToken).setTokenType("Bearer").build();
    }

    @Test
    public void stateIsKeptEncryptedAndReadBack() throws Exception {
        AuthStateManager manager = newManager();
        manager.setAuthState(new AuthState(config));
        manager.updateAfterTokenResponse(tokenResponse("access-1"), null);
        // The stored text must not hold the token in clear, so it went through StateCipher.
        assertFalse(prefs.getString("state", "").contains("access-1"));
        assertEquals("access-1", newManager().getAuthState().getAccessToken());

        // An error leaves the state as it was.
        manager = newManager();
        // With an exception passed, the new token is not persisted, so a fresh manager still reads
        // access-1.
        manager.updateAfterTokenResponse(tokenResponse("access-2"), AuthorizationException.GeneralErrors.NETWORK_ERROR);
        assertEquals("access-1", newManager().getAuthState().getAccessToken());

        AuthorizationRequest authRequest = new AuthorizationRequest.Builder(config, "client", ResponseTypeValues.CODE, Uri.parse("app://done")).build();
        manager.updateAfterAuthorization(new AuthorizationResponse.Builder(authRequest).setAuthorizationCode("code-1").build(), null);
        assertEquals("code-1", newManager().getAuthState().getLastAuthorizationResponse().authorizationCode);
        RegistrationRequest registration = new RegistrationRequest.Builder(config, Collections.singletonList(Uri.parse("app://done"))).build();
        // Each update goes through a different fresh manager, so every step is checked against
        // what the preferences hold.
        newManager().updateAfterRegistration(new RegistrationResponse.Builder(registration).setClientId("client-1").build(), null);
        assertEquals("client-1", newManager().getAuthState().getLastRegistrationResponse().clientId);

        newManager().clearAuthState();
        // Clearing removes the key rather than writing an empty state.
        assertFalse(prefs.contains("state"));
        assertNull(newManager().getAuthState().getAccessToken());
    }

    @Test
    public void unreadableStateIsDiscarded() throws Exception {
        prefs.edit().putString("state", "not encrypted").commit();
        // Text that StateCipher cannot decrypt yields an empty AuthState instead of an exception.
        assertNull(newManager().getAuthState().getAccessToken());
        // Properly encrypted text that is not valid state JSON is discarded the same way.
        prefs.edit().putString("state", StateCipher.encrypt("not json").getValue()).commit();
        assertNull(newManager().getAuthState().getLastAuthorizationResponse());
    }

    @Test
    public void cipherFailures() {
        String sealed = StateCipher.encrypt("secret").getValue();
        assertEquals("secret", StateCipher.decrypt(sealed).getValue());
        char[] tampered = sealed.toCharArray();
        // Swapping between 'A' and 'B' always changes the character at index 20, so decrypt sees
        // altered ciphertext and must fail.
        tampered[20] = tampered[20] == 'A' ? 'B' : 'A';
        assertTrue(StateCipher.decrypt(new String(tampered)).isFailure());
        // A value that is not a sealed string fails as well rather than throwing.
        assertTrue(StateCipher.decrypt("@@").isFailure());

        // With the provider gone, encrypt cannot reach its key and reports failure with a null
        // value.
        Security.removeProvider("AndroidKeyStore");
        StateCipher.EncryptResult noKeystore = StateCipher.encrypt("secret");
        assertTrue(noKeystore.isFailure());
        assertNull(noKeystore.getValue());
    }
}
