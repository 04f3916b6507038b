// Stand-in for the Twitter Kit SDK: TwitterException, why an SDK call failed.
package com.twitter.sdk.android.core;

public class TwitterException extends RuntimeException {
    public TwitterException(String message) {
        super(message);
    }
}
