/*
 * Base for the app's UI tests under Robolectric. Before each test it installs
 * AndroidKeyStoreStandIn, resets FingerprintManager, and starts a BenefitsServer on the port of
 * the configured benefits server URL; after each test it stops that server. Subclasses open a
 * screen through ScreenIntents, fill its fields, submit, and use awaitAnswer or await to run the
 * main Looper until the screen's state changes. nextStarted and dialogMessage read what the app
 * started or showed.
 */
package com.belsavik.mobilebenefits;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.navigation.FingerprintManager;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import androidkeystore.AndroidKeyStoreStandIn;
import benefitsserver.BenefitsServer;

/**
 * The app with Robolectric as its host, the benefits server stand-in at the configured address,
 * and the keystore stand-in installed.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    /**
     * Read from the app's resources, so tests hit the same address the app uses.
     */
    protected final String server = app.getString(R.string.benefits_server_url);
    private BenefitsServer benefitsServer;

    @Before
    public void startHost() throws Exception {
        AndroidKeyStoreStandIn.install();
        // FingerprintManager is a process-wide singleton, so it is reset so that one test's state
        // does not carry into the next.
        FingerprintManager.getInstance().reset();
        // Only the port is taken from the URL; the server must listen there because the app
        // connects to that address.
        benefitsServer = new BenefitsServer(Uri.parse(server).getPort());
    }

    @After
    public void stopHost() {
        benefitsServer.stop();
    }

    // Runs the main Looper until the condition holds; five seconds at most.
    protected static void await(BooleanSupplier condition) {
        // The condition is checked before each round, so an already true condition returns without
        // idling; 250 rounds of 20 ms give about five seconds.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // On timeout the failure message is "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    // Starts an activity the way the host starts an Intent.
    protected static <T extends Activity> T start(Intent intent) {
        try {
            // Only explicit intents work: the component's class name picks the Activity type, and
            // a null component throws a NullPointerException.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            @SuppressWarnings("unchecked")
            T activity = (T) Robolectric.buildActivity(type, intent).setup().get();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Opens the stand-in's screen and waits until it shows.
    protected <T extends ScreenActivity> T open(String name, ScreenType type) {
        // The screen URL is the server URL plus "/Screen/" and the name; the null arguments and
        // false are passed through to createScreenIntent.
        T activity = start(ScreenIntents.createScreenIntent(app, Uri.parse(server + "/Screen/" + name), name, type, null, null, false));
        // A screen counts as shown once getCurrentScreen is non-null, which needs the server's
        // answer.
        await(() -> activity.getCurrentScreen() != null);
        return activity;
    }

    // Waits until the answer to a submit was handled: progress gone, screen closing or another opened.
    protected void awaitAnswer(ScreenActivity activity) {
        // peekNextStartedActivity leaves the started intent queued, so nextStarted can still take
        // it afterwards.
        await(() -> activity.findViewById(R.id.screen_progress).getVisibility() != View.VISIBLE || activity.isFinishing()
                || shadowOf(app).peekNextStartedActivity() != null);
    }

    protected static void fill(ScreenActivity activity, String... values) {
        // Values go to the field container's children in order, so the first value fills child 0;
        // a child that is not an EditText throws ClassCastException.
        ViewGroup fields = activity.findViewById(R.id.screen_fields);
        for (int i = 0; i < values.length; i++) {
            ((EditText) fields.getChildAt(i)).setText(values[i]);
        }
    }

    protected Intent nextStarted() {
        // Unlike peek, this removes the intent from Robolectric's queue, so a second call returns
        // the next one or null.
        return shadowOf(app).getNextStartedActivity();
    }

    protected static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null when no alert dialog has been shown, otherwise the message as text.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }
}
