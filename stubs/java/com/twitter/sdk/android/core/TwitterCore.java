// Stand-in for the Twitter Kit SDK: TwitterCore and its session manager (the signed-in user, in memory).
package com.twitter.sdk.android.core;

public class TwitterCore {
    private static TwitterCore sInstance;
    private final SessionManager sessionManager = new SessionManager();

    public static synchronized TwitterCore getInstance() {
        if (sInstance == null) {
            Twitter.config();
            sInstance = new TwitterCore();
        }
        return sInstance;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public static class SessionManager {
        private TwitterSession activeSession;

        public synchronized TwitterSession getActiveSession() {
            return activeSession;
        }

        public synchronized void setActiveSession(TwitterSession session) {
            // A null session is stored here; Twitter Kit refuses it with IllegalArgumentException.
            activeSession = session;
        }

        public synchronized void clearActiveSession() {
            activeSession = null;
        }
    }
}
