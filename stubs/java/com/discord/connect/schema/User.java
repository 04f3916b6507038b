// Stand-in for the Discord SDK: a Discord user.
package com.discord.connect.schema;

public class User {
    public final long id;
    public final String username, avatar;

    public User(long id, String username, String avatar) {
        this.id = id;
        this.username = username;
        this.avatar = avatar;
    }
}
