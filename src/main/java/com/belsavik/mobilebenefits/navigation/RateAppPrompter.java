/*
 * Keeps a running count of successful transactions in private prefs and, when the count reaches
 * PROMPT_AT, shows a dialog whose rate button opens the store page for this package.
 */
package com.belsavik.mobilebenefits.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.belsavik.mobilebenefits.AppLog;
import com.belsavik.mobilebenefits.bex.R;

/**
 * Counts successful transactions and, at the third, asks the user to rate the app in the store.
 */
public class RateAppPrompter {
    private static final String PREFS_NAME = "RateApp";
    private static final String KEY_COUNT = "successfulTransactions";
    private static final int PROMPT_AT = 3;

    private final Activity activity;

    private RateAppPrompter(Activity activity) {
        this.activity = activity;
    }

    /**
     * Each call makes a new prompter bound to the given activity; the count survives between them
     * because it lives in the shared prefs file.
     */
    public static RateAppPrompter getInstance(Activity activity) {
        return new RateAppPrompter(activity);
    }

    public void recordSuccessfulTransaction() {
        SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
        // A missing count reads as 0, so the first call stores 1 and the third stores 3.
        int count = prefs.getInt(KEY_COUNT, 0) + 1;
        prefs.edit().putInt(KEY_COUNT, count).apply();
        // Equality rather than at-least means the dialog shows once, on exactly the third
        // transaction; counts 4, 5 and on pass without it.
        if (count == PROMPT_AT) {
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.all_rateapp)
                    .setPositiveButton(R.string.all_rate, (dialog, which) -> openStore())
                    .setNegativeButton(R.string.all_notnow, null)
                    .show();
        }
    }

    private void openStore() {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            AppLog.warn("RateAppPrompter", "No store app to rate in");
        }
    }
}
