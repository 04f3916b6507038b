/*
 * Holds the Discord app id and builds the OAuth2 redirect URI from it.
 */
package com.fenvitix.common;

/**
 * The Discord app id (DISCORD_APP_ID) and the OAuth2 redirect a login comes back through; the
 * manifest declares DiscordCallbackActivity for this scheme.
 */
public class DiscordConstants {
    /**
     * Read once, when the class is loaded.
     */
    public static final long CLIENT_ID = DiscordUtil.getDiscordAPPID();

    public static String getCallbackUriClient() {
        return "discord-" + CLIENT_ID + "://authorize/callback";
    }
}
