/*
 * Walks through the app's start in order and prints what each step left behind, without asserting
 * anything. The order matters: the calendar provider is registered before the activity is built,
 * and the main looper is idled after Agree is clicked so that the dialog's listener runs before
 * the sampler and calendar are read.
 */
package com.calteza.module_launcher;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import bq.ccs;

import com.android.providers.calendar.CalendarProvider;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.welvatix.Common.HOKCalendarReminderUtils;
import com.welvatix.Common.SGameUtility;
import com.welvatix.Helper.CrashSightHelper;
import com.welvatix.sgameGlobal.resources.R;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start: Robolectric boots BaseApplication from the manifest, then the launcher activity
 * (the game screen, which waits behind the license dialog until Agree); this prints what it did.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application = " + app.getClass().getName());
        // Only the last "init " line matters, because the record file can hold earlier runs;
        // substring starts there and split keeps that one line.
        String record = new String(Files.readAllBytes(new File(System.getProperty("bq.ccs.record")).toPath()));
        System.out.println("[start] ccs record: " + record.substring(record.lastIndexOf("init ")).split("\n")[0]);
        System.out.println("[start] ccs portrait packageName = " + ccs.get_portrait_string("packageName"));
        System.out.println("[start] UseLauncher = " + LauncherConfig.getInstance().UseLauncher);
        File log = new File(app.getFilesDir(), "launcher/normal.log");
        System.out.println("[start] " + log + ":");
        System.out.print(new String(Files.readAllBytes(log.toPath())));

        // The device's calendar provider, which the game's reminders use.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        // The activity class comes from the manifest's launch intent rather than a fixed class, so
        // the check follows whatever the manifest declares as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() runs the activity through create, start and resume, which is when the license
        // dialog is shown.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        System.out.println("[start] launcher activity = " + activity.getClass().getName());
        System.out.println("[start] CrashSight = " + CrashSightHelper.getInstance().type);
        // The license dialog is taken to be the most recent dialog shown.
        Dialog license = ShadowDialog.getLatestDialog();
        System.out.println("[start] license dialog showing = " + license.isShowing() + ", title \""
                + ((TextView) license.findViewById(R.id.title)).getText() + "\"");
        System.out.println("[start] GCloud lifecycle before Agree = " + GCloudAppLifecycle.Instance.events);
        license.findViewById(R.id.yes).performClick();
        // Clicking Yes dismisses the dialog, and the listener that starts the game runs only once
        // the main looper is idled.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        System.out.println("[start] Agree: dialog showing = " + license.isShowing()
                + ", GCloud observers = " + GCloudAppLifecycle.Instance.observers
                + ", lifecycle = " + GCloudAppLifecycle.Instance.events);
        // The sampler runs on its own thread, so the pause gives it time to publish pssTotal and
        // cpuUsage.
        Thread.sleep(1500);
        System.out.println("[start] sampler: pssTotal = " + SGameUtility.pssTotal + " MB, cpuUsage = "
                + SGameUtility.cpuUsage + " %");
        // The event starts one day ahead (86,400,000 ms) and lasts one hour (3,600,000 ms).
        long start = System.currentTimeMillis() + 86_400_000L;
        System.out.println("[start] calendar reminder \"Season end\" -> "
                + HOKCalendarReminderUtils.addCalendarEvent(activity, "Season end", "", start, start + 3_600_000L, 5)
                + ", found -> " + HOKCalendarReminderUtils.IsHaveCalendarEvent(activity, "Season end"));
    }

    /**
     * Lets the class run without Maven; the exit status is 0 only if the test passed.
     */
    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }
}
