package app.safetynet;

import android.content.Context;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Play services is the device's host and absent here: SafetyNet.getClient hands out the test's
 * Mockito SafetyNetClient, on whatever thread asks.
 */
@Implements(value = SafetyNet.class, isInAndroidSdk = false)
public class ShadowSafetyNet {

    public static SafetyNetClient client;

    @Implementation
    protected static SafetyNetClient getClient(Context context) {
        return client;
    }
}
