// Stand-in for the Twitter Kit SDK: Result, the data a successful SDK call returns.
package com.twitter.sdk.android.core;

public class Result<T> {
    public final T data;

    public Result(T data) {
        this.data = data;
    }
}
