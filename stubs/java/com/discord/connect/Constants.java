// Stand-in for the Discord SDK: the Discord app's package name.
package com.discord.connect;

public class Constants {
    public static final String DISCORD_PACKAGE_NAME = "com.discord";
}
