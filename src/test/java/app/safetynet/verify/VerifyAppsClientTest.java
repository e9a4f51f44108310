/*
 * Tests the callback-based verify-apps client built on SafetyNetClient through ShadowSafetyNet.
 * Each call turns a Play services task into a result passed to a ResultCallback. Results collect
 * in one list in arrival order, and last() idles the main Looper before reading the newest.
 * Success carries status code RSA-200; a failed task, an unreadable response and a released client
 * each report their own code. Callbacks given inline must still be called after a garbage
 * collection while their tasks are pending.
 */
package app.safetynet.verify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.safetynet.HarmfulAppsData;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.safetynet.SafetyNetClient;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import app.safetynet.ShadowSafetyNet;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSafetyNet.class)
public class VerifyAppsClientTest {

    private final SafetyNetClient client = mock(SafetyNetClient.class);
    /**
     * Verify and harmful-apps results share this list, so indexes follow the order in which
     * callbacks ran.
     */
    private final List<TaskResult<?>> results = new ArrayList<>();
    /**
     * Held in fields, these callbacks stay strongly reachable from the test for its whole run.
     */
    private final ResultCallback<VerifyAppsResult> onVerify = results::add;
    private final ResultCallback<HarmfulAppsResult> onHarmful = results::add;

    private VerifyAppsClient create() {
        // The static client must be in place before create, which obtains the client through the
        // shadow.
        ShadowSafetyNet.client = client;
        return SafetyNetVerifyAppsClient.create(RuntimeEnvironment.getApplication());
    }

    private String last() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling first lets completed tasks deliver to their callbacks; the newest result's
        // toString is its Status text.
        return results.get(results.size() - 1).getResult().toString();
    }

    @Test
    public void verifyAppsStatusAndHarmfulApps() {
        VerifyAppsClient verifyApps = create();
        SafetyNetApi.VerifyAppsUserResponse enabled = mock(SafetyNetApi.VerifyAppsUserResponse.class);
        when(enabled.isVerifyAppsEnabled()).thenReturn(true);
        when(client.isVerifyAppsEnabled()).thenReturn(Tasks.forResult(enabled));
        verifyApps.isVerifyAppsEnabled(onVerify);
        // The Status text carries the boolean, the code and the message in that form.
        assertEquals("Status{status=true, statusCode=RSA-200, message='Success'}", last());
        assertTrue(((VerifyAppsResult) results.get(0)).isVerifyAppsEnabled());

        SafetyNetApi.HarmfulAppsResponse harmful = mock(SafetyNetApi.HarmfulAppsResponse.class);
        // Each HarmfulAppsData holds a package name, a hash and a category, here 4, which the
        // result keeps as apkCategory.
        when(harmful.getHarmfulAppsList()).thenReturn(List.of(new HarmfulAppsData("com.bad", new byte[]{1}, 4)));
        when(client.listHarmfulApps()).thenReturn(Tasks.forResult(harmful));
        verifyApps.listHarmfulApps(onHarmful);
        assertTrue(last().contains("RSA-200"));
        HarmfulAppInfo app = ((HarmfulAppsResult) results.get(1)).getHarmfulApps().get(0);
        assertEquals("com.bad", app.apkPackageName);
        assertEquals(4, app.apkCategory);
    }

    @Test
    public void inlineCallbacksGetTheirResultsAfterACollection() {
        VerifyAppsClient verifyApps = create();
        TaskCompletionSource<SafetyNetApi.VerifyAppsUserResponse> verify = new TaskCompletionSource<>();
        TaskCompletionSource<SafetyNetApi.HarmfulAppsResponse> harmful = new TaskCompletionSource<>();
        when(client.isVerifyAppsEnabled()).thenReturn(verify.getTask());
        when(client.listHarmfulApps()).thenReturn(harmful.getTask());
        // These lambdas are referenced only by what the client keeps, unlike the field callbacks.
        verifyApps.isVerifyAppsEnabled(result -> results.add(result));
        verifyApps.listHarmfulApps(result -> results.add(result));
        // Collecting while both tasks are pending means the results below arrive only if the
        // client keeps strong references to the inline callbacks.
        System.gc();
        verify.setException(new Exception("API not available"));
        harmful.setException(new Exception("API not available"));
        shadowOf(Looper.getMainLooper()).idle();
        // Both failures still reach their callbacks after the collection.
        assertEquals(2, results.size());
    }

    @Test
    public void failuresReportTheirCodes() {
        VerifyAppsClient verifyApps = create();
        when(client.isVerifyAppsEnabled()).thenReturn(Tasks.forException(new Exception("API not available")));
        verifyApps.isVerifyAppsEnabled(onVerify);
        // A task that failed with an exception reports RSA-500 and isSuccess false.
        assertTrue(last().contains("statusCode=RSA-500"));
        assertFalse(results.get(0).isSuccess());

        // A task that succeeds without a response fails while being read.
        when(client.listHarmfulApps()).thenReturn(Tasks.forResult(null));
        verifyApps.listHarmfulApps(onHarmful);
        // A null response fails while being read and reports RSA-301, with an empty list rather
        // than null.
        assertTrue(last().contains("statusCode=RSA-301"));
        assertTrue(((HarmfulAppsResult) results.get(1)).getHarmfulApps().isEmpty());

        // Released, and no client can be had again.
        verifyApps.releaseResources();
        // Clearing the shadow's client means none can be obtained after releaseResources; the next
        // call then reports RSA-300.
        ShadowSafetyNet.client = null;
        verifyApps.isVerifyAppsEnabled(onVerify);
        assertTrue(last().contains("statusCode=RSA-300"));
    }
}
