// Stand-in for the Discord SDK: what an OAuth2 login asks for (app, redirect, scopes).
package com.discord.connect.auth;

import java.util.List;

public class OAuth2Request {
    public final long clientId;
    public final String redirectUri;
    public final List<Scope> scopes;

    public OAuth2Request(long clientId, String redirectUri, List<Scope> scopes) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
    }
}
