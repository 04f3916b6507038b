/*
 * Runs the SDK end to end under Robolectric: a built activity initialises INTLSDK, and one
 * observer prints every result with its observer id and sequence id. Each call's returned sequence
 * id is also printed, so a call can be matched with its result. The WhatsApp share is made twice,
 * before and after a package is put into the shadow package manager, and the Intent the second
 * share started is read back.
 */
package com.fenvitix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.tool.INTLTools;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The game's part of the SDK: initialise with an activity, call one channel, print the results by observer id. */
@RunWith(RobolectricTestRunner.class)
public class SdkExample {
    @Test
    public void start() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.initialize(activity);
        INTLSDK.setObserver((observerId, result, seqId) ->
                System.out.println("[sdk] observer " + observerId + " seq " + seqId + ": " + result));

        INTLFriendReqInfo text = new INTLFriendReqInfo();
        text.type_ = 10000;
        text.description_ = "Join my team!";
        System.out.println("[sdk] share to WhatsApp (not installed), seq " + INTLSDK.share("WhatsApp", text));

        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        shadowOf(activity.getPackageManager()).installPackage(whatsApp);
        System.out.println("[sdk] share to WhatsApp (installed), seq " + INTLSDK.share("WhatsApp", text));
        // getNextStartedActivity returns null when nothing was started, so the next line depends
        // on the installed share having started an activity.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        System.out.println("[sdk] started " + sent.getAction() + " to " + sent.getPackage()
                + " text \"" + sent.getStringExtra(Intent.EXTRA_TEXT) + "\"");
        System.out.println("[sdk] query WhatsApp friends, seq " + INTLSDK.queryFriends("WhatsApp", 0, 10, false));
        System.out.println("[sdk] INTLTools.getIpByHost(localhost) = " + INTLTools.getIpByHost("localhost"));
    }

    public static void main(String[] args) {
        // Lets the test run as a plain program; the exit status is 0 only when every test passed.
        System.exit(JUnitCore.runClasses(SdkExample.class).wasSuccessful() ? 0 : 1);
    }
}
