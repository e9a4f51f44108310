/*
 * Fetches the Screen named by the intent's link on every creation, binds it into the fragment and
 * rebuilds the action bar so its one item matches the screen's first submit action. The field
 * screen is the shared state: bindFragmentScreen sets it, and the menu, submit and upload cleanup
 * read it, so a submit needs a bound screen. Progress is shown before each request and hidden by
 * binding, by any dialog, or by the upload's end. uploadFileSlots posts files on its own thread
 * and returns to the main thread for every view or dialog change.
 */
package com.belsavik.mobilebenefits.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.belsavik.mobilebenefits.bex.R;
import com.belsavik.mobilebenefits.dialog.ErrorDialogFragment;
import com.belsavik.mobilebenefits.handler.ConsumerLoginScreenHandler;
import com.belsavik.mobilebenefits.navigation.ScreenIntents;
import com.belsavik.mobilebenefits.request.AuthRequestLauncher;
import com.belsavik.mobilebenefits.request.DataResult;
import com.belsavik.mobilebenefits.request.FragmentDataHandler;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.ConsumerLoginResult;
import com.belsavik.mobilebenefits.webservice.datacontract.consumer.Screen;
import com.belsavik.mobilebenefits.webservice.datacontract.helper.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Loads its Screen from the benefits server and shows it in its fragment. Its submit (the action
 * bar's item) posts the screen's form and hands the answer to ConsumerLoginScreenHandler.
 */
public class ScreenActivity extends BaseScreenActivity {
    /**
     * The last Screen bound; null until the first load succeeds, which onCreateOptionsMenu checks
     * for but submit and the upload cleanup do not.
     */
    private Screen screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every creation, including re-creation with saved state, since the screen is
        // never saved and is always fetched again.
        loadScreen();
    }

    // The link the screen was opened with.
    protected Uri getScreenUri() {
        // Protected so a subclass can load from another link; loadScreen reads it again on every
        // load.
        return ScreenIntents.getUri(this);
    }

    // The fragment shows its progress until the screen is bound.
    private void loadScreen() {
        // String.valueOf gives the text null for a missing Uri instead of throwing here.
        AuthRequestLauncher.launch(String.valueOf(getScreenUri()), Screen.class, false, new FragmentDataHandler<Screen, ScreenActivity>(this) {
            @Override
            public void handleGetDataIsSuccessful(DataResult<Screen> result, ScreenActivity activity) {
                // Passing false binds without fetching again, so a successful load never starts
                // another load.
                activity.updateScreen(result.data, false);
            }

            @Override
            public void handleGetDataIsUnsuccessful(DataResult<Screen> result, ScreenActivity activity) {
                // The error dialog also hides the progress, through the override of
                // showDialogFragment.
                activity.handleObjectFromUnsuccessfulRequest(result);
            }
        }, null);
    }

    public Screen getCurrentScreen() {
        return screen;
    }

    // Shows the screen; reload fetches it again from the server afterwards.
    public void updateScreen(Screen screen, boolean reload) {
        bindFragmentScreen(screen);
        // With reload, the screen just bound stays visible under the progress while a fresh copy
        // loads; that load's success calls back here with false, which ends the cycle.
        if (reload) {
            showProgress();
            loadScreen();
        }
    }

    public void bindFragmentScreen(Screen screen) {
        this.screen = screen;
        getScreenFragment().bind(screen);
        // The field is stored above before this, because invalidateOptionsMenu leads to
        // onCreateOptionsMenu, which reads it to pick the submit item.
        invalidateOptionsMenu();
        hideProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // With no screen yet, or a screen without a submit action, no item is added and the bar
        // stays empty.
        Screen.Action submit = screen == null ? null : ResourceHelper.getFirstSubmitAction(screen);
        if (submit != null) {
            menu.add(submit.title).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item means submit, since the only item added here is the submit action.
        submit();
        return true;
    }

    public void submit() {
        // Typed values go into the screen's fields first, so getScreenAsForm posts what the user
        // entered.
        getScreenFragment().readInputs();
        showProgress();
        // The menu item only exists when a submit action was found, so getFirstSubmitAction is
        // expected to return one here.
        AuthRequestLauncher.submit(ResourceHelper.getFirstSubmitAction(screen).uri, screen.getScreenAsForm(), ConsumerLoginResult.class,
                new ConsumerLoginScreenHandler<ConsumerLoginResult, ScreenActivity>(this));
    }

    public void showMessage(String message) {
        getScreenFragment().showMessage(message);
    }

    public void showProgress() {
        getScreenFragment().setProgressVisible(true);
    }

    public void hideProgress() {
        getScreenFragment().setProgressVisible(false);
    }

    // A dialog ends the wait for an answer.
    @Override
    public void showDialogFragment(ErrorDialogFragment fragment) {
        hideProgress();
        super.showDialogFragment(fragment);
    }

    public void showValidationErrors() {
        hideProgress();
        getScreenFragment().scrollToFirstListItemThatHasInputValidationError();
    }

    public String getPostLinkedResourceUnsuccessfulMessage(String content) {
        // Exactly UploadIdvDocuments picks the ID document failure text; any other value, null
        // included, picks the receipts one, since equals is called on the literal.
        return getString("UploadIdvDocuments".equals(content) ? R.string.all_uploadidvfailed : R.string.all_uploadreceiptsfailed);
    }

    /**
     * Posts each file to the result's linked resource and then its finalize link, off the main
     * thread; then opens the result's link or shows its message. A failure shows errorMessage.
     */
    public void uploadFileSlots(List<File> files, String errorMessage, ConsumerLoginResult result) {
        showProgress();
        new Thread(() -> {
            // Stays true when there is no linked resource, so that case skips every post and goes
            // straight to cleanup and the result's link or message.
            boolean uploaded = true;
            try {
                if (result.linkedResourceUriAsText != null) {
                    // Files are sent one by one in list order, each read whole into memory; the
                    // first IOException in the loop skips the remaining files and the finalize
                    // post.
                    for (File file : files) {
                        AuthRequestLauncher.send(result.linkedResourceUriAsText, Files.readAllBytes(file.toPath()), null);
                    }
                    if (result.getFinalizeUri() != null) {
                        // Sent only after every file went through, with an empty JSON object as
                        // its body.
                        AuthRequestLauncher.send(result.getFinalizeUri(), "{}".getBytes(), null);
                    }
                }
            } catch (IOException e) {
                uploaded = false;
            }
            // Copied into a final local because the lambda below can only capture effectively
            // final variables.
            final boolean done = uploaded;
            runOnUiThread(() -> {
                if (!done) {
                    ErrorDialogFragment dialog = new ErrorDialogFragment();
                    dialog.setMessage(errorMessage);
                    showDialogFragment(dialog);
                    // Returning here skips the cleanup, so on failure the slots keep their local
                    // files for another try.
                    return;
                }
                hideProgress();
                // Local copies are removed only once the upload has succeeded.
                deleteAndUnreserveManagedFileSlotsForScreen(screen);
                if (result.hasLinkUri()) {
                    // The next screen opens with no screen type; without a link the result's
                    // message shows in this screen's fragment instead.
                    openScreen(Uri.parse(result.link.uri), result.link.screenTitle, null, NavigationSource.Other);
                } else {
                    showMessage(result.getMessage());
                }
            });
        }).start();
    }

    // Deletes the files attached to the screen's slots and frees the slots.
    public void deleteAndUnreserveManagedFileSlotsForScreen(Screen screen) {
        // Only slots holding a local file are touched; their path is cleared even if the delete
        // returns false.
        for (Screen.FileSlot slot : screen.uploadSlots) {
            if (slot.localPath != null) {
                new File(slot.localPath).delete();
                slot.localPath = null;
            }
        }
    }

    public void onSubmitSucceeded() {
        // Marks the result OK but keeps this screen open, unlike finishSuccessfully.
        setResult(RESULT_OK);
    }

    public void finishSuccessfully() {
        setResult(RESULT_OK);
        finish();
    }

    // Shows the server's message for the failed request, or a general one.
    public void handleObjectFromUnsuccessfulRequest(DataResult<?> result) {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        // Falls back to the general failure text when there is no response or it carries no
        // message.
        boolean hasMessage = result.response != null && result.response.getMessage() != null;
        dialog.setMessage(hasMessage ? result.response.getMessage() : getString(R.string.all_requestfailed));
        showDialogFragment(dialog);
    }

    public void handleUnknownFailure() {
        ErrorDialogFragment dialog = new ErrorDialogFragment();
        dialog.setMessage(getString(R.string.all_unknownerror));
        showDialogFragment(dialog);
    }

    public void handlePostFragmentFormUnsuccessful(Screen screen) {
        // Whatever screen the failed post returned, the user sees the general unknown-error
        // dialog.
        handleUnknownFailure();
    }
}
