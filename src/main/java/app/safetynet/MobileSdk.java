/*
 * Turns a Properties set into a validated SdkCore configuration and returns the payload that
 * SdkCore builds from it, through one shared instance. init first prepares a Looper on the calling
 * thread if the thread has none. loadProperties then reads and range-checks each key, fills an
 * SdkCore.Config through applyOptions and applyTimeouts according to the configuration level, and
 * builds sdkCore. getSdkInfo works only after a successful init, and destroy releases sdkCore,
 * drops the config and extras, and quits the Looper only if init prepared it. The public instance
 * methods are synchronized, so init, getSdkInfo and destroy never overlap on the instance.
 */
package app.safetynet;

import android.content.Context;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import app.crypto.rsa.RsaParams;

public class MobileSdk {

    /**
     * Created lazily by getInstance and then returned to every caller for the life of the process.
     */
    private static MobileSdk instance;
    public static boolean debugEnabled = false;

    /**
     * Holds the application context rather than the one passed in, so the long-lived instance does
     * not keep a shorter-lived context such as an Activity reachable.
     */
    private final Context context;
    /**
     * loadProperties overwrites this, and a missing Add-timestamp-key yields false there, so the
     * initial true does not survive a successful init. The value is passed to buildPayload.
     */
    private boolean addTimestamp = true;
    /**
     * Validated to 0..2 in loadProperties; it decides which groups of settings reach sdkConfig.
     */
    private int configuration = 0;

    protected static final String unusedKey = null;
    /**
     * Assigned only at the end of loadProperties and set to null by releaseSdk; getSdkInfo and
     * init both test it to tell whether the SDK is live.
     */
    private SdkCore sdkCore;
    /**
     * Starts as LooperMissing, so quitLooper does nothing if destroy runs before any init.
     */
    private LooperState looperState = LooperState.LooperMissing;
    // Stays the thread's Looper after destroy quits it, so a later init must not take it as foreign.
    private Looper preparedLooper;
    /**
     * A new Config is made on each loadProperties, filled, and then handed to build; releaseSdk
     * drops it.
     */
    private SdkCore.Config sdkConfig;
    /**
     * Captured once in the constructor and never refreshed; both stay 0 if the display lookup
     * fails.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Sent with every payload build and emptied by releaseSdk on destroy.
     */
    private HashMap<String, Object> extras = new HashMap<String, Object>();

    /**
     * LooperExist means the thread already had a Looper that init did not prepare, LooperCreated
     * means init prepared it now or on an earlier call, and LooperMissing means none is tracked.
     */
    private enum LooperState {
        LooperExist, LooperCreated, LooperMissing
    }

    /**
     * The context only matters on the first successful call. Example: getInstance(null) before any
     * instance exists returns null, getInstance(ctx) then creates the instance, and a later
     * getInstance(null) returns that same instance.
     */
    public static synchronized MobileSdk getInstance(Context context) {

        if (null != context && null == instance) {
            instance = new MobileSdk(context);
        }

        return instance;
    }

    private MobileSdk(Context context) {

        // Never null here, because getInstance constructs only when its context is non-null.
        this.context = context.getApplicationContext();

        // preload device info
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getMetrics(metrics);

            this.screenWidth = metrics.widthPixels;
            this.screenHeight = metrics.heightPixels;
        } catch (NullPointerException e) {
            e.printStackTrace();
            // A missing window service or display throws NullPointerException, which leaves a
            // resolution of 0x0 for getScreenResolution.
            this.screenWidth = 0;
            this.screenHeight = 0;
        }
    }


    /**
     * Called only for configuration 2. Every value has already passed its range check in
     * loadProperties, and sdkConfig must already exist.
     */
    private void applyTimeouts(int timeoutMinutes, int silentPeriodMinutes, int bestLocationAgeMinutes,
            int maxLocationAgeDays, int maxAccuracyMeters) {

        sdkConfig.setTimeoutMinutes(timeoutMinutes);
        sdkConfig.setSilentPeriodMinutes(silentPeriodMinutes);
        sdkConfig.setBestLocationAgeMinutes(bestLocationAgeMinutes);
        sdkConfig.setMaxLocationAgeDays(maxLocationAgeDays);
        sdkConfig.setMaxAccuracy(maxAccuracyMeters);
    }


    /**
     * Shared by all three configuration levels. When SafetyNet is off, the URL, access key, tenant
     * and SafetyNet key arrive as null and fallback arrives as true, because loadProperties skips
     * reading them.
     */
    private void applyOptions(boolean useSafetyNet, String safetyNetServerURL, String validationKey, boolean isFallbackOn, String tenantId,
            boolean useNativeRootDetection, String safetyNetKey, int pollingTimeout, int pollingInterval, boolean hashPhoneNumber,
            boolean verifyApps) {

        sdkConfig.setUseSafetyNet(useSafetyNet);
        sdkConfig.setUseNativeRootDetection(useNativeRootDetection);
        sdkConfig.setSafetyNetKey(safetyNetKey);
        sdkConfig.setServerValidationUrl(safetyNetServerURL);
        sdkConfig.setServerValidationAccessKey(validationKey);
        sdkConfig.setServerFallback(isFallbackOn);
        sdkConfig.setTenantId(tenantId);
        sdkConfig.setPollTimeout(pollingTimeout);
        sdkConfig.setPollInterval(pollingInterval);
        sdkConfig.setHashPhoneNumber(hashPhoneNumber);
        sdkConfig.setVerifyApps(verifyApps);
        
    }


    /**
     * Because this default is null, enabling SafetyNet without a SafetyNet-key fails in
     * loadProperties.
     */
    public static final String safetyNetKeyDefault = null;

    /**
     * Each failing check throws IllegalArgumentException before sdkConfig or sdkCore is assigned.
     * This means a failed init leaves getSdkInfo reporting "not initialized" and lets init pass
     * its already-initialized check on a retry.
     */
    private void loadProperties(Properties props) {

        int timeoutMinutes = 0;
        int silentPeriodMinutes = 0;
        int bestLocationAgeMinutes = 0;
        int maxLocationAgeDays = 0;
        int maxAccuracyMeters = 0;
        int pollingTimeout = 0;
        int pollingInterval = 0;
        String safetyNetKey = null;
        String safetyNetServerURL = null;
        String validationKey = null;
        boolean useSafetyNet = false;
        String publicKey = null;
        String publicKeyTransformation = null;
        String cipherTransformation = null;
        int publicKeyNumBits = 0;
        boolean useNativeRootDetection = false;
        boolean isFallBackOn = true;
        String tenantId = null;
        boolean hashPhoneNumber = false;
        boolean payloadEncryption = false;
        boolean enableRootLogging = false;
        boolean detectRootAsync = false;
        boolean verifyApplications = false;

        useNativeRootDetection = AppInfoUtils.getBoolean(props, "Use-native-rootdetection", false);
        useSafetyNet = AppInfoUtils.getBoolean(props, "Use_safety_net", false);
        verifyApplications = AppInfoUtils.getBoolean(props, "Use_safety_net_verify_apps", false);
        // Default values are 30 * 1000 = 30000 and 2 * 1000 = 2000. Neither value is
        // range-checked.
        pollingTimeout = AppInfoUtils.getInt(props, "Poll-safety-net-result-time-key", 30 * 1000);
        pollingInterval = AppInfoUtils.getInt(props, "Poll-safety-net-result-interval-key", 2 * 1000);
        hashPhoneNumber = AppInfoUtils.getBoolean(props, "Hash-phone-number-key", false);
        payloadEncryption = AppInfoUtils.getBoolean(props, "Enable-payload-encryption-key", false);
        enableRootLogging = AppInfoUtils.getBoolean(props, "Enable-Root-Detection-Logging", false);
        detectRootAsync = AppInfoUtils.getBoolean(props, "Detect-Root-Asynchronously", false);

        // The server-validation keys are read only when SafetyNet is enabled; otherwise they are
        // ignored even if present.
        if (useSafetyNet) {
            safetyNetKey = AppInfoUtils.getString(props, "SafetyNet-key", safetyNetKeyDefault);
            if (null == safetyNetKey) {
                throw new IllegalArgumentException("SafetyNet API key shouldn't be null");
            }

            safetyNetServerURL = AppInfoUtils.getString(props, "safety_net_server_url", null);
            validationKey = AppInfoUtils.getString(props, "safety_net_server_access_key", null);
            tenantId = AppInfoUtils.getString(props, "tenant_id", null);
            isFallBackOn = AppInfoUtils.getBoolean(props, "safety_net_server_fallback", true);

            // Taken together, these checks accept only two outcomes: URL, access key and tenant
            // all absent, or all three present and valid. Example: a tenant alone passes the first
            // three checks and the identifier check, then fails with the missing-URL message.
            if (safetyNetServerURL == null && validationKey != null) {
                throw new IllegalArgumentException("If value for SAFETYNET_SERVER_VALIDATION_URL key is null then value for "
                        + "SAFETYNET_SERVER_VALIDATION_ACCESS_KEY must be null." + "Valid combination is: Either both should be null or "
                        + "both should have valid values");
            }

            if (safetyNetServerURL != null && validationKey == null) {
                throw new IllegalArgumentException("If value for SAFETYNET_SERVER_VALIDATION_URL key is not null then value for "
                        + "SAFETYNET_SERVER_VALIDATION_ACCESS_KEY must not be null." + "Valid combination is: Either both should be null or "
                        + "both should have valid values");
            }

            if ( null != safetyNetServerURL && null == tenantId ) {
                throw new IllegalArgumentException( "TenantId is missing" );
            }

            if (null != safetyNetServerURL && !AppInfoUtils.isValidUrl( safetyNetServerURL ) ) {
                throw new IllegalArgumentException("Invalid SafetyNet server validation URL");
            }

            if (null != validationKey && ! AppInfoUtils.isValidIdentifier( validationKey ) ) {
                throw new IllegalArgumentException("Invalid SafetyNet server validation Access Key");
            }

            if (null != tenantId && !AppInfoUtils.isValidIdentifier(tenantId)) {
                throw new IllegalArgumentException("Invalid TenantId");
            }

            if (null != tenantId && null==safetyNetServerURL) {
                throw new IllegalArgumentException("SafetyNet server validation URL is missing");
            }

            if (null != tenantId && null==validationKey) {
                throw new IllegalArgumentException("Access Key is missing");
            }
        }

        // Encryption needs a non-empty key, a key size that RsaParams accepts and a transformation
        // that RsaParams supports. When encryption is off, all key fields stay null or 0.
        if (payloadEncryption) {
            publicKey = AppInfoUtils.getString(props, "Public-key", null);
            if (publicKey == null || publicKey.isEmpty()) {
                throw new IllegalArgumentException("Payload encryption key shouldn't be null/empty");
            }

            publicKeyNumBits = AppInfoUtils.getInt(props, "Public-key-size", 0);
            if (!RsaParams.isKeySizeSupported(publicKeyNumBits)) {
                throw new IllegalArgumentException("RSA Key size is not valid");
            }

            publicKeyTransformation = AppInfoUtils.getString(props, "Public-key-transformation", null);
            if (publicKeyTransformation == null || publicKeyTransformation.isEmpty()) {
                throw new IllegalArgumentException("RSA Key Transformation shouldn't be null/empty");
            }
            else {
                boolean valid = RsaParams.isPaddingSupported(publicKeyTransformation);
                if (!valid) {
                    throw new IllegalArgumentException("RSA Key Transformation is not valid");
                }
            }

            // The symmetric cipher is fixed and is not read from the properties.
            cipherTransformation = "AES/CBC/PKCS5Padding";
        }

        // Level 0 applies the options only, level 1 also sends the screen resolution, and level 2
        // further applies the timeouts.
        this.configuration = AppInfoUtils.getInt(props, "Configuration-key", 0);

        if (this.configuration < 0 || this.configuration > 2) {
            throw new IllegalArgumentException("invalid configuration key: " + this.configuration);
        }

        addTimestamp = AppInfoUtils.getBoolean(props, "Add-timestamp-key", false);

        // Bounds are inclusive: timeout 1–4 (default 2), silent period 1–60 (3), best location age
        // 2–4 (3), max location age 1–3 (2), accuracy 50–200 (100). Example: Max-accuracy-key=40
        // throws. At levels 0 and 1 these keys are not read.
        if (this.configuration == 2) {
            timeoutMinutes = AppInfoUtils.getInt(props, "Timeout-key", 2);
            if (timeoutMinutes < 1 || timeoutMinutes > 4) {
                throw new IllegalArgumentException("invalid TIMEOUT_MINUTES_KEY: " + timeoutMinutes);
            }

            silentPeriodMinutes = AppInfoUtils.getInt(props, "Silent-period-key", 3);
            if (silentPeriodMinutes < 1 || silentPeriodMinutes > 60) {
                throw new IllegalArgumentException("invalid SILENT_PERIOD_MINUTES_KEY: " + silentPeriodMinutes);
            }

            bestLocationAgeMinutes = AppInfoUtils.getInt(props, "Best-location-age-key", 3);
            if (bestLocationAgeMinutes < 2 || bestLocationAgeMinutes > 4) {
                throw new IllegalArgumentException("invalid BEST_LOCATION_AGE_MINUTES_KEY: " + bestLocationAgeMinutes);
            }

            maxLocationAgeDays = AppInfoUtils.getInt(props, "Max-location-age-key", 2);
            if (maxLocationAgeDays < 1 || maxLocationAgeDays > 3) {
                throw new IllegalArgumentException("invalid MAX_LOCATION_AGE_DAYS_KEY: " + maxLocationAgeDays);
            }

            maxAccuracyMeters = AppInfoUtils.getInt(props, "Max-accuracy-key", 100);
            if (maxAccuracyMeters < 50 || maxAccuracyMeters > 200) {
                throw new IllegalArgumentException("invalid MAX_ACCURACY_KEY: " + maxAccuracyMeters);
            }
        }

        // These settings apply at every level, so they are set before the switch.
        sdkConfig = new SdkCore.Config();
        
        sdkConfig.setConfiguration(this.configuration);
        sdkConfig.setPayloadEncryption(payloadEncryption);
        sdkConfig.setPublicKey(publicKey);
        sdkConfig.setPublicKeySize(publicKeyNumBits);
        sdkConfig.setPublicKeyTransformation(publicKeyTransformation);
        sdkConfig.setCipherTransformation(cipherTransformation);
        sdkConfig.setRootDetectionLogging(enableRootLogging);
        sdkConfig.setDetectRootAsync(detectRootAsync);

        switch (this.configuration) {
            case 0: {
                applyOptions(useSafetyNet, safetyNetServerURL, validationKey, isFallBackOn, tenantId, useNativeRootDetection, safetyNetKey,
                        pollingTimeout, pollingInterval, hashPhoneNumber, verifyApplications);
                break;
            }
            case 1: {
                applyOptions(useSafetyNet, safetyNetServerURL, validationKey, isFallBackOn, tenantId, useNativeRootDetection, safetyNetKey,
                        pollingTimeout, pollingInterval, hashPhoneNumber, verifyApplications);
                setScreenSize();
                break;
            }
            case 2: {
                applyOptions(useSafetyNet, safetyNetServerURL, validationKey, isFallBackOn, tenantId, useNativeRootDetection, safetyNetKey,
                        pollingTimeout, pollingInterval, hashPhoneNumber, verifyApplications);
                setScreenSize();
                applyTimeouts(timeoutMinutes, silentPeriodMinutes, bestLocationAgeMinutes, maxLocationAgeDays, maxAccuracyMeters);
                break;
            }
            default: {
                // Cannot be reached, because the range check above already rejected other values.
                break;
            }
        }

        // build receives whether init prepared this thread's Looper.
        sdkCore = sdkConfig.build(context, isLooperCreated());
    }

    private void setScreenSize() {
        // Uses the size captured in the constructor, for example "1080x1920".
        sdkConfig.setScreenResolution(getScreenResolution());
    }


    private void releaseSdk() {

        // The null checks make destroy before init or a second destroy do nothing here. Clearing
        // sdkCore lets a later init pass its already-initialized check.
        if (null != sdkCore) {
            sdkCore.release();
            sdkCore = null;
        }

        sdkConfig = null;
        extras.clear();
    }

    /**
     * True only when the thread's Looper is one that init prepared with Looper.prepare.
     */
    private boolean isLooperCreated() {

        return null != looperState && looperState.equals(LooperState.LooperCreated);
    }

    private void quitLooper() {

        // Only a Looper that init prepared is quit; a Looper the thread already had belongs to
        // other code and keeps running. Resetting the state makes a repeated destroy skip this.
        if (looperState.equals(LooperState.LooperCreated) && null != Looper.myLooper()) {
            try {
                Looper.myLooper().quit();
            }
            catch (Exception e) {
                SafetyNetLog.logDebug("MobileAPI", "Looper quit exception");
            }
            looperState = LooperState.LooperMissing;
        }
    }

    /**
     * Crypto and JSON failures are returned as the exception's toString instead of being thrown,
     * so callers receive a string in both cases.
     */
    public synchronized String getSdkInfo() {

        if (null == sdkCore) {
            throw new IllegalStateException("Mobile SDK was not initialized");
        }

        String res;
        try {
            res = sdkCore.buildPayload(addTimestamp, extras);
        }
        catch (BadPaddingException | NoSuchAlgorithmException | IllegalBlockSizeException | NoSuchPaddingException | InvalidKeyException
                | JSONException e) {
            e.printStackTrace();
            res = e.toString();
        }
        return res;
    }

    /**
     * Looper.myLooper is per thread, so the Looper bookkeeping here and in quitLooper refers to
     * whichever thread calls.
     */
    public synchronized void init(Properties props) {

        Log.i("MobileAPI", "initSDK");

        // A second init while the SDK is live only logs a warning; destroy must run first to apply
        // new properties.
        if (null != sdkCore && null != sdkCore.getConfig()) {
            Log.w("MobileAPI", "SDK already initialized");
            return;
        }

        // Looper.prepare throws if the thread already has a Looper, so it is prepared only when
        // missing, and the state records which case applied. A Looper that an earlier init
        // prepared still counts as created.
        if (null == Looper.myLooper()) {
            Looper.prepare();
            preparedLooper = Looper.myLooper();
            looperState = LooperState.LooperCreated;
        }
        else {
            looperState = Looper.myLooper() == preparedLooper ? LooperState.LooperCreated : LooperState.LooperExist;
        }

        // The Looper has already been handled when this check throws, so a retry with valid
        // properties still recognizes it as created.
        if (null == props) {
            throw new IllegalArgumentException("Invalid parameter: " + props);
        }

        loadProperties(props);
    }

    /**
     * For quitLooper to reach a Looper that init prepared, this has to run on the thread that
     * called init.
     */
    public synchronized void destroy() {

        Log.i("MobileAPI", "destroy");
        releaseSdk();
        quitLooper();
    }

    /*
     * device info
     */

    String getScreenResolution() {

        // Example: width 720 and height 1280 give "720x1280".
        return Integer.toString(this.screenWidth) + "x" + Integer.toString(this.screenHeight);
    }

}
