package com.belsavik.mobilebenefits.broadcastreceiver;

import android.content.BroadcastReceiver;

/**
 * Base of the session timeout alarm receivers.
 */
public abstract class BaseBroadcastReceiver extends BroadcastReceiver {
}
