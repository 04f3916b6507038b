package com.calteza.module_launcher;

import android.app.Application;

import bq.ccs;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start: Robolectric boots BaseApplication from the manifest; this prints what it did.
 * Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application = " + app.getClass().getName());
        System.out.println("[start] ccs portrait packageName = " + ccs.get_portrait_string("packageName"));
        System.out.println("[start] UseLauncher = " + LauncherConfig.getInstance().UseLauncher);
        File log = new File(app.getFilesDir(), "launcher/normal.log");
        System.out.println("[start] " + log + ":");
        System.out.print(new String(Files.readAllBytes(log.toPath())));
    }

    public static void main(String[] args) {
        System.exit(JUnitCore.runClasses(AppStart.class).wasSuccessful() ? 0 : 1);
    }
}
