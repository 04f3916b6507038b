/*
 * Checks the launcher and miverio_log loggers from the outside, by what they print to System.out
 * and what they write under the app's files directory. Each log call returns whether any appender
 * took the line. The @After method puts both switches back to _default, so a config changed by one
 * test does not carry into the next.
 */
package bq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A file that was never written reads as "", so asserting that some text is absent still works
     * before the first write.
     */
    private String read(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        return file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
    }

    @After
    public void restoreConfigs() {
        new launcher().set_log_switch(launcher.enum_launcher_switch._default);
        new miverio_log().set_log_switch(miverio_log.enum_miverio_log_switch._default);
    }

    // L1 launcher log
    @Test
    public void launcherLogGoesToConsoleAndTextFileByLevel() throws Exception {
        PrintStream console = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Console output is captured by swapping System.out, and the finally block restores it
        // even when an assert fails.
        System.setOut(new PrintStream(out, true));
        try {
            // The {} placeholders are filled in order, so 3 and "game" give "tick 3 of game".
            assertTrue(launcher.log_i(launcher.logic.tick, "tick {} of {}", 3, "game"));
            assertTrue(launcher.log_v("verbose {}", "only on the console"));
        } finally {
            System.setOut(console);
        }
        assertTrue(out.toString().contains("[launcher_logger] [logic.tick] tick 3 of game"));
        assertTrue(out.toString().contains("verbose only on the console"));
        String file = read("launcher/normal.log");
        assertTrue(file.contains("[logic.tick] tick 3 of game"));
        // The verbose line reaches the console but not normal.log, so the text file appender does
        // not take the verbose level.
        assertFalse(file.contains("only on the console"));
    }

    @Test
    public void setLogSwitchReappliesTheConfig() throws Exception {
        // With text_file disabled, an error line is dropped from normal.log.
        launcher.get_logger().set_appenders_enable("text_file", false);
        launcher.log_e(launcher.test, "while disabled");
        // max is out of range: ignored, but the config is applied again
        new launcher().set_log_switch(launcher.enum_launcher_switch.max);
        launcher.log_e(launcher.test, "after the switch");
        String file = read("launcher/normal.log");
        assertFalse(file.contains("while disabled"));
        // Only the line logged after set_log_switch reaches the file, which shows the switch
        // applied the config again.
        assertTrue(file.contains("after the switch"));
    }

    @Test
    public void categoriesMaskAndPlaceholders() throws Exception {
        // One text-file appender for info only, masked to the logic category and writing
        // launcher/masked.log.
        logger.reset_config("launcher_logger", "appenders_config.a.type=text_file\n"
                + "appenders_config.a.levels=[info]\nappenders_config.a.file_name=launcher/masked\n"
                + "appenders_config.a.categories_mask=[logic]\nlogger.appenders=[a]");
        // logic.touch passes the logic mask. There is one argument for two placeholders, so the
        // second {} is left as it is.
        assertTrue(launcher.log_i(launcher.logic.touch, "touch {} {}", 1));
        // tools is outside the mask, so no appender takes the line and the call returns false.
        assertFalse(launcher.log_i(launcher.tools, "tools are masked"));
        assertFalse(launcher.log_w(launcher.logic, "warning is not a level of the appender"));
        // Only the touch line was written, so the file has exactly one line.
        assertEquals(1, read("launcher/masked.log").split("\n").length);
        assertTrue(read("launcher/masked.log").contains("[logic.touch] touch 1 {}"));
    }

    // L2 miverio_log
    @Test
    public void updaterLogTakesCcsConfigAndPublishWritesOnlyCompressed() throws Exception {
        // Clearing sLogger makes the next log call build the logger again, and that rebuild reads
        // its config from the CCS setting.
        miverio_log.sLogger = null;
        // the CCS setting __logger__miverio_log_logger: warnings of "service" to miverio_log/from_ccs
        miverio_log.log_w(miverio_log.service, "from ccs {}", 1);
        miverio_log.log_w(miverio_log.game, "game is not in the mask");
        assertTrue(read("miverio_log/from_ccs.log").contains("from ccs 1"));
        assertFalse(read("miverio_log/from_ccs.log").contains("game is not"));

        // Under publish, debug is dropped and lines go only to the compressed file, so
        // bg_update.log stays empty.
        new miverio_log().set_log_switch(miverio_log.enum_miverio_log_switch.publish);
        miverio_log.log_d(miverio_log.game, "debug is left out");
        miverio_log.log_i(miverio_log.game, "published {}", 2);
        assertEquals("", read("miverio_log/bg_update.log"));
        File compressed = new File(app.getFilesDir(), "miverio_log/bg_update.logcompr");
        String text;
        // The .logcompr file is gzip data and is read back through GZIPInputStream.
        try (GZIPInputStream in = new GZIPInputStream(new FileInputStream(compressed))) {
            text = new String(in.readAllBytes());
        }
        assertTrue(text.contains("[game] published 2"));
        assertFalse(text.contains("debug is left out"));
    }
}
