/*
 * Checks what BaseApplication did when Robolectric created it, using the ccs portrait,
 * LauncherConfig, DCMManager and the ccs record file. It then calls onCreate a second time to show
 * that the BQ setup runs only once per process.
 */
package com.calteza.module_launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import bq.ccs;

import com.calteza.module_launcher.DCMPS.DCMManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApplicationTest {
    // S1 app start
    @Test
    public void startInitialisesCcsLoggerAndDcmOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BaseApplication);
        assertEquals(app.getPackageName(), ccs.get_portrait_string("packageName"));
        // launcher_enable=true in the test's CCS settings
        assertTrue(LauncherConfig.getInstance().UseLauncher);
        assertTrue(DCMManager.getInstance().isInitialized());
        // the build gives bq.port=18080; CCS's stand-in records the address it was handed
        String record = new String(Files.readAllBytes(new File(System.getProperty("bq.ccs.record")).toPath()));
        assertTrue(record.contains("init 127.0.0.1:18080\n"));

        // A second onCreate must not log "BQ init" again.
        app.onCreate();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "launcher/normal.log").toPath()));
        // The -1 limit keeps trailing empty pieces, so the piece count minus one is the number of
        // matches: one match gives 2 pieces, hence 1.
        assertEquals(1, log.split("BaseApplication: BQ init", -1).length - 1);
        assertTrue(log.contains("[profiler] ApplicationInit: "));
    }
}
