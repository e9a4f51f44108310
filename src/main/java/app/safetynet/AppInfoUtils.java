package app.safetynet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.provider.Settings;
import android.util.Base64;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Property readers, checks and device values used by MobileSdk, AppKeyStore and SafetyNetChecker.
 */
class AppInfoUtils {

    /**
     * A property may be held as a Boolean or as the text "true" or "false" in any letter case.
     * Anything else throws IllegalArgumentException.
     */
    static boolean getBoolean(Properties props, String key, boolean defaultValue) {
        Object value = props.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        String text = value.toString().trim();
        if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
            return Boolean.parseBoolean(text);
        }
        throw new IllegalArgumentException("invalid boolean for " + key + ": " + value);
    }

    /**
     * A property may be held as a Number or as decimal text. Anything else throws
     * IllegalArgumentException.
     */
    static int getInt(Properties props, String key, int defaultValue) {
        Object value = props.get(key);
        if (value == null) {
            return defaultValue;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("invalid number for " + key + ": " + value);
        }
    }

    static String getString(Properties props, String key, String defaultValue) {
        Object value = props.get(key);
        return value == null ? defaultValue : value.toString();
    }

    // An http or https URL with a host.
    static boolean isValidUrl(String url) {
        try {
            URL parsed = new URL(url);
            return (parsed.getProtocol().equals("http") || parsed.getProtocol().equals("https")) && !parsed.getHost().isEmpty();
        } catch (MalformedURLException e) {
            return false;
        }
    }

    // Letters, digits, '-', '_' and '.', as access keys and tenant ids are written.
    static boolean isValidIdentifier(String identifier) {
        return identifier != null && identifier.matches("[A-Za-z0-9._-]+");
    }

    static boolean fillRandomBytes(byte[] bytes) {
        try {
            new SecureRandom().nextBytes(bytes);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    // Upper-case hex, two characters a byte.
    static String encodeBytes(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02X", b & 0xff));
        }
        return sb.toString();
    }

    /**
     * Drops whitespace, control and non-ASCII characters, which cannot travel in a request header.
     */
    static String sanitize(String value) {
        return value == null ? null : value.replaceAll("[^\\x21-\\x7E]", "");
    }

    @SuppressLint("HardwareIds")
    static String readDeviceIdentifier(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // The identifier as the validation server knows the device: its SHA-256 in hex.
    static String toDeviceId(String identifier) {
        return hash(identifier);
    }

    static String hash(String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        return encodeBytes(sha256(value.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Base64 SHA-256 of each signing certificate, as SafetyNet reports apkCertificateDigestSha256.
     */
    @SuppressWarnings("deprecation")
    static List<String> getSignatureHashes(Context context) {
        List<String> hashes = new ArrayList<>();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    hashes.add(Base64.encodeToString(sha256(signature.toByteArray()), Base64.NO_WRAP));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            SafetyNetLog.logError("AppInfoUtils", e);
        }
        return hashes;
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
