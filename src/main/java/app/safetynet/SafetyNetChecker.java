/*
 * Runs a SafetyNet attestation and uses its verdict to set the emulator flag on a DeviceInfo. When
 * a validation URL, access key or tenant ID is given, a nonce is fetched from a server, the device
 * is attested with it, and the resulting JWS is sent back for validation. Without credentials, or
 * after a server call fails with fallback enabled, a locally built nonce is used and the JWS
 * payload is parsed on the device. Attestation failures go to ExponentialBackoff, whose
 * onBackoffChanged callback restarts the flow. Callers start it with runCheck and stop it with
 * releaseResources.
 */
package app.safetynet;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Base64;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import safetynet.api.ApiResponse;
import safetynet.api.NonceTask;
import safetynet.api.ValidateTask;
import safetynet.api.ApiTask.ResponseCallback;
import app.safetynet.model.Nonce;
import app.safetynet.model.ValidateSafetynetRequest;
import app.safetynet.model.ValidateSafetynetResponse;
import org.json.JSONObject;

class SafetyNetChecker implements OnSuccessListener<SafetyNetApi.AttestationResponse>, OnFailureListener, ExponentialBackoff.BackoffListener {

    private SafetyNetClient safetyNetClient;
    private Context context;
    private String safetyNetKey;
    private String validationUrl;
    private String accessKey;
    private String deviceId;
    private String packageName;
    private List<String> signatureHashes;
    private String tenantId;
    /**
     * Cleared by either server callback on failure and never set again, so every later retry takes
     * the local-nonce path.
     */
    private boolean hasCredentials;
    /**
     * Kept so validationCallback can parse the same token locally when server validation fails.
     */
    private String lastJws;
    private boolean fallbackEnabled;
    /**
     * A weak reference does not keep DeviceInfo alive. If it has been collected, the flag is
     * simply not set.
     */
    private WeakReference<DeviceInfo> deviceInfoRef;
    private final ExponentialBackoff backoff;
    /**
     * The server nonce, decoded. Backoff retries resend it instead of requesting a new nonce.
     */
    private byte[] responseBytes;
    private ExecutorService executor;

    private ResponseCallback<Nonce> nonceCallback = new ResponseCallback<Nonce>() {

        @Override
        public void onResponse(ApiResponse<Nonce> response) {
            if (response != null && response.getStatus()) {
                Nonce object = response.getValue();
                // A successful status with no nonce ends the flow here, with no attestation and no
                // fallback.
                if (object != null && object.getNonce() != null) {
                    responseBytes = Base64.decode(object.getNonce(), Base64.DEFAULT);
                    sendAttestation(responseBytes);
                }
            } else {
                // A failed or null nonce response switches to local mode. Attestation with a local
                // nonce happens only if fallback is enabled.
                hasCredentials = false;
                if (fallbackEnabled) {
                    sendAttestation(buildNonce(createSampleNonce()));
                }
            }
        }
    };

    private ResponseCallback<ValidateSafetynetResponse> validationCallback = new ResponseCallback<ValidateSafetynetResponse>() {

        @Override
        public void onResponse(ApiResponse<ValidateSafetynetResponse> response) {
            if (response != null && response.getValue() != null) {
                int responseValidation = response.getValue().getResponseValidation();
                String ctsMatch = response.getValue().getCtsProfileMatch();
                String basicIntegrity = response.getValue().getBasicIntegrity();
                SafetyNetLog.logDebug("SafetyNetCheck", "GSN validation from server = basicIntegrity=" + basicIntegrity + ": ctsProfileMatch=" + ctsMatch + " responseValidation=" + responseValidation);
                boolean isEmulatorFlag = false;
                // Starts all false, so values outside 1..63, including 0 and negatives, leave
                // every bit false and only the rule at the ctsMatch/basicIntegrity check can set
                // the flag.
                Boolean[] bits = new Boolean[]{false, false, false, false, false, false};
                // Split the validation value into its six low bits, most significant bit first
                if (responseValidation > 0 && responseValidation <= 63) {
                    int numVal = responseValidation;
                    int rem = 0, cnt = 0;
                    while (numVal > 0) {
                        rem = numVal % 2;
                        if (cnt <= 5) {
                            bits[cnt] = (rem == 1);
                        }
                        numVal /= 2;
                        cnt++;
                    }
                    // Arrays.asList is backed by the array itself, so reversing the list reorders
                    // bits. Example: 5 (binary 101) gives [T,F,T,F,F,F] from the loop, and
                    // [F,F,F,T,F,T] after the reverse.
                    Collections.reverse(Arrays.asList(bits));
                }
                if (MobileSdk.debugEnabled) {
                    SafetyNetLog.logDebug("SafetyNetCheck", "Bits=" + Arrays.toString(bits));
                }
                // The server strings must both read "false", ignoring case and surrounding spaces.
                // Null counts as not false.
                if (ctsMatch != null && ctsMatch.trim().equalsIgnoreCase("false") && basicIntegrity != null && basicIntegrity.trim().equalsIgnoreCase("false")) {
                    isEmulatorFlag = true;
                }
                // bits[5] and bits[4] are the value's 1 and 2 bits. For example, 6 sets bits[4],
                // while 4 sets neither. Either one counts only if basicIntegrity is also "false".
                if (basicIntegrity != null && basicIntegrity.trim().equalsIgnoreCase("false") && (bits[5] || bits[4])) {
                    isEmulatorFlag = true;
                }
                // The flag is only ever set to true here and is never cleared.
                if (isEmulatorFlag) {
                    if (deviceInfoRef != null && deviceInfoRef.get() != null) {
                        DeviceInfo deviceInfo = deviceInfoRef.get();
                        deviceInfo.setEmulatorFlag(true);
                    }
                }
            } else {
                // A missing validation result falls back to reading lastJws locally, if fallback
                // is allowed.
                hasCredentials = false;
                if (fallbackEnabled) {
                    checkJwsPayload(lastJws);
                }
            }

        }
    };

    /**
     * Trimming happens before hasCredentials is computed, so a whitespace-only value still counts
     * as present. Device ID, package name and signature hashes are gathered only in credential
     * mode, because only the server requests use them.
     */
    private SafetyNetChecker(Context context, String safetyNetKey, String validationUrl, String accessKey, boolean fallBackEnabled, String tenantId, DeviceInfo deviceInfo) {
        this.context = context;
        this.safetyNetKey = safetyNetKey;
        this.validationUrl = validationUrl;
        this.accessKey = accessKey;
        this.fallbackEnabled = fallBackEnabled;
        this.tenantId = tenantId;
        this.deviceInfoRef = new WeakReference<>(deviceInfo);
        if (this.validationUrl != null) {
            this.validationUrl = this.validationUrl.trim();
        }
        if (this.accessKey != null) {
            this.accessKey = this.accessKey.trim();
        }
        if (this.tenantId != null) {
            this.tenantId = this.tenantId.trim();
        }
        this.hasCredentials = this.validationUrl != null || this.accessKey != null || this.tenantId != null;
        backoff = new ExponentialBackoff(this);
        backoff.reset();
        // Nonce and validation requests run on this pool. Once it is shut down, new requests are
        // silently dropped.
        this.executor = Executors.newFixedThreadPool(2);
        if (hasCredentials) {
            this.accessKey = AppInfoUtils.sanitize(this.accessKey);
            this.tenantId = AppInfoUtils.sanitize(this.tenantId);
            this.deviceId = AppInfoUtils.toDeviceId(AppInfoUtils.readDeviceIdentifier(this.context));
            this.packageName = this.context.getPackageName();
            this.signatureHashes = AppInfoUtils.getSignatureHashes(this.context);
        }
    }

    static SafetyNetChecker create(Context context, String safetyNetKey, String validationUrl, String accessKey, boolean fallBackEnabled, String tenantId, DeviceInfo deviceInfo) {
        return new SafetyNetChecker(context, safetyNetKey, validationUrl, accessKey, fallBackEnabled, tenantId, deviceInfo);
    }

    private void checkJwsPayload(String jws) {
        if (jws == null) {
            return;
        }
        try {
            String jwsParts[] = jws.split("\\.");
            // A JWS must have exactly header, payload and signature parts separated by dots.
            if (jwsParts.length != 3) {
                SafetyNetLog.logDebug("SafetyNetCheck", "The safety net response could not be decoded");
                return;
            }
            // JWS parts use the URL-safe Base64 alphabet.
            byte clearMessage[] = Base64.decode(jwsParts[1], Base64.URL_SAFE);
            String payload = new String(clearMessage);
            SafetyNetLog.logDebug("SafetyNetCheck", "Decoded safetynet response=" + payload);
            JSONObject jsonObject = new JSONObject(payload);
            boolean basicIntegrityFlag, ctsProfileMatchFlag, emulatorFlag;
            // A missing field defaults to true, so it can never trigger the emulator flag.
            basicIntegrityFlag = (jsonObject.has("basicIntegrity") ? jsonObject.getBoolean("basicIntegrity") : true);
            ctsProfileMatchFlag = (jsonObject.has("ctsProfileMatch") ? jsonObject.getBoolean("ctsProfileMatch") : true);
            SafetyNetLog.logDebug("SafetyNetCheck", "GSN = basicIntegrity=" + basicIntegrityFlag + ":ctsProfileMatch=" + ctsProfileMatchFlag);
            if (!ctsProfileMatchFlag && !basicIntegrityFlag) {
                emulatorFlag = true;
            } else {
                emulatorFlag = false;
            }
            if (emulatorFlag) {
                if (deviceInfoRef != null && deviceInfoRef.get() != null) {
                    DeviceInfo deviceInfo = deviceInfoRef.get();
                    deviceInfo.setEmulatorFlag(true);
                }
            }
        } catch (Exception e) {
            SafetyNetLog.logDebug("SafetyNetCheck", "Exception while reading the SafetyNet success response");
        }
    }

    /**
     * Creates the SafetyNet client once and reuses it. Results arrive in onSuccess or onFailure.
     * Throwables caught here are only logged, and nothing is scheduled through the backoff.
     */
    private void sendAttestation(byte[] textNonce) {
        try {
            if (safetyNetClient == null) {
                safetyNetClient = SafetyNet.getClient(context);
            }
            Task<SafetyNetApi.AttestationResponse> task = safetyNetClient.attest(textNonce, safetyNetKey);
            task.addOnSuccessListener(this);
            task.addOnFailureListener(this);
        } catch (Throwable e) {
            SafetyNetLog.logDebug("SafetyNetCheck", "Exception while creating SafetyNetClient instance");
        }
    }

    /**
     * Puts 24 SecureRandom bytes in front of the text bytes. For "Safety Net Sample: " plus a
     * 13-digit millisecond time, that is 24 + 32 = 56 bytes. It returns null only if writing to
     * the in-memory stream throws.
     */
    private byte[] buildNonce(String textNonceSample) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte[] bytes = new byte[24];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(bytes);
        try {
            outputStream.write(bytes);
            outputStream.write(textNonceSample.getBytes());
        } catch (IOException e) {
            return null;
        }
        return outputStream.toByteArray();
    }

    private String createSampleNonce() {
        return "Safety Net Sample: " + System.currentTimeMillis();
    }

    private void verifyOnServer(String jws) {
        ValidateSafetynetRequest request = new ValidateSafetynetRequest(validationUrl, accessKey, tenantId, deviceId, jws);
        ValidateTask task = new ValidateTask(request, validationCallback);
        if (executor != null && !executor.isShutdown()) {
            executor.submit(task);
        }
    }

    @SuppressLint("HardwareIds")
    private void requestNonce() {
        Nonce nonceRequest = new Nonce(validationUrl, accessKey, tenantId, deviceId, packageName, signatureHashes);
        NonceTask task = new NonceTask(nonceRequest, nonceCallback);
        if (executor != null && !executor.isShutdown()) {
            executor.submit(task);
        }
    }

    /**
     * The entry point. It chooses the server nonce or the local nonce by the current
     * hasCredentials value.
     */
    void runCheck() {
        try {
            if (hasCredentials) {
                requestNonce();
            } else {
                sendAttestation(buildNonce(createSampleNonce()));
            }
        } catch (Exception ex) {
            SafetyNetLog.logError("SafetyNetCheck", ex);
        }
    }

    /**
     * In credential mode the JWS goes to the server, otherwise it is checked locally. A null
     * response is ignored.
     */
    @Override
    public void onSuccess(SafetyNetApi.AttestationResponse response) {
        if (response != null) {
            lastJws = response.getJwsResult();
            if (hasCredentials) {
                verifyOnServer(lastJws);
            } else {
                checkJwsPayload(lastJws);
            }
        }
    }

    /**
     * Every attestation failure hands off to the backoff, which later calls onBackoffChanged.
     */
    @Override
    public void onFailure(Exception e) {
        if(backoff!=null){
            backoff.scheduleNext();
        }
    }

    /**
     * If a server nonce is already held, only attestation is repeated. Otherwise the whole check
     * restarts, which fetches a fresh nonce while credentials are still active.
     */
    @Override
    public void onBackoffChanged(boolean canRetry) {
        if (canRetry) {
            if (hasCredentials && responseBytes != null) {
                sendAttestation(responseBytes);
            } else {
                runCheck();
            }
        }
    }


    /**
     * shutdown lets already submitted tasks finish but refuses new ones, so later retries that
     * reach requestNonce or verifyOnServer do nothing.
     */
    void releaseResources() {
        try {
            SafetyNetLog.logDebug("SafetyNetCheck", "releaseResources()");
            if (backoff != null) {
                backoff.release();
            }
            if (executor != null && !executor.isShutdown()) {
                executor.shutdown();
            }
        } catch (Exception ex) {
            SafetyNetLog.logError("SafetyNetCheck", ex);

        }
    }
}
