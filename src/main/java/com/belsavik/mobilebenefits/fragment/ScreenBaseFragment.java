/*
 * Builds its view from fragment_screen and renders whatever Screen its ScreenActivity currently
 * holds; it keeps no screen of its own and asks the activity on every call. bind adds one input
 * per field in the order of screen.fields, and readInputs and the error scroll both rely on child
 * i matching field i. Its button posts the form just as the activity's menu does, but the answer
 * goes to a handler tied to this fragment; file uploads are handed back to the activity.
 */
package com.belsavik.mobilebenefits.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belsavik.mobilebenefits.activity.ScreenActivity;
import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.handler.FragmentScreenDataHandler;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;
import com.belsavik.mobilebenefits.request.AuthRequestLauncher;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.File;
import java.util.List;

/**
 * Shows its activity's Screen as a form: the message, an input per field with its validation
 * error, and the submit button, which posts the form and hands the answer to
 * FragmentScreenDataHandler.
 */
public class ScreenBaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_screen, container, false);
        // The listener is set once here; bind only changes the button's text and visibility.
        view.findViewById(R.id.screen_submit).setOnClickListener(button -> postForm());
        return view;
    }

    public ScreenActivity getOwningActivity() {
        // Assumes the host is a ScreenActivity; any other host makes this cast throw
        // ClassCastException.
        return (ScreenActivity) getActivity();
    }

    public Screen getScreen() {
        return getOwningActivity().getCurrentScreen();
    }

    // The form of the screen that opened this one.
    public String getPreviousScreenAsForm() {
        return ScreenIntents.getReturnForm(getActivity());
    }

    public void bind(Screen screen) {
        showMessage(screen.message);
        LinearLayout fields = requireView().findViewById(R.id.screen_fields);
        // Old inputs go first, so a rebind after a reload doesn't stack a second set.
        fields.removeAllViews();
        for (Screen.Field field : screen.fields) {
            EditText input = new EditText(getContext());
            input.setHint(field.label);
            input.setText(field.value);
            // A null validation error clears the input's error mark.
            input.setError(field.validationError);
            fields.addView(input);
        }
        Screen.Action submit = ResourceHelper.getFirstSubmitAction(screen);
        Button button = requireView().findViewById(R.id.screen_submit);
        // With no submit action the button is hidden and its text set to null.
        button.setVisibility(submit == null ? View.GONE : View.VISIBLE);
        button.setText(submit == null ? null : submit.title);
    }

    // Copies what the user typed into the screen's fields.
    public void readInputs() {
        LinearLayout fields = requireView().findViewById(R.id.screen_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            // Child i pairs with field i because bind added them in that order.
            getScreen().fields.get(i).value = ((EditText) fields.getChildAt(i)).getText().toString();
        }
    }

    public void postForm() {
        readInputs();
        setProgressVisible(true);
        Screen screen = getScreen();
        // Same post as ScreenActivity.submit, so the screen must have a submit action.
        AuthRequestLauncher.submit(ResourceHelper.getFirstSubmitAction(screen).uri, screen.getScreenAsForm(), ConsumerLoginResult.class,
                new FragmentScreenDataHandler<ConsumerLoginResult, ScreenBaseFragment>(this));
    }

    public void showMessage(String message) {
        ((TextView) requireView().findViewById(R.id.screen_message)).setText(message);
    }

    public void setProgressVisible(boolean visible) {
        requireView().findViewById(R.id.screen_progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void scrollToFirstListItemThatHasInputValidationError() {
        LinearLayout fields = requireView().findViewById(R.id.screen_fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (getScreen().fields.get(i).validationError != null) {
                ((ScrollView) requireView()).smoothScrollTo(0, fields.getTop() + fields.getChildAt(i).getTop());
                fields.getChildAt(i).requestFocus();
                // Stops at the first field with an error; with none, nothing scrolls or takes
                // focus.
                return;
            }
        }
    }

    public void postNextLinkedResourceIfNecessaryOtherwiseComplete(List<File> files, String errorMessage, ConsumerLoginResult result) {
        // The activity does the posting on its own thread and handles cleanup and the next screen.
        getOwningActivity().uploadFileSlots(files, errorMessage, result);
    }
}
