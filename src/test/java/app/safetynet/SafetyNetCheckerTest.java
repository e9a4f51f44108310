/*
 * Exercises the SDK's SafetyNet attestation. ShadowSafetyNet hands the SDK a Mockito client whose
 * attest answers are built from claims each test chooses, and a ValidationServer created per test
 * accepts one access key. Attestation runs asynchronously after init and its outcome appears as
 * bit 2 of Compromised in the payload. The tests therefore run the main Looper, and sometimes
 * sleep, before reading it. They cover server-issued nonces, validation on the server against
 * reading the JWS locally, retry after a failed attestation, and falling back to a locally made
 * nonce.
 */
package app.safetynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import validationserver.ValidationServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSafetyNet.class)
public class SafetyNetCheckerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final MobileSdk sdk = MobileSdkTest.freshSdk(context);
    private final SafetyNetClient client = mock(SafetyNetClient.class);
    /**
     * Every nonce passed to attest is recorded here, in call order, by the answer from
     * attestAnswers.
     */
    private final List<byte[]> nonces = new ArrayList<>();
    private ValidationServer server;

    @Before
    public void setUp() throws Exception {
        // The shadow reads this static field when the SDK asks for a client, so it must be set
        // before any init.
        ShadowSafetyNet.client = client;
        // Gives the device a fixed ANDROID_ID for the attestation flow.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // 0 is passed as the port; tests get the address back from getUrl rather than assuming
        // one, and only "access-1" is a known access key.
        server = new ValidationServer(0, List.of("access-1"));
    }

    @After
    public void tearDown() {
        sdk.destroy();
        server.stop();
    }

    /**
     * Play services answers each attestation with a JWS over what the test gives, holding the
     * nonce it was asked for unless the test gives another.
     */
    private void attestAnswers(JSONObject claims) {
        // Stubs every attest call, whatever nonce and key it gets, so retries and later inits in
        // the same test are answered too.
        when(client.attest(any(byte[].class), anyString())).thenAnswer(call -> {
            byte[] nonce = call.getArgument(0);
            nonces.add(nonce);
            // Copying the claims keeps the nonce added below out of the shared object, so each
            // call reports its own nonce.
            JSONObject payload = new JSONObject(claims.toString());
            // A nonce set by the test wins, which lets a test answer with a nonce that differs
            // from the one requested.
            if (!payload.has("nonce")) {
                payload.put("nonce", Base64.encodeToString(nonce, Base64.NO_WRAP));
            }
            SafetyNetApi.AttestationResponse response = mock(SafetyNetApi.AttestationResponse.class);
            when(response.getJwsResult()).thenReturn(jws(payload));
            // The task is already complete, so the SDK's listeners run as soon as the main Looper
            // is idled.
            return Tasks.forResult(response);
        });
    }

    /**
     * Builds a three-part JWS: a fixed header, the claims as unpadded base64url, and a fixed
     * signature part.
     */
    static String jws(JSONObject payload) {
        int flags = Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING;
        return "eyJhbGciOiJSUzI1NiJ9." + Base64.encodeToString(payload.toString().getBytes(StandardCharsets.UTF_8), flags) + ".c2ln";
    }

    /**
     * Package name and signature hashes match this app, so only the two integrity booleans (and a
     * test's extra fields) vary between tests.
     */
    private JSONObject claims(boolean ctsProfileMatch, boolean basicIntegrity) {
        return new JSONObject().put("apkPackageName", context.getPackageName())
                .put("apkCertificateDigestSha256", new JSONArray(AppInfoUtils.getSignatureHashes(context)))
                .put("ctsProfileMatch", ctsProfileMatch).put("basicIntegrity", basicIntegrity);
    }

    private Properties withServer(String accessKey) {
        return MobileSdkTest.props("Use_safety_net", "true", "SafetyNet-key", "api-key", "safety_net_server_url", server.getUrl(),
                "safety_net_server_access_key", accessKey, "tenant_id", "tenant-1");
    }

    private boolean emulatorFlag() {
        // Bit 2 of Compromised is the emulator flag that a failed attestation raises.
        return (new JSONObject(sdk.getSdkInfo()).getInt("Compromised") & 2) != 0;
    }

    // Runs the main Looper until the condition holds or five seconds pass.
    private static boolean await(BooleanSupplier condition) throws InterruptedException {
        // 250 rounds of 20 ms give about five seconds; idling first runs main-Looper callbacks,
        // and the sleep lets server and worker threads make progress.
        for (int i = 0; i < 250; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void serverValidatedAttestationRaisesEmulatorFlag() throws Exception {
        attestAnswers(claims(false, false));
        sdk.init(withServer("access-1"));
        assertTrue(await(this::emulatorFlag));
        // Attested with the nonce that the server issued.
        verify(client).attest(any(byte[].class), eq("api-key"));
        // A 32-byte nonce came from the server; the local fallback nonce is longer and text-based,
        // as refusedServerFallsBackToLocalNonce shows.
        assertEquals(32, nonces.get(0).length);
    }

    @Test
    public void validationBitsDecideWhenOnlyBasicIntegrityFails() throws Exception {
        // A nonce the server never issued: bit 1 with basicIntegrity false raises the flag.
        attestAnswers(claims(true, false).put("nonce", "bm90IGlzc3VlZA=="));
        sdk.init(withServer("access-1"));
        assertTrue(await(this::emulatorFlag));
        sdk.destroy();

        // All checks pass: basicIntegrity false alone is not enough.
        attestAnswers(claims(true, false));
        sdk.init(withServer("access-1"));
        // Waiting for the second nonce shows the new attestation was made; the 500 ms sleep and
        // idle then give the server answer time to arrive, since a flag that must stay false
        // cannot be awaited.
        await(() -> nonces.size() == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, emulatorFlag());
    }

    @Test
    public void withoutServerTheJwsIsReadLocally() {
        attestAnswers(claims(true, true));
        sdk.init(MobileSdkTest.props("Use_safety_net", "true", "SafetyNet-key", "api-key"));
        // Without a server, the whole path runs from main-Looper callbacks, so one idle is enough
        // before reading the flag.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, nonces.size());
        assertEquals(false, emulatorFlag());
        sdk.destroy();

        // Its "?" makes the base64url payload hold "_".
        attestAnswers(claims(false, false).put("error", "What went wrong?"));
        sdk.init(MobileSdkTest.props("Use_safety_net", "true", "SafetyNet-key", "api-key"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(emulatorFlag());
    }

    @Test
    public void failedAttestationBacksOffAndRetries() {
        SafetyNetApi.AttestationResponse response = mock(SafetyNetApi.AttestationResponse.class);
        when(response.getJwsResult()).thenReturn(jws(claims(false, false).put("nonce", "x")));
        // Consecutive stubbing: the first attest fails and every later one returns the response
        // with nonce "x".
        when(client.attest(any(byte[].class), anyString()))
                .thenReturn(Tasks.forException(new Exception("no Play services")), Tasks.forResult(response));
        sdk.init(MobileSdkTest.props("Use_safety_net", "true", "SafetyNet-key", "api-key"));
        shadowOf(Looper.getMainLooper()).idle();
        // After the failure, no second attempt is made until time passes.
        verify(client, times(1)).attest(any(byte[].class), anyString());
        // Advancing the clock by 500 ms runs the scheduled retry, which gets the failing claims
        // and raises the flag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        verify(client, times(2)).attest(any(byte[].class), anyString());
        assertTrue(emulatorFlag());
    }

    @Test
    public void refusedServerFallsBackToLocalNonce() throws Exception {
        attestAnswers(claims(false, false));
        sdk.init(withServer("unknown-key"));
        assertTrue(await(this::emulatorFlag));
        // ISO-8859-1 maps each byte to one char, so string offsets equal byte offsets; the text
        // starts after the first 24 bytes.
        String nonce = new String(nonces.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(nonce, nonce.substring(24).startsWith("Safety Net Sample: "));
        sdk.destroy();

        Properties noFallback = withServer("unknown-key");
        noFallback.setProperty("safety_net_server_fallback", "false");
        sdk.init(noFallback);
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        // The count still includes the first init's call, so exactly one means the second init,
        // refused with fallback off, never attested.
        verify(client, times(1)).attest(any(byte[].class), anyString());
    }
}
