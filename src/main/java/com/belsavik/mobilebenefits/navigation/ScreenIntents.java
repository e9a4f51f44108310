package com.belsavik.mobilebenefits.navigation;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.belsavik.mobilebenefits.ScreenType;
import com.belsavik.mobilebenefits.activity.LaunchActivity;

/**
 * What a screen is opened with, put in its Intent and read back by the opened activity.
 */
public class ScreenIntents {
    private static final String EXTRA_URI = "uri";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TYPE = "type";
    private static final String EXTRA_RETURN_FORM = "returnForm";
    private static final String EXTRA_SUBMIT_URI = "submitUri";
    private static final String EXTRA_LOGIN_INFORMATION_FLOW = "loginInformationFlow";
    private static final String EXTRA_MESSAGE = "message";

    /**
     * Opens ScreenRouter's activity for the type. The form is the opening screen's, for the opened
     * one to return; submitUri is where the opening screen posts.
     */
    public static Intent createScreenIntent(Context context, Uri uri, String title, ScreenType type, String form,
                                            String submitUri, boolean loginInformationFlow) {
        Intent intent = new Intent(context, ScreenRouter.getActivityClass(type));
        intent.putExtra(EXTRA_URI, uri == null ? null : uri.toString());
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_TYPE, type == null ? null : type.name());
        intent.putExtra(EXTRA_RETURN_FORM, form);
        intent.putExtra(EXTRA_SUBMIT_URI, submitUri);
        intent.putExtra(EXTRA_LOGIN_INFORMATION_FLOW, loginInformationFlow);
        return intent;
    }

    // The launcher, on top of a cleared task.
    public static Intent createLaunchIntent(Context context) {
        return new Intent(context, LaunchActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    public static Intent createLaunchIntent(Context context, String message) {
        return createLaunchIntent(context).putExtra(EXTRA_MESSAGE, message);
    }

    public static Uri getUri(Activity activity) {
        String uri = activity.getIntent().getStringExtra(EXTRA_URI);
        return uri == null ? null : Uri.parse(uri);
    }

    public static String getTitle(Activity activity) {
        return activity.getIntent().getStringExtra(EXTRA_TITLE);
    }

    // Null for a screen opened without a type.
    public static ScreenType getType(Activity activity) {
        String type = activity.getIntent().getStringExtra(EXTRA_TYPE);
        return type == null ? null : ScreenType.valueOf(type);
    }

    public static String getReturnForm(Activity activity) {
        return activity.getIntent().getStringExtra(EXTRA_RETURN_FORM);
    }

    public static boolean isLoginInformationFlow(Activity activity) {
        return activity.getIntent().getBooleanExtra(EXTRA_LOGIN_INFORMATION_FLOW, false);
    }

    public static String getMessage(Activity activity) {
        return activity.getIntent().getStringExtra(EXTRA_MESSAGE);
    }
}
