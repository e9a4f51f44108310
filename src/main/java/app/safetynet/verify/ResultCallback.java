package app.safetynet.verify;

/**
 * The callback to listen for the VerifyApps operation result.
 *
 * @param <TResult> The type send to the listeners.
 */

public interface ResultCallback<TResult> {

    /**
     * This function will be called when the associated operation has completed.
     *
     * @param result
     */
    void onResult(TResult result);
}
