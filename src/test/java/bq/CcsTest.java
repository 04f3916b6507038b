/*
 * Drives ccs through its whole lifecycle in one test: init and connect, portraits, settings, the
 * id, the two send paths, then drop and uninit. Every call that reaches the server side is
 * appended as a line to the file named by the bq.ccs.record property. The closing asserts check
 * the exact order of those lines.
 */
package bq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CcsTest {
    // L3 ccs
    @Test
    public void portraitsSettingsIdAndSends() throws Exception {
        assertTrue(ccs.init("127.0.0.1", 18091));
        ccs.connect("127.0.0.1", 18092);
        ccs.on_pause(true);
        ccs.update_portrait("level", 12L);
        ccs.update_portrait("ratio", 0.5, false);
        ccs.update_portrait("hero", "archer");
        // Portraits read back as strings whatever type they were stored with: the long 12 gives
        // "12" and the double 0.5 gives "0.5".
        assertEquals("12", ccs.get_portrait_string("level"));
        assertEquals("0.5", ccs.get_portrait_string("ratio"));
        assertEquals("archer", ccs.get_portrait_string("hero"));
        ccs.print_portrait();

        assertEquals(42, ccs.get_settings_value_integer("test.integer", 0));
        // A key missing from the settings returns the default that was passed in, here 7.
        assertEquals(7, ccs.get_settings_value_integer("absent", 7));
        assertTrue(ccs.get_settings_value_bool("launcher_enable", false));
        assertEquals(2.5, ccs.get_settings_value_decimal("test.decimal", 0), 0);
        assertEquals("hello", ccs.get_settings_value_string("test.string", null));
        assertTrue(ccs.has_settings_key("test.string"));
        assertFalse(ccs.has_settings_key("absent"));
        // The id is 32 characters long and stays the same between calls.
        assertEquals(32, ccs.get_bq_id().length());
        assertEquals(ccs.get_bq_id(), ccs.get_bq_id());

        // Keys and byte arrays are paired by index, so one call records one "http type=3" line for
        // each pair.
        ccs.send_to_http_server(3, new String[]{"k1", "k2"}, new byte[][]{"one".getBytes(), "two".getBytes()});
        ccs.send_to_report_server("stats", "{\"a\":1}");

        ccs.drop();
        // After drop, a portrait that was set before reads as an empty string.
        assertEquals("", ccs.get_portrait_string("level"));
        assertTrue(ccs.uninit());
        String record = new String(Files.readAllBytes(new File(System.getProperty("bq.ccs.record")).toPath()));
        assertTrue(record.contains("init 127.0.0.1:18091\nconnect 127.0.0.1:18092\non_pause 1\n"));
        // These lines must come in the order of the calls, with uninit last.
        assertTrue(record.contains("http type=3 k1=one\nhttp type=3 k2=two\nreport stats {\"a\":1}\nuninit\n"));
    }
}
