/*
 * Keeps its title, message and two dismiss flags in the arguments Bundle, which the constructor
 * creates so the setters can write to it before show and the values come back when the fragment is
 * re-created. onCreateDialog reads them into an AlertDialog whose OK button logs out first and
 * then finishes the host activity, each only if its flag is set. The one-argument setMessage
 * leaves no title and both flags off.
 */
package com.belsavik.mobilebenefits.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.belsavik.mobilebenefits.activity.ScreenNavigator;

/**
 * A message with an OK button. Dismissing it may log the user out (a locked account) or close
 * the screen (a finished agreement).
 */
public class ErrorDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_LOG_OUT = "logOutOnDismiss";
    private static final String ARG_FINISH = "finishOnDismiss";

    public ErrorDialogFragment() {
        setArguments(new Bundle());
    }

    /**
     * Call before the dialog is shown; onCreateDialog reads the arguments only when it builds the
     * dialog.
     */
    public void setTitleAndMessage(String title, String message, boolean logOutOnDismiss, boolean finishOnDismiss) {
        requireArguments().putString(ARG_TITLE, title);
        requireArguments().putString(ARG_MESSAGE, message);
        requireArguments().putBoolean(ARG_LOG_OUT, logOutOnDismiss);
        requireArguments().putBoolean(ARG_FINISH, finishOnDismiss);
    }

    public void setMessage(String message, boolean logOutOnDismiss, boolean finishOnDismiss) {
        setTitleAndMessage(null, message, logOutOnDismiss, finishOnDismiss);
    }

    public void setMessage(String message) {
        setMessage(message, false, false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = requireArguments();
        return new AlertDialog.Builder(requireActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // Only OK acts on the flags; closing the dialog any other way does neither.
                    if (args.getBoolean(ARG_LOG_OUT)) {
                        ScreenNavigator.logOut(requireActivity());
                    }
                    if (args.getBoolean(ARG_FINISH)) {
                        // With both flags set, the logout restart is started first and then the
                        // host activity closes.
                        requireActivity().finish();
                    }
                })
                .create();
    }
}
