// Stand-in for Google Play services' Task: every Task here is already complete, with a result or an exception.
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isComplete() { return true; }
    public boolean isCanceled() { return false; }
    public boolean isSuccessful() { return exception == null; }
    /**
     * Null when failed, where Play services throws instead.
     */
    public TResult getResult() { return result; }
    public Exception getException() { return exception; }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        // Runs here at once; Play services posts it to the main thread.
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }
}
