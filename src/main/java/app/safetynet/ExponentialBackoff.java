/*
 * Schedules delayed retry notifications on an Android Handler: each scheduleNext counts a failure
 * and posts message 1420 after a doubling delay, and when it arrives the listener learns whether
 * another retry is allowed. Weak references keep a pending message from holding this object and
 * keep this object from holding the listener. reset zeroes the count, and release detaches the
 * listener and handler.
 */
package app.safetynet;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

class ExponentialBackoff {
    private BackoffHandler handler;
    private WeakReference<BackoffListener> listener;
    private int failureCount = 0;


    private static class BackoffHandler extends Handler {
        private WeakReference<ExponentialBackoff> owner;


        BackoffHandler(ExponentialBackoff ebo) {
            this.owner = new WeakReference<>(ebo);
        }

        @Override
        public void handleMessage(Message msg) {
            try {
                // Messages with other codes, or ones arriving after the owner has been collected,
                // pass through without a notification; any exception is logged and swallowed.
                if (msg.what == 1420 && this.owner != null && this.owner.get() != null) {
                    this.owner.get().notifyListener();
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                Log.d("ExponentialBackoff", "release mode, EBO skipping.");
            }
        }
    }

    interface BackoffListener {
        void onBackoffChanged(boolean canRetry);
    }

    ExponentialBackoff(BackoffListener notifier) {
        if (notifier == null) {
            throw new NullPointerException("BackoffNotifier shouldn't be null");
        }
        // Creating the handler here binds it to the constructing thread's Looper, which that
        // thread must have.
        getHandler();
        this.listener = new WeakReference<>(notifier);
    }

    private BackoffHandler getHandler() {
        if (this.handler == null) {
            this.handler = new BackoffHandler(this);
        }
        return this.handler;
    }

    private boolean shouldRetry() {
        // After the third failure the callback receives false.
        return this.failureCount < 3;
    }

    private void notifyListener() {
        if (!(this.listener == null || this.listener.get() == null)) {
            this.listener.get().onBackoffChanged(shouldRetry());
        }
    }

    private void cancelPendingMessage() {
        try {
            if (this.handler != null && this.handler.hasMessages(1420)) {
                this.handler.removeMessages(1420);
            }
        } catch (NullPointerException e) {
            Log.d("ExponentialBackoff", "Handler is null");
        }
    }

    // Delay doubles with each failure, starting at 500 ms.
    synchronized void scheduleNext() {
        this.failureCount++;
        cancelPendingMessage();
        // Failures 1, 2 and 3 wait 500, 1000 and 2000 ms; an earlier pending message is cancelled,
        // so only the latest delay fires.
        getHandler().sendEmptyMessageDelayed(1420, (long) Math.pow(2.0, Math.max(0, this.failureCount - 1)) * 500L);
    }

    /**
     * A later scheduleNext creates a new handler through getHandler, but with the listener null no
     * callback runs.
     */
    void release() {
        this.listener = null;
        cancelPendingMessage();
        this.handler = null;
    }

    void reset() {
        cancelPendingMessage();
        this.failureCount = 0;
    }
}
