/*
 * Drives the SDK's public surface in Robolectric and checks its observable results. The helper
 * freshSdk builds a separate SDK for each test, bound to that test's Application, and tearDown
 * destroys it. The tests cover which properties init rejects, how the Configuration-key value
 * changes the JSON from getSdkInfo, and the RSA-wrapped AES encryption of that JSON. They also
 * cover root and emulator flags in the payload, the persisted application key, and location
 * updates stopping on timeout. Each test relies on init before getSdkInfo and on destroy before a
 * new init takes new properties.
 */
package app.safetynet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.crypto.rsa.RsaParams;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MobileSdkTest {

    /**
     * JUnit builds a new instance for each test method, so these initializers run once per test
     * and each test gets its own Application and SDK.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final MobileSdk sdk = freshSdk(context);

    // Each test has a new Application; the process-wide instance must not keep the last one.
    static MobileSdk freshSdk(Context context) {
        try {
            // The SDK holds itself in a static field named instance; setting it to null makes the
            // next getInstance create an SDK for this context instead of returning the previous
            // test's one.
            java.lang.reflect.Field instance = MobileSdk.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // Renaming or removing that field makes every test fail here with the reflection error
            // as its cause.
            throw new AssertionError(e);
        }
        return MobileSdk.getInstance(context);
    }

    @After
    public void tearDown() {
        // This also runs after tests that already called destroy, so a second destroy on the same
        // SDK must not throw.
        sdk.destroy();
    }

    /**
     * Arguments alternate key and value, so props("a", "1") sets a=1; an odd count makes pairs[i +
     * 1] throw ArrayIndexOutOfBoundsException on the last key.
     */
    static Properties props(String... pairs) {
        Properties p = new Properties();
        for (int i = 0; i < pairs.length; i += 2) {
            p.setProperty(pairs[i], pairs[i + 1]);
        }
        return p;
    }

    private JSONObject payload() {
        // getSdkInfo returns the payload as a JSON string; before init it throws
        // IllegalStateException, which several tests assert directly.
        return new JSONObject(sdk.getSdkInfo());
    }

    @Test
    public void initConfiguresAndRejectsEachBadValue() {
        // Each row on its own must make init throw IllegalArgumentException: an unparsable or
        // out-of-range mode, safety net on without its key, partial or malformed server settings
        // (scheme ftp, access key with a space), unsupported RSA size 2000, a lowercase
        // transformation, and one out-of-range location setting per row with a valid mode 2.
        String[][] bad = {
                {"Configuration-key", "3"},
                {"Configuration-key", "two"},
                {"Use_safety_net", "yes"},
                {"Use_safety_net", "true"},
                {"Use_safety_net", "true", "SafetyNet-key", "k", "safety_net_server_url", "http://127.0.0.1:1"},
                {"Use_safety_net", "true", "SafetyNet-key", "k", "safety_net_server_access_key", "a"},
                {"Use_safety_net", "true", "SafetyNet-key", "k", "safety_net_server_url", "http://127.0.0.1:1", "safety_net_server_access_key", "a"},
                {"Use_safety_net", "true", "SafetyNet-key", "k", "safety_net_server_url", "ftp://host", "safety_net_server_access_key", "a", "tenant_id", "t"},
                {"Use_safety_net", "true", "SafetyNet-key", "k", "safety_net_server_url", "http://127.0.0.1:1", "safety_net_server_access_key", "a b", "tenant_id", "t"},
                {"Use_safety_net", "true", "SafetyNet-key", "k", "tenant_id", "t"},
                {"Enable-payload-encryption-key", "true"},
                {"Enable-payload-encryption-key", "true", "Public-key", "x", "Public-key-size", "2000"},
                {"Enable-payload-encryption-key", "true", "Public-key", "x", "Public-key-size", "2048", "Public-key-transformation", "rsa/ecb/pkcs1padding"},
                {"Configuration-key", "2", "Timeout-key", "5"},
                {"Configuration-key", "2", "Silent-period-key", "0"},
                {"Configuration-key", "2", "Best-location-age-key", "1"},
                {"Configuration-key", "2", "Max-location-age-key", "4"},
                {"Configuration-key", "2", "Max-accuracy-key", "201"},
        };
        for (String[] pairs : bad) {
            // Using the joined row as the message names the failing case, for example
            // "Configuration-key,3".
            assertThrows(String.join(",", pairs), IllegalArgumentException.class, () -> sdk.init(props(pairs)));
            // A failed init leaves the SDK uninitialized.
            assertThrows(IllegalStateException.class, sdk::getSdkInfo);
        }
        // A null Properties object is rejected like bad contents rather than causing a
        // NullPointerException.
        assertThrows(IllegalArgumentException.class, () -> sdk.init(null));

        // With every server setting present, an http URL and mode 1, init succeeds, and the
        // payload then has the mode 1 ScreenSize field.
        sdk.init(props("Configuration-key", "1", "Use_safety_net", "true", "SafetyNet-key", "k",
                "safety_net_server_url", "http://127.0.0.1:1", "safety_net_server_access_key", "a", "tenant_id", "t"));
        assertTrue(payload().has("ScreenSize"));
    }

    @Test
    public void payloadDiffersByConfigurationAndNeedsInit() {
        assertThrows(IllegalStateException.class, sdk::getSdkInfo);

        // Mode 0 with Add-timestamp-key is the minimal payload: version, timestamp and the
        // persisted application key, without the device fields of modes 1 and 2.
        sdk.init(props("Configuration-key", "0", "Add-timestamp-key", "true"));
        JSONObject mode0 = payload();
        assertTrue(mode0.has("TIMESTAMP"));
        assertEquals("4.1", mode0.getString("SDK_VERSION"));
        // The payload key must equal the one AppKeyStore already persisted, so calling init does
        // not generate a second key.
        assertEquals(AppKeyStore.getOrCreateAppKey(context), mode0.getString("RSA_ApplicationKey"));
        assertFalse(mode0.has("MultitaskingSupported") || mode0.has("ScreenSize") || mode0.has("GeoLocationInfo"));
        // destroy is needed between the modes; per destroyReleasesAndNewInitTakesNewProperties, a
        // second init without it keeps the first properties.
        sdk.destroy();

        sdk.init(props("Configuration-key", "1"));
        JSONObject mode1 = payload();
        assertFalse(mode1.has("TIMESTAMP"));
        assertEquals(sdk.getScreenResolution(), mode1.getString("ScreenSize"));
        assertTrue(mode1.getBoolean("MultitaskingSupported"));
        assertFalse(mode1.has("GeoLocationInfo") || mode1.has("WiFiNetworksData"));
        sdk.destroy();

        // Mode 2 adds WiFi and location data on top of the mode 1 fields.
        sdk.init(props("Configuration-key", "2"));
        JSONObject mode2 = payload();
        assertTrue(mode2.has("ScreenSize") && mode2.has("WiFiNetworksData"));
        // No fix is known, so the location reports status 2.
        assertEquals("2", mode2.getJSONArray("GeoLocationInfo").getJSONObject(0).getString("Status"));
    }

    @Test
    public void encryptedPayloadDecryptsWithThePrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        // The SDK receives the X.509-encoded public key as single-line base64, which is what
        // getEncoded returns for an RSA public key.
        String publicKey = Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP);
        // Size 2048 matches the generated key and the OAEP transformation is accepted, so
        // getSdkInfo returns a sealed object rather than an error.
        sdk.init(props("Enable-payload-encryption-key", "true", "Public-key", publicKey, "Public-key-size", "2048",
                "Public-key-transformation", "RSA/ECB/OAEPPadding"));

        JSONObject sealed = payload();
        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.DECRYPT_MODE, keys.getPrivate());
        // The sealed payload is hybrid: "key" holds an AES key wrapped with the configured RSA
        // transformation, which only the private key unwraps.
        byte[] aesKey = rsa.doFinal(Base64.decode(sealed.getString("key"), Base64.DEFAULT));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // "iv" carries the CBC initialization vector; decrypting with the wrong one would corrupt
        // the first block and break the JSON parse.
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, "AES"), new IvParameterSpec(Base64.decode(sealed.getString("iv"), Base64.DEFAULT)));
        // The decrypted bytes are UTF-8 JSON and must be the same payload that the unencrypted
        // path produces.
        JSONObject clear = new JSONObject(new String(aes.doFinal(Base64.decode(sealed.getString("payload"), Base64.DEFAULT)), "UTF-8"));
        assertEquals("4.1", clear.getString("SDK_VERSION"));
        sdk.destroy();

        // A key of another size than the configured one gives the exception text, not a payload.
        sdk.init(props("Enable-payload-encryption-key", "true", "Public-key", publicKey, "Public-key-size", "1024",
                "Public-key-transformation", "RSA/ECB/PKCS1Padding"));
        // The returned text is also the assertion message, so a failure shows what getSdkInfo
        // produced instead.
        assertTrue(sdk.getSdkInfo(), sdk.getSdkInfo().startsWith("java.security.InvalidKeyException"));
    }

    @Test
    public void rootPackageReachesCompromised() {
        PackageInfo su = new PackageInfo();
        su.packageName = "eu.chainfire.supersu";
        // The shadow PackageManager now reports this package as installed, which the root checks
        // treat as a root indicator.
        shadowOf(context.getPackageManager()).installPackage(su);

        // Checks stop at the first positive group, so only the package flag is raised.
        Boolean[] flags = new RootDetector(context, true, null).runChecks();
        // The array has one entry per check group; only the first is true here.
        assertEquals("[true, false, false, false]", java.util.Arrays.toString(flags));
        // Not asynchronous: the callback runs before startCheck returns.
        Thread[] ranOn = new Thread[1];
        // The callback records its thread, so the equality check below proves startCheck called it
        // synchronously.
        RootDetector.RootCheckCallback callback = result -> ranOn[0] = Thread.currentThread();
        new RootDetector(context, false, callback).startCheck();
        assertEquals(Thread.currentThread(), ranOn[0]);

        // With native root detection on, the payload folds the detector's result into the
        // Compromised bitmask.
        sdk.init(props("Use-native-rootdetection", "true"));
        // Package flag (32) and compromised flag (1).
        assertEquals(33, payload().getInt("Compromised"));
    }

    @Test
    public void emulatorBuildRaisesEmulatorCount() {
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:15");
        ShadowBuild.setHardware("goldfish");
        // The build now looks like an emulator, and the mask 5 has bits 1 and 4 set.
        assertEquals(5, new EmulatorDetector(context).toBitmask());

        sdk.init(props());
        // Each getSdkInfo call here raises Emulator by one: the first payload reports 1 and the
        // second reports 2.
        assertEquals(1, payload().getInt("Emulator"));
        assertEquals(2, payload().getInt("Emulator"));
        // Bit 2 of Compromised is the emulator flag, the same bit SafetyNetCheckerTest reads.
        assertEquals(2, payload().getInt("Compromised") & 2);
    }

    @Test
    public void appKeyIsCreatedOnce() {
        String key = AppKeyStore.getOrCreateAppKey(context);
        // 32 uppercase hex digits encode 16 bytes; lowercase digits or another length fail the
        // match.
        assertTrue(key.matches("[0-9A-F]{32}"));
        assertEquals(key, AppKeyStore.getOrCreateAppKey(context));
        // A null context yields null rather than an exception.
        assertEquals(null, AppKeyStore.getOrCreateAppKey(null));
    }

    @Test
    public void destroyReleasesAndNewInitTakesNewProperties() {
        sdk.init(props("Configuration-key", "1"));
        // A second init without destroy keeps the first properties.
        sdk.init(props("Configuration-key", "0"));
        assertTrue(payload().has("ScreenSize"));
        sdk.destroy();
        assertThrows(IllegalStateException.class, sdk::getSdkInfo);
        sdk.init(props("Configuration-key", "0"));
        assertFalse(payload().has("ScreenSize"));
    }

    @Test
    public void initAgainOnAThreadWithoutLooperStillStopsLocationUpdates() throws Exception {
        // One thread without a Looper; it also destroys, so only its own Looper is quit.
        ExecutorService host = Executors.newSingleThreadExecutor();
        try {
            host.submit(() -> {
                sdk.init(props("Configuration-key", "2"));
                sdk.destroy();
                sdk.init(props("Configuration-key", "2"));
            }).get();
            ShadowLocationManager locations = shadowOf(context.getSystemService(LocationManager.class));
            // After destroy and a second init, mode 2 has registered location listeners again.
            assertFalse(locations.getLocationUpdateListeners().isEmpty());
            // The default timeout is two minutes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            // Only the main-Looper timeout can have removed the listeners, because the worker
            // thread has no Looper of its own.
            assertTrue(locations.getLocationUpdateListeners().isEmpty());
        } finally {
            // The finally block destroys on the worker thread even when an assertion failed,
            // before the executor shuts down.
            host.submit(sdk::destroy).get();
            host.shutdown();
        }
    }

    @Test
    public void rsaParameters() {
        // 3072 is an accepted size while 2000 is not, matching the init row that rejects
        // Public-key-size 2000.
        assertTrue(RsaParams.isKeySizeSupported(3072));
        assertFalse(RsaParams.isKeySizeSupported(2000));
        assertTrue(RsaParams.isPaddingSupported("RSA/NONE/OAEPPadding"));
        // The transformation check is case-sensitive, which is why the lowercase row in
        // initConfiguresAndRejectsEachBadValue is refused.
        assertFalse(RsaParams.isPaddingSupported("rsa/none/oaeppadding"));
        assertFalse(RsaParams.isPaddingSupported(null));
    }
}
