// Stand-in for the Huawei HMS task API: the answer of a billing call, complete when returned.
package com.huawei.hmf.tasks;

public class Task<TResult> {
    private final TResult mResult;
    private final Exception mError;

    private Task(TResult result, Exception error) {
        mResult = result;
        mError = error;
    }

    public static <T> Task<T> succeeded(T result) {
        return new Task<>(result, null);
    }

    public static <T> Task<T> failed(Exception error) {
        return new Task<>(null, error);
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (mError == null) {
            listener.onSuccess(mResult);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (mError != null) {
            listener.onFailure(mError);
        }
        return this;
    }

    /** A task here is complete when handed out, so it is never canceled. */
    public Task<TResult> addOnCanceledListener(OnCanceledListener listener) {
        return this;
    }
}
