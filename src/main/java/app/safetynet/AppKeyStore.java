/*
 * Keeps two per-install identifiers, an application key and a hardware ID, in one private
 * shared-preferences file, creating each one the first time it is asked for. Each getOrCreate
 * method loads the stored value, and only if that is null or empty generates a new one and saves
 * it. Both getOrCreate methods are static synchronized, so they share the class lock and two
 * callers cannot both generate and store different values.
 */
package app.safetynet;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

public class AppKeyStore {

    /**
     * A random UUID string, used as the hardware ID.
     */
    private static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Fills 16 bytes through AppInfoUtils.fillRandomBytes and returns their
     * AppInfoUtils.encodeBytes text. On failure it returns the literal "INVALID", which
     * getOrCreateAppKey stores like a real key, so later loads return "INVALID" and no new key is
     * generated.
     */
    private static String generateAppKey(Context ctx) {
        byte[] randomBytes = new byte[16];
        if (AppInfoUtils.fillRandomBytes(randomBytes)) {
            /*
             * Creating a new application key was successful.
             */
            return AppInfoUtils.encodeBytes(randomBytes);
        } else {
            /*
             * Unexpected error.
             */
            Log.e("SdkPreferences", "unexpected error in getStoredApplicationKey, can't generate key");
            return "INVALID";
        }
    }

    private static void storeAppKey(Context ctx, String appKey) {
        SharedPreferences preferences = ctx.getSharedPreferences("rsa_application_key_prefs", Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.rsa.mobilesdk.app_key", appKey);
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background, so a load straight after this call already sees the new value.
            editor.apply();
        } else {
            /*
             * Unexpected error.
             */
            Log.e("SdkPreferences", "unexpected error in storeApplicationKey, can't get shared preferences");
            return;
        }
    }

    /**
     * Returns null for a null context. Otherwise it returns the stored key, or a new key that it
     * stores first.
     */
    public synchronized static String getOrCreateAppKey(Context ctx) {
        String appKey = null;
        if (null != ctx) {
            /*
             * First see if an application key is already stored, if so return it.
             */
            appKey = loadAppKey(ctx);
            // isEmpty treats both null and "" as missing. The non-empty "INVALID" from loadAppKey
            // is returned as is, with no new key generated.
            if (TextUtils.isEmpty(appKey)) {
                appKey = generateAppKey(ctx);
                storeAppKey(ctx, appKey);

            }
        } else {
            return null;
        }
        return appKey;
    }

    private static void storeHardwareId(Context ctx, String hardwareId) {
        SharedPreferences preferences = ctx.getSharedPreferences("rsa_application_key_prefs", Context.MODE_PRIVATE);
        if (null != preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("com.rsa.mobilesdk.hardware_id", hardwareId);
            editor.apply();
        } else {
            /*
             * Unexpected error.
             */
            Log.e("SdkPreferences", "unexpected error in storeHardwareID, can't get shared preferences");
            return;
        }
    }


    /**
     * Same load-or-generate-and-store flow as getOrCreateAppKey, using a UUID, and returns null
     * for a null context.
     */
    static synchronized String getOrCreateHardwareId(Context context) {
        String hardwareId = null;
        if (null != context) {
            hardwareId = loadHardwareId(context);
            if (TextUtils.isEmpty(hardwareId)) {
                hardwareId = generateUuid();
                storeHardwareId(context, hardwareId);
            }
        }
        return hardwareId;
    }



    private static String loadAppKey(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("rsa_application_key_prefs", Context.MODE_PRIVATE);
        if (null != preferences) {
            // A null default means an absent key makes the caller generate one.
            return preferences.getString("com.rsa.mobilesdk.app_key", null);
        } else {
            /*
             * Unexpected error.
             */
            Log.e("SdkPreferences", "unexpected error in getStoredApplicationKey, can't get shared preferences");
            return "INVALID";
        }
    }

    private static String loadHardwareId(Context ctx) {
        SharedPreferences preferences = ctx.getSharedPreferences("rsa_application_key_prefs", Context.MODE_PRIVATE);
        if (null != preferences) {
            return preferences.getString("com.rsa.mobilesdk.hardware_id", null);
        } else {
            /*
             * Unexpected error.
             */
            Log.e("SdkPreferences", "unexpected error in getStoredHardwareId, can't get shared preferences");
            return "INVALID";
        }
    }
}
