/*
 * Runs the app's start under Robolectric and prints what the user would see. The test builds the
 * launch activity from the package's launch intent, then starts by hand the activity that the
 * launcher asked for, because Robolectric records started intents but does not open them. It idles
 * the main looper until the screen's content arrives, prints the title, message, field hints and
 * submit label, then sends the internal and external alarm broadcasts and prints what each one
 * changed. AndroidKeyStoreStandIn.install() runs before any activity is built.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belsavik.mobilebenefits.activity.LaunchActivity;
import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.broadcastreceiver.ExternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.broadcastreceiver.InternalAlarmBroadcastReceiver;
import com.belsavik.mobilebenefits.navigation.LogoutHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import androidkeystore.AndroidKeyStoreStandIn;

/**
 * The app's start with Robolectric as its host: the launcher opens the launch screen from the
 * benefits server (start the stand-in first), whose content is printed; then both session timeout
 * alarms go off.
 */
@RunWith(RobolectricTestRunner.class)
public class AppExample {

    @Test
    public void run() throws Exception {
        AndroidKeyStoreStandIn.install();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the launcher through create, start and resume, so any activity it starts
        // during those steps is recorded on its shadow.
        LaunchActivity launcher = Robolectric.buildActivity(LaunchActivity.class, launch).setup().get();
        // The host starts what the launcher asked for.
        ScreenActivity screen = (ScreenActivity) start(shadowOf(launcher).getNextStartedActivity());
        // Polls at most 100 times, 50 ms apart, so about 5 seconds. Each round idles the main
        // looper so that posted results can reach the screen, and the loop stops once
        // getCurrentScreen() is non-null.
        for (int i = 0; i < 100 && screen.getCurrentScreen() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // One more idle after the loop runs anything that was posted during the last sleep.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + screen.getTitle());
        System.out.println(((TextView) screen.findViewById(R.id.screen_message)).getText());
        ViewGroup fields = screen.findViewById(R.id.screen_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            System.out.println("[ " + ((EditText) fields.getChildAt(i)).getHint() + " ]");
        }
        System.out.println("<" + ((Button) screen.findViewById(R.id.screen_submit)).getText() + ">");
        // Still null here means the polling ran out, and the views printed above held no loaded
        // content.
        if (screen.getCurrentScreen() == null) {
            System.out.println("(no screen: is the benefits server stand-in running?)");
        }

        // The explicit intent names the receiver class, and the idle that follows lets the
        // receiver run before its toast and its started activity are read.
        app.sendBroadcast(new Intent(app, InternalAlarmBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== internal alarm: toast \"" + ShadowToast.getTextOfLatestToast() + "\", then "
                + shadowOf(app).getNextStartedActivity().getComponent().getShortClassName());

        // Clears the flag first, so the printed value shows what the external alarm set and not a
        // value left from earlier.
        LogoutHelper.getInstance(app).setLoggedOut(false);
        app.sendBroadcast(new Intent(app, ExternalAlarmBroadcastReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== external alarm: logged out = " + LogoutHelper.getInstance(app).isLoggedOut());
    }

    /**
     * Loads the component's class by name, checks with asSubclass that it is an Activity (a
     * ClassCastException if not), and builds it with the same intent so that the activity sees its
     * extras.
     */
    private static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
