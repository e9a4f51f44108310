/*
 * Handles the internal alarm by showing the logout message as a long toast, then passing the
 * context to ScreenNavigator to carry out the logout.
 */
package com.belsavik.mobilebenefits.broadcastreceiver;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.belsavik.mobilebenefits.activity.ScreenNavigator;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.AppLog;

public class InternalAlarmBroadcastReceiver extends BaseBroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.debug("Timeout", "Internal ALARM!");

        Toast.makeText(context, R.string.all_logoutmessage, Toast.LENGTH_LONG).show();

        ScreenNavigator.performLogout(context);
    }
}
