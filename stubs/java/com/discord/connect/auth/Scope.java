// Stand-in for the Discord SDK: the OAuth2 scopes a login asks for.
package com.discord.connect.auth;

public enum Scope {
    IDENTIFY("identify"),
    RELATIONSHIPS_READ("relationships.read"),
    ACTIVITIES_WRITE("activities.write");

    private final String key;

    Scope(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
