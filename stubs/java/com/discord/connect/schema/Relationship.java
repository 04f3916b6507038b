// Stand-in for the Discord SDK: the user's relationship with another user (friend, blocked, ...).
package com.discord.connect.schema;

public class Relationship {
    public final User user;

    public Relationship(User user) {
        this.user = user;
    }
}
