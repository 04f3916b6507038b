// Stand-in for the Twitter Kit SDK: Twitter, the SDK's start-up with the app's config.
package com.twitter.sdk.android.core;

public class Twitter {
    private static TwitterConfig sConfig;

    public static void initialize(TwitterConfig config) {
        // Each call replaces the config here; Twitter Kit keeps only the first.
        sConfig = config;
    }

    /** The config handed to initialize; the SDK's other parts need it. */
    static TwitterConfig config() {
        if (sConfig == null) {
            throw new IllegalStateException("Must initialize Twitter before using it");
        }
        return sConfig;
    }
}
