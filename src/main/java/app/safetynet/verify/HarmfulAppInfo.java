package app.safetynet.verify;

import java.util.Arrays;

/**
 * The public fields are final, but the apkSha256 array is shared. Writes to its bytes are seen by
 * every holder.
 */
public class HarmfulAppInfo {

    /**
     * The package name of harmful APK.
     */
    public final String apkPackageName;

    /**
     * The SHA-256 value reported for the harmful APK.
     */
    public final byte[] apkSha256;

    /**
     * The category of the harmful APK.
     */
    public final int apkCategory;


    /**
     * Package-private, so only classes in this package build instances.
     */
    HarmfulAppInfo(String apkPackageName, byte[] apkSha256, int apkCategory) {
        this.apkPackageName = apkPackageName;
        this.apkSha256 = apkSha256;
        this.apkCategory = apkCategory;
    }

    @Override
    public String toString() {
        // Arrays.toString prints the hash as a decimal byte list, not as hex.
        return "HarmfulAppsData{" +
                "apkPackageName='" + apkPackageName + '\'' +
                ", apkSha256=" + Arrays.toString(apkSha256) +
                ", apkCategory=" + apkCategory +
                '}';
    }
}
