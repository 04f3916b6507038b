// Stand-in for the Discord SDK: opens Discord's invite screen for the current activity with an Intent.
package com.discord.connect.managers;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.discord.connect.Constants;
import com.discord.connect.schema.Activity;

public class ActivitiesManagerExt {
    /** False when Discord is not installed or reports no activity with a party to invite to. */
    public static boolean shareAction(ActivitiesManager manager, android.app.Activity from, ActivitiesManager.ActionType type) {
        try {
            from.getPackageManager().getPackageInfo(Constants.DISCORD_PACKAGE_NAME, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        Activity current = manager.get();
        if (current == null || current.party == null) {
            return false;
        }
        Uri uri = Uri.parse("discord://activity/invite").buildUpon()
                .appendQueryParameter("action", type.name().toLowerCase())
                .appendQueryParameter("application_id", String.valueOf(current.applicationId))
                .appendQueryParameter("party_id", current.party.id).build();
        from.startActivity(new Intent(Intent.ACTION_VIEW, uri).setPackage(Constants.DISCORD_PACKAGE_NAME));
        return true;
    }
}
