// Stand-in for the LINE SDK: the API client of one LINE channel.
package com.linecorp.linesdk.api;

public class LineApiClient {
    LineApiClient() {
    }

    /**
     * Logs the channel's user out. The stand-in keeps no token on the device (the game keeps the
     * one the login handed back), so there is no token to revoke.
     */
    public void logout() {
    }
}
