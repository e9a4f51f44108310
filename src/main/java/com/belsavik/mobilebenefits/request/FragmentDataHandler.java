package com.belsavik.mobilebenefits.request;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * Takes a request's answer for an activity or a fragment, on the main thread, while that activity
 * or fragment is still there. It is held weakly, so a closed screen is not kept alive.
 */
public abstract class FragmentDataHandler<T, A> {
    private final WeakReference<A> target;

    public FragmentDataHandler(A target) {
        this.target = new WeakReference<>(target);
    }

    public abstract void handleGetDataIsSuccessful(DataResult<T> result, A target);

    public abstract void handleGetDataIsUnsuccessful(DataResult<T> result, A target);

    public void deliver(DataResult<T> result) {
        new Handler(Looper.getMainLooper()).post(() -> {
            A current = target.get();
            if (current == null || (current instanceof Activity && ((Activity) current).isFinishing())
                    || (current instanceof Fragment && !((Fragment) current).isAdded())) {
                return;
            }
            if (result.isSuccessful()) {
                handleGetDataIsSuccessful(result, current);
            } else {
                handleGetDataIsUnsuccessful(result, current);
            }
        });
    }
}
