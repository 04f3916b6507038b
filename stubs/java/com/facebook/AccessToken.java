// Stand-in for the Facebook SDK: the access token a login hands back.
package com.facebook;

public final class AccessToken {
    private final String token;
    private final String graphDomain;

    public AccessToken(String token, String graphDomain) {
        this.token = token;
        this.graphDomain = graphDomain;
    }

    public String getToken() {
        return token;
    }

    public String getGraphDomain() {
        return graphDomain;
    }
}
