package app.safetynet.verify;

/**
 * The object received by {@link ResultCallback} as result of any operation.
 * It has attributes {@link ResponseStatus#isSuccess()},
 * which is important in the VerifyApps.
 *
 * @param <T> sub class of{@link ResponseStatus}.
 */
public class TaskResult<T extends ResponseStatus> {

    private T result;

    /**
     * Package-private, so only this package's client creates results.
     */
    TaskResult() {
    }

    /**
     * Returns the result of completed task.
     */
    protected T getResult() {
        return result;
    }

    /**
     * Sets the result in callback on completed task.
     *
     * @param result
     */
    protected void setResult(T result) {
        this.result = result;
    }

    /**
     * Returns the response status of completed task.
     *
     * @return True=success, False=failure.
     */
    public boolean isSuccess() {
        // Requires setResult to have been called first. The client sets a status on every path
        // before calling back.
        return this.result.isSuccess();
    }
}
