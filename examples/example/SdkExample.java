package example;

import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Properties;

import app.safetynet.MobileSdk;

/**
 * The host's part of using the SDK, run under Robolectric: init, print the payload, destroy.
 * With -Dsafetynet.url=http://127.0.0.1:PORT (the stand-in server in stubs/) SafetyNet is on too.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {

    @Test
    public void run() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("Configuration-key", "2");
        properties.setProperty("Use-native-rootdetection", "true");
        properties.setProperty("Enable-payload-encryption-key", "false");
        String url = System.getProperty("safetynet.url");
        if (url != null) {
            // Robolectric's device has no ANDROID_ID, which a real device has and the server needs.
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "example-device");
            properties.setProperty("Use_safety_net", "true");
            properties.setProperty("SafetyNet-key", "example-api-key");
            properties.setProperty("safety_net_server_url", url);
            properties.setProperty("safety_net_server_access_key", System.getProperty("safetynet.accessKey", "example-access-key"));
            properties.setProperty("tenant_id", "example-tenant");
        }
        MobileSdk sdk = MobileSdk.getInstance(RuntimeEnvironment.getApplication());
        sdk.init(properties);
        if (url != null) {
            // Gives the nonce request and the attestation a moment to come back.
            Thread.sleep(2000);
        }
        System.out.println(sdk.getSdkInfo());
        sdk.destroy();
    }
}
