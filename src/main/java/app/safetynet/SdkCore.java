/*
 * Gathers device values into one shared DeviceInfo and turns them into a request payload. The
 * caller fills a Config through its setters and calls build(). Construction records the fixed
 * device values and the emulator flag, then starts root detection, the SafetyNet check and, in
 * DEEBO_MOBILE_MODE, location updates, each only when asked. Each buildPayload call stamps the
 * time, refreshes location and Wi-Fi in mobile mode, and serializes DeviceInfo while holding its
 * lock, then may wrap the JSON with AES and RSA. The root callback, the location listener and
 * buildPayload all write into this shared state, and release() undoes what construction started.
 */
package app.safetynet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.json.JSONObject;

/**
 * Collects the device values into a DeviceInfo for the configuration that MobileSdk validated,
 * runs root detection and SafetyNet when asked, and builds the payload.
 */
class SdkCore implements LocationListener {

    private static final String TAG = "SdkCore";

    private final Context context;
    private final Config config;
    private final DeviceInfo deviceInfo;
    /**
     * The thread on which location callbacks and the stop timer run. It is null when the building
     * thread had no Looper.
     */
    private final Looper looper;
    private RootDetector rootDetector;
    private SafetyNetChecker safetyNetChecker;
    /**
     * Set only by requestLocationUpdates, so it stays null outside mobile mode, and the code that
     * uses it checks for that first.
     */
    private LocationManager locationManager;
    /**
     * The newest fix from the listener. This object's monitor guards it.
     */
    private Location lastFix;

    /**
     * Everything MobileSdk sets after validating its properties.
     */
    static class Config {
        /**
         * Nothing in Config checks its values. SdkCore reads these private fields directly, as
         * they are nested, so they must be valid before build().
         */
        private int configuration;
        private boolean payloadEncryption;
        private String publicKey;
        private int publicKeySize;
        private String publicKeyTransformation;
        private String cipherTransformation;
        private boolean rootDetectionLogging;
        private boolean detectRootAsync;
        private boolean useSafetyNet;
        private boolean useNativeRootDetection;
        private String safetyNetKey;
        private String serverValidationUrl;
        private String serverValidationAccessKey;
        private boolean serverFallback;
        private String tenantId;
        private int pollTimeout;
        private int pollInterval;
        private boolean hashPhoneNumber;
        private boolean verifyApps;
        private String screenResolution;
        private int timeoutMinutes;
        private int silentPeriodMinutes;
        private int bestLocationAgeMinutes;
        private int maxLocationAgeDays;
        private int maxAccuracy;

        void setConfiguration(int configuration) { this.configuration = configuration; }
        void setPayloadEncryption(boolean payloadEncryption) { this.payloadEncryption = payloadEncryption; }
        void setPublicKey(String publicKey) { this.publicKey = publicKey; }
        void setPublicKeySize(int publicKeySize) { this.publicKeySize = publicKeySize; }
        void setPublicKeyTransformation(String publicKeyTransformation) { this.publicKeyTransformation = publicKeyTransformation; }
        void setCipherTransformation(String cipherTransformation) { this.cipherTransformation = cipherTransformation; }
        void setRootDetectionLogging(boolean rootDetectionLogging) { this.rootDetectionLogging = rootDetectionLogging; }
        void setDetectRootAsync(boolean detectRootAsync) { this.detectRootAsync = detectRootAsync; }
        void setUseSafetyNet(boolean useSafetyNet) { this.useSafetyNet = useSafetyNet; }
        void setUseNativeRootDetection(boolean useNativeRootDetection) { this.useNativeRootDetection = useNativeRootDetection; }
        void setSafetyNetKey(String safetyNetKey) { this.safetyNetKey = safetyNetKey; }
        void setServerValidationUrl(String serverValidationUrl) { this.serverValidationUrl = serverValidationUrl; }
        void setServerValidationAccessKey(String serverValidationAccessKey) { this.serverValidationAccessKey = serverValidationAccessKey; }
        void setServerFallback(boolean serverFallback) { this.serverFallback = serverFallback; }
        void setTenantId(String tenantId) { this.tenantId = tenantId; }
        void setPollTimeout(int pollTimeout) { this.pollTimeout = pollTimeout; }
        void setPollInterval(int pollInterval) { this.pollInterval = pollInterval; }
        void setHashPhoneNumber(boolean hashPhoneNumber) { this.hashPhoneNumber = hashPhoneNumber; }
        void setVerifyApps(boolean verifyApps) { this.verifyApps = verifyApps; }
        void setScreenResolution(String screenResolution) { this.screenResolution = screenResolution; }
        void setTimeoutMinutes(int timeoutMinutes) { this.timeoutMinutes = timeoutMinutes; }
        void setSilentPeriodMinutes(int silentPeriodMinutes) { this.silentPeriodMinutes = silentPeriodMinutes; }
        void setBestLocationAgeMinutes(int bestLocationAgeMinutes) { this.bestLocationAgeMinutes = bestLocationAgeMinutes; }
        void setMaxLocationAgeDays(int maxLocationAgeDays) { this.maxLocationAgeDays = maxLocationAgeDays; }
        void setMaxAccuracy(int maxAccuracy) { this.maxAccuracy = maxAccuracy; }

        /**
         * looperCreated tells that MobileSdk prepared the calling thread's Looper itself; that
         * Looper never loops, so location updates go to the main Looper instead.
         */
        SdkCore build(Context context, boolean looperCreated) {
            // Looper.myLooper() is null on a thread with no Looper, and in that case
            // requestLocationUpdates returns without registering.
            return new SdkCore(context, this, looperCreated ? Looper.getMainLooper() : Looper.myLooper());
        }
    }

    private SdkCore(Context context, Config config, Looper looper) {
        this.context = context;
        this.config = config;
        this.looper = looper;
        // Created first, because collectDeviceValues and the detectors below write into it.
        this.deviceInfo = new DeviceInfo(config.configuration);
        collectDeviceValues();
        // Any set bit in the detector's bitmask marks the device as an emulator.
        deviceInfo.setEmulatorFlag(new EmulatorDetector(context).toBitmask() != 0);
        if (config.useNativeRootDetection) {
            // rootCallback is a field initializer, and those run before the constructor body, so
            // it is already set here even though it is declared below.
            rootDetector = new RootDetector(context, config.detectRootAsync, rootCallback);
            rootDetector.setDebugLogging(config.rootDetectionLogging);
            rootDetector.startCheck();
        }
        if (config.useSafetyNet) {
            // The checker gets the same DeviceInfo object that payloads are built from.
            safetyNetChecker = SafetyNetChecker.create(context, config.safetyNetKey, config.serverValidationUrl,
                    config.serverValidationAccessKey, config.serverFallback, config.tenantId, deviceInfo);
            safetyNetChecker.runCheck();
        }
        if (config.configuration == DeviceInfo.DEEBO_MOBILE_MODE) {
            requestLocationUpdates();
        }
    }

    // A field, so that the detector's weak reference keeps it as long as this core lives.
    private final RootDetector.RootCheckCallback rootCallback = new RootDetector.RootCheckCallback() {
        @Override
        public void onResult(Boolean[] result) {
            // Stores the whole result array. Then each flag goes to setCompromisedFlag, one at a
            // time, in array order.
            deviceInfo.setFlags(result);
            for (Boolean flag : result) {
                deviceInfo.setCompromisedFlag(flag);
            }
        }
    };

    Config getConfig() {
        return config;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private void collectDeviceValues() {
        deviceInfo.timeZone = TimeZone.getDefault().getID();
        deviceInfo.hardwareId = AppKeyStore.getOrCreateHardwareId(context);
        deviceInfo.rsaApplicationKey = AppKeyStore.getOrCreateAppKey(context);
        deviceInfo.deviceModel = Build.MODEL;
        deviceInfo.deviceName = Build.DEVICE;
        deviceInfo.deviceSystemName = "Android";
        deviceInfo.deviceSystemVersion = Build.VERSION.RELEASE;
        deviceInfo.languages = Locale.getDefault().toLanguageTag();
        deviceInfo.osId = AppInfoUtils.readDeviceIdentifier(context);
        deviceInfo.multitaskingSupported = true;
        // Depends on the mode constants' numeric order, so every mode numbered at or above
        // DEEBO_APP_MODE reports the screen size.
        if (config.configuration >= DeviceInfo.DEEBO_APP_MODE) {
            deviceInfo.screenSize = config.screenResolution;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            return;
        }
        // The operator string is MCC followed by MNC. For example, "310260" gives mcc "310" and
        // mnc "260". A string of three characters or fewer leaves both unset.
        String operator = telephony.getNetworkOperator();
        if (operator != null && operator.length() > 3) {
            deviceInfo.mcc = operator.substring(0, 3);
            deviceInfo.mnc = operator.substring(3);
        }
        // Each of these needs a permission the host app may not hold.
        try {
            deviceInfo.simId = telephony.getSimSerialNumber();
        } catch (SecurityException e) {
            SafetyNetLog.logDebug(TAG, "no SIM serial: " + e.getMessage());
        }
        try {
            String number = telephony.getLine1Number();
            // With hashing on, the number is sent as SHA-256 hex, and a null or empty number gives
            // null.
            deviceInfo.phoneNumber = config.hashPhoneNumber ? AppInfoUtils.hash(number) : number;
        } catch (SecurityException e) {
            SafetyNetLog.logDebug(TAG, "no phone number: " + e.getMessage());
        }
        try {
            // A non-GSM or null cell location leaves the tower and area fields unset.
            if (telephony.getCellLocation() instanceof GsmCellLocation) {
                GsmCellLocation cell = (GsmCellLocation) telephony.getCellLocation();
                deviceInfo.cellTowerId = String.valueOf(cell.getCid());
                deviceInfo.locationAreaCode = String.valueOf(cell.getLac());
            }
        } catch (SecurityException e) {
            SafetyNetLog.logDebug(TAG, "no cell location: " + e.getMessage());
        }
    }

    /**
     * Listens on every enabled provider, no more often than the silent period, until the timeout.
     */
    @SuppressLint("MissingPermission")
    private void requestLocationUpdates() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // With no location service or no Looper, nothing is registered and lastFix stays null.
        if (locationManager == null || looper == null) {
            return;
        }
        try {
            for (String provider : locationManager.getProviders(true)) {
                // The minimum time is in milliseconds, and the long multiplication avoids int
                // overflow. For example, 5 minutes gives 300000 ms. A minimum distance of 0 means
                // movement never blocks an update.
                locationManager.requestLocationUpdates(provider, config.silentPeriodMinutes * 60000L, 0, this, looper);
            }
            // Stops the updates after the timeout on the same Looper. For example, 30 minutes
            // gives 1800000 ms.
            new Handler(looper).postDelayed(this::stopLocationUpdates, config.timeoutMinutes * 60000L);
        } catch (SecurityException e) {
            SafetyNetLog.logDebug(TAG, "no location permission: " + e.getMessage());
        }
    }

    private void stopLocationUpdates() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    @Override
    public synchronized void onLocationChanged(Location location) {
        lastFix = location;
    }

    /**
     * Among the fixes no older than the maximum age and no less accurate than the maximum
     * accuracy, the most accurate one younger than the best age wins, else the newest one.
     */
    @SuppressLint("MissingPermission")
    private synchronized Location pickLocation() {
        // Candidates are lastFix followed by each enabled provider's last known fix, in that
        // order, and the winner is chosen pairwise in that order. Example: with a best age of 2
        // minutes, fixes 30 s old at 20 m and 90 s old at 8 m give the 8 m fix. If the 8 m fix
        // were 10 minutes old, the newer 20 m fix would win. On equal accuracy or equal time the
        // earlier candidate stays. A fix without accuracy passes the filter and reports 0.0 when
        // compared.
        Location best = null;
        long now = System.currentTimeMillis();
        long bestAge = config.bestLocationAgeMinutes * 60000L;
        long maxAge = config.maxLocationAgeDays * 86400000L;
        List<Location> fixes = new ArrayList<>();
        fixes.add(lastFix);
        try {
            for (String provider : locationManager.getProviders(true)) {
                fixes.add(locationManager.getLastKnownLocation(provider));
            }
        } catch (SecurityException e) {
            SafetyNetLog.logDebug(TAG, "no location permission: " + e.getMessage());
        }
        for (Location fix : fixes) {
            if (fix == null || now - fix.getTime() > maxAge || (fix.hasAccuracy() && fix.getAccuracy() > config.maxAccuracy)) {
                continue;
            }
            if (best == null) {
                best = fix;
            } else if (now - fix.getTime() <= bestAge && now - best.getTime() <= bestAge) {
                best = fix.getAccuracy() < best.getAccuracy() ? fix : best;
            } else if (fix.getTime() > best.getTime()) {
                best = fix;
            }
        }
        return best;
    }

    @SuppressLint({"HardwareIds", "MissingPermission"})
    private void collectNetworkValues() {
        // Runs only from buildPayload, inside its lock on deviceInfo.
        deviceInfo.reset();
        if (locationManager != null) {
            Location location = pickLocation();
            if (location != null) {
                deviceInfo.location.setFromLocation(location, 0);
            }
        }
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = null;
        try {
            info = wifi == null ? null : wifi.getConnectionInfo();
        } catch (SecurityException e) {
            SafetyNetLog.logDebug(TAG, "no Wi-Fi permission: " + e.getMessage());
        }
        if (info != null) {
            deviceInfo.wifiNetworks.setFromWifiInfo(info);
            deviceInfo.wifiMacAddress = info.getMacAddress();
        } else {
            // Used when the Wi-Fi service is missing, the permission is refused, or there is no
            // connection info.
            deviceInfo.wifiNetworks.markUnavailable();
        }
    }

    /**
     * The device JSON, or with payload encryption a JSON object holding the RSA-wrapped AES key
     * ("key"), the IV ("iv") and the AES-encrypted device JSON ("payload"), each in Base64.
     */
    String buildPayload(boolean addTimestamp, HashMap<String, Object> extras) throws BadPaddingException, NoSuchAlgorithmException,
            IllegalBlockSizeException, NoSuchPaddingException, InvalidKeyException {
        String json;
        // The timestamp, the refreshed network values and the JSON all come from one locked pass,
        // so other code that locks deviceInfo cannot change it partway through.
        synchronized (deviceInfo) {
            deviceInfo.timestamp = new Date();
            if (config.configuration == DeviceInfo.DEEBO_MOBILE_MODE) {
                collectNetworkValues();
            }
            json = deviceInfo.buildRequestJson(addTimestamp, extras);
        }
        if (!config.payloadEncryption) {
            return json;
        }
        // Each call makes a new 256-bit AES key. Its raw bytes are sealed with the RSA public key,
        // so the holder of the matching private key can recover it and then, with the IV, the
        // JSON.
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        keyGenerator.init(256);
        SecretKey aesKey = keyGenerator.generateKey();
        Cipher aes = Cipher.getInstance(config.cipherTransformation);
        aes.init(Cipher.ENCRYPT_MODE, aesKey);
        byte[] payload = aes.doFinal(json.getBytes(StandardCharsets.UTF_8));
        Cipher rsa = Cipher.getInstance(config.publicKeyTransformation);
        rsa.init(Cipher.ENCRYPT_MODE, readPublicKey());
        JSONObject result = new JSONObject();
        result.put("key", Base64.encodeToString(rsa.doFinal(aesKey.getEncoded()), Base64.NO_WRAP));
        result.put("iv", Base64.encodeToString(aes.getIV(), Base64.NO_WRAP));
        result.put("payload", Base64.encodeToString(payload, Base64.NO_WRAP));
        return result.toString();
    }

    // The Public-key property: a Base64 X.509 RSA public key of the configured size.
    private RSAPublicKey readPublicKey() throws NoSuchAlgorithmException, InvalidKeyException {
        try {
            // DEFAULT Base64 accepts line breaks in the key text.
            byte[] encoded = Base64.decode(config.publicKey, Base64.DEFAULT);
            RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
            // For example, a 2048-bit key with a configured size of 4096 throws "RSA key is 2048
            // bits, not 4096".
            if (key.getModulus().bitLength() != config.publicKeySize) {
                throw new InvalidKeyException("RSA key is " + key.getModulus().bitLength() + " bits, not " + config.publicKeySize);
            }
            return key;
        } catch (InvalidKeySpecException | IllegalArgumentException | ClassCastException e) {
            throw new InvalidKeyException("Invalid RSA public key", e);
        }
    }

    /**
     * Each step checks for null, so release works whether or not the detector, the checker or the
     * location updates were ever started.
     */
    void release() {
        stopLocationUpdates();
        if (safetyNetChecker != null) {
            safetyNetChecker.releaseResources();
        }
        if (rootDetector != null) {
            rootDetector.releaseResources();
        }
    }
}
