/*
 * Runs three checks of Android build properties once, at construction, and keeps the results in a
 * fixed order so toBitmask can pack them into an integer. The checks look for a fingerprint
 * containing "generic", a product name in a fixed set, and hardware named "goldfish".
 */
package app.safetynet;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class EmulatorDetector {
    private static Set<String> emulatorProducts;
    private ArrayList<Boolean> checks;

    static {
        emulatorProducts = new HashSet<>();
        emulatorProducts.add("google_sdk");
        emulatorProducts.add("sdk");
        emulatorProducts.add("sdk_x86");
        emulatorProducts.add("vbox86p");
    }

    public EmulatorDetector(Context context) {
        this.checks = new ArrayList<>(3);
        this.checks.add(Boolean.valueOf(hasGenericFingerprint()));
        this.checks.add(Boolean.valueOf(isEmulatorProduct()));
        this.checks.add(Boolean.valueOf(hasGoldfishHardware()));
    }

    private boolean hasGenericFingerprint() {
        return Build.FINGERPRINT.contains("generic");
    }

    private boolean isEmulatorProduct() {
        return emulatorProducts.contains(Build.PRODUCT);
    }

    @TargetApi(8)
    private boolean hasGoldfishHardware() {
        // The HARDWARE field is read only on SDK 8 and above; older versions report false.
        return Build.VERSION.SDK_INT >= 8 ? "goldfish".equals(Build.HARDWARE) : false;
    }

    // Packs the check results into a bitmask, first check in the highest bit.
    public int toBitmask() {
        // For example, a generic fingerprint and goldfish hardware with an unlisted product give
        // binary 101, which is 5.
        int acc = 0;
        Iterator<Boolean> iterator = this.checks.iterator();
        while (iterator.hasNext()) {
            acc = (acc << 1) + (iterator.next().booleanValue() ? 1 : 0);
        }
        return acc;
    }
}
