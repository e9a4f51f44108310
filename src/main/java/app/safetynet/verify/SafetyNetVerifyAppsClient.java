/*
 * Wraps the SafetyNet client to answer two asynchronous questions, whether Verify Apps is enabled
 * and which harmful apps are installed, and delivers each answer through a ResultCallback. create
 * stores the context weakly and builds the SafetyNet client. releaseResources nulls that client,
 * and each later request rebuilds it from the context while the context is still reachable. Each
 * request makes a fresh status and result pair and fills the status from a ResultCode's success
 * flag, code and message. It hands the result to the callback, either at once on an early failure
 * or later from the task's completion listener.
 */
package app.safetynet.verify;

import android.content.Context;

import app.safetynet.SafetyNetLog;

import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The client class responsible
 * For SafetyNet API implementation for VerifyApps.
 */
public class SafetyNetVerifyAppsClient implements VerifyAppsClient {

    /**
     * Tag passed to SafetyNetLog for every debug and error line from this class.
     */
    private static final String LOG_TAG = "VerifyAppsInternal";

    private SafetyNetClient safetyNetClient;
    /**
     * Weak so this client does not keep an Android Context alive. Once the context is collected,
     * get() returns null and the lazy rebuild in the request methods is skipped.
     */
    private WeakReference<Context> contextRef;

    /*
     * Safety client setup & get instance.
     */
    private SafetyNetVerifyAppsClient(Context context) {
        // Rejected up front because the lazy rebuild later needs a context to pass to
        // SafetyNet.getClient.
        if (context == null) {
            throw new IllegalArgumentException("Context should not be null");
        }
        contextRef = new WeakReference<>(context);
        // Any Throwable, such as a NoClassDefFoundError when the SafetyNet library is absent at
        // runtime, becomes an IllegalStateException, so create fails immediately.
        try {
            safetyNetClient = SafetyNet.getClient(context);
        } catch (Throwable e) {
            throw new IllegalStateException("SafetyNet dependency is missing");
        }
    }

    /**
     * To create the object of the {@link VerifyAppsClient}.
     * This is the first line of action to do all
     * further operation related to VerifyApps.
     *
     * @param context
     * @return {@link VerifyAppsClient}
     */
    public static VerifyAppsClient create(Context context) {
        // The only way to get an instance, since the constructor is private. It throws
        // IllegalArgumentException for a null context and IllegalStateException if the SafetyNet
        // client cannot be built.
        return new SafetyNetVerifyAppsClient(context);
    }

    /**
     * Copies each HarmfulAppsData into the library's own HarmfulAppInfo, keeping package name,
     * SHA-256 bytes and category. A null input yields an empty list, never null, and the byte
     * array reference is passed through, not copied.
     */
    private List<HarmfulAppInfo> toHarmfulAppInfos(List<HarmfulAppsData> harmfulAppsDataList) {
        List<HarmfulAppInfo> harmfulAppInfoList = new ArrayList<>();
        if (harmfulAppsDataList != null) {
            SafetyNetLog.logDebug(LOG_TAG, "List of harmful apps in process:" + harmfulAppsDataList.size());
            for (HarmfulAppsData data : harmfulAppsDataList) {
                //Response to be consumed by SDK user
                HarmfulAppInfo harmfulAppInfo = new HarmfulAppInfo(data.apkPackageName, data.apkSha256, data.apkCategory);
                harmfulAppInfoList.add(harmfulAppInfo);
            }
        }

        return harmfulAppInfoList;
    }

    /*
     * Fill the responses for harmful apps.
     */
    HarmfulAppsStatus fillHarmfulAppsStatus(HarmfulAppsStatus status, ResultCode resultCode) {
        // A null status is replaced by a new one, so callers may pass null. The same object is
        // returned after setStatus copies success, code and message from the ResultCode.
        if (status == null) {
            status = new HarmfulAppsStatus();
        }
        status.setStatus(resultCode.isSuccess(), resultCode.getCode(), resultCode.getMessage());
        return status;
    }

    /*
     * Fill the responses for verify apps.
     */
    VerifyAppsStatus fillVerifyAppsStatus(VerifyAppsStatus status, ResultCode resultCode) {
        // Same null handling as fillHarmfulAppsStatus, for the Verify Apps status type.
        if (status == null) {
            status = new VerifyAppsStatus();
        }
        status.setStatus(resultCode.isSuccess(), resultCode.getCode(), resultCode.getMessage());
        return status;
    }

    @Override
    public void releaseResources() {
        SafetyNetLog.logDebug(LOG_TAG, "releaseResources()");
        // Only the SafetyNet client is dropped. The context reference stays, so a later request
        // can rebuild the client if the context has not been collected.
        safetyNetClient = null;
    }

    @Override
    public void isVerifyAppsEnabled(final ResultCallback<VerifyAppsResult> callback) {
        // The listener holds the callback until onResult runs, so an inline callback gets its result.
        // Created before the task so the listener fills the same objects the early-exit paths use.
        final VerifyAppsStatus status = new VerifyAppsStatus();
        final VerifyAppsResult result = new VerifyAppsResult();
        // Lazy rebuild after releaseResources. It runs only when the client is null and the
        // context is still reachable, and Throwable is caught so a missing SafetyNet class is
        // reported as SAFETY_NET_DEPENDENCY_MISSING instead of thrown from this method.
        try {
            if (safetyNetClient == null && contextRef != null && contextRef.get() != null) {
                safetyNetClient = SafetyNet.getClient(contextRef.get());
            }
        } catch (Throwable e) {
            result.setResult(fillVerifyAppsStatus(status, ResultCode.SAFETY_NET_DEPENDENCY_MISSING));
            if (callback != null) {
                // Early exits invoke the callback synchronously on the calling thread before
                // returning.
                callback.onResult(result);
            }
            return;
        }

        // Reached when the client was released and the context has since been collected, so no
        // client could be rebuilt.
        if (safetyNetClient == null) {
            result.setResult(fillVerifyAppsStatus(status, ResultCode.SAFETY_NET_CLIENT_ERROR));
            if (callback != null) {
                callback.onResult(result);
            }
            return;
        }
        // From here the answer is asynchronous: this method returns at once, and onComplete later
        // fills status and result.
        Task<SafetyNetApi.VerifyAppsUserResponse> verifyApps = safetyNetClient.isVerifyAppsEnabled();
        verifyApps.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.VerifyAppsUserResponse>() {
            @Override
            public void onComplete(Task<SafetyNetApi.VerifyAppsUserResponse> task) {
                try {
                    // A successful task maps to SUCCESS with the enabled flag copied. A failed
                    // task maps to GENERAL_ERROR_VERIFY_APPS and leaves verifyAppsEnabled at its
                    // default of false.
                    if (task.isSuccessful()) {
                        SafetyNetApi.VerifyAppsUserResponse response = task.getResult();
                        status.setVerifyAppsEnabled(response.isVerifyAppsEnabled());
                        result.setResult(fillVerifyAppsStatus(status, ResultCode.SUCCESS));
                    } else {
                        result.setResult(fillVerifyAppsStatus(status, ResultCode.GENERAL_ERROR_VERIFY_APPS));
                    }
                } catch (Exception e) {
                    // Any exception from reading the task result, such as a null response, is
                    // logged and reported as GENERAL_ERROR, so the callback still runs.
                    SafetyNetLog.logError(LOG_TAG, e);
                    result.setResult(fillVerifyAppsStatus(status, ResultCode.GENERAL_ERROR));
                }
                // Runs after every branch, so each completed task produces exactly one callback.
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }

    @Override
    public void listHarmfulApps(final ResultCallback<HarmfulAppsResult> callback) {
        // Mirrors isVerifyAppsEnabled, with the same early exits and ResultCodes, but the status
        // carries a list of apps instead of a flag.
        final HarmfulAppsStatus status = new HarmfulAppsStatus();
        final HarmfulAppsResult result = new HarmfulAppsResult();
        try {
            // Same lazy rebuild as in isVerifyAppsEnabled.
            if (safetyNetClient == null && contextRef != null && contextRef.get() != null) {
                safetyNetClient = SafetyNet.getClient(contextRef.get());
            }
        } catch (Throwable e) {
            result.setResult(fillHarmfulAppsStatus(status, ResultCode.SAFETY_NET_DEPENDENCY_MISSING));
            if (callback != null) {
                callback.onResult(result);
            }
            return;
        }

        if (safetyNetClient == null) {
            result.setResult(fillHarmfulAppsStatus(status, ResultCode.SAFETY_NET_CLIENT_ERROR));
            if (callback != null) {
                callback.onResult(result);
            }
            return;
        }

        Task<SafetyNetApi.HarmfulAppsResponse> harmfulAppsTask = safetyNetClient.listHarmfulApps();
        harmfulAppsTask.addOnCompleteListener(new OnCompleteListener<SafetyNetApi.HarmfulAppsResponse>() {
            @Override
            public void onComplete(Task<SafetyNetApi.HarmfulAppsResponse> task) {
                try {
                    if (task.isSuccessful()) {
                        SafetyNetApi.HarmfulAppsResponse response = task.getResult();

                        // May be null. toHarmfulAppInfos turns null into an empty list, so a
                        // success with no apps reports an empty list.
                        List<HarmfulAppsData> harmfulAppsList = response.getHarmfulAppsList();
                        if (harmfulAppsList != null) {
                            SafetyNetLog.logDebug(LOG_TAG, "List of harmful apps:" + harmfulAppsList.size());
                        }
                        List<HarmfulAppInfo> harmfulList = toHarmfulAppInfos(harmfulAppsList);
                        // status is new for each call, so nothing carries over between calls.
                        status.addHarmfulApps(harmfulList);
                        result.setResult(fillHarmfulAppsStatus(status, ResultCode.SUCCESS));
                    } else {
                        // On failure the status keeps its empty list, so callers must check
                        // isSuccess to tell a failure from finding no apps.
                        result.setResult(fillHarmfulAppsStatus(status, ResultCode.GENERAL_ERROR_VERIFY_APPS));
                    }
                } catch (Exception e) {
                    SafetyNetLog.logError(LOG_TAG, e);
                    // A throw inside toHarmfulAppInfos happens before addHarmfulApps, so the list
                    // is still empty when GENERAL_ERROR is reported.
                    result.setResult(fillHarmfulAppsStatus(status, ResultCode.GENERAL_ERROR));
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
}
