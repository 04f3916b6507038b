/*
 * Two-way result of a login: a session on success, or an error code and message on failure.
 */
package com.fenvitix.wrapper;

/** The answer of a Twitter login, from the SDK or the web page, as TwitterWrapper hands it on. */
public interface TwitterWrapperCallback {
    void onSuccess(TwitterWrapperSession session);

    void onFailure(int errorCode, String errorMsg);
}
