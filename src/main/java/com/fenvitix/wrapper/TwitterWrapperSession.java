/*
 * Immutable value holding the token, secret, user id and user name of a signed-in Twitter user. It
 * is built either from the SDK's TwitterSession or from four strings, such as those a web login
 * yields, and it offers only getters.
 */
package com.fenvitix.wrapper;

import com.twitter.sdk.android.core.TwitterSession;

/** A signed-in Twitter user, from the SDK's session or from the web login page's result. */
public class TwitterWrapperSession {
    private final String authToken;
    private final String authTokenSecret;
    private final String userId;
    private final String userName;

    public TwitterWrapperSession(TwitterSession session) {
        // The SDK's numeric user id becomes a decimal string, so both constructors store ids the
        // same way. A null session throws NullPointerException here.
        this(session.getToken(), session.getSecret(), String.valueOf(session.getUserId()), session.getUserName());
    }

    public TwitterWrapperSession(String authToken, String authTokenSecret, String userId, String userName) {
        this.authToken = authToken;
        this.authTokenSecret = authTokenSecret;
        this.userId = userId;
        this.userName = userName;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAuthTokenSecret() {
        return authTokenSecret;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
