/*
 * Robolectric checks of game utility code: CustomVideo keeping its aspect while it measures,
 * FileDecompressor task ids and the report each task sends to UnityPlayer, the SGameUtility memory
 * and CPU sampler thread, and HOKCalendarReminderUtils working against a registered calendar
 * content provider. The decompressor and the sampler work on threads they start themselves. Their
 * tests therefore poll shared state with short sleeps, up to about five seconds, instead of
 * joining anything.
 */
package com.welvatix.Common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.view.View.MeasureSpec;

import com.android.providers.calendar.CalendarProvider;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * The width spec is always 100 exactly and is ignored, as the width is chosen from the height.
     * The height must come back unchanged, and the returned width shows which aspect the view
     * used.
     */
    private static int measuredWidthAt(CustomVideo video, int height) {
        video.measure(MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        assertEquals(height, video.getMeasuredHeight());
        return video.getMeasuredWidth();
    }

    // G1 video view keeps its aspect
    @Test
    public void videoWidthFollowsTheStoredAspectAndIgnoresZeros() {
        CustomVideo video = new CustomVideo(context);
        // Before any size is set, a height of 720 gives a width of 1680, a 7:3 aspect.
        assertEquals(1680, measuredWidthAt(video, 720));
        // A size with a zero in either dimension is ignored, so the width stays at 1680.
        video.SetVideoSize(1920, 0);
        video.SetVideoSize(0, 1080);
        assertEquals(1680, measuredWidthAt(video, 720));
        video.SetVideoSize(1920, 1080);
        // 720 × 1920 / 1080 = 1280.
        assertEquals(1280, measuredWidthAt(video, 720));
    }

    // G2 decompress task
    @Test
    public void decompressTaskReportsItsResultToUnityOnce() throws Exception {
        File zip = File.createTempFile("patch", ".zip");
        // The file only needs to exist for the found task; it holds 64 zero bytes.
        Files.write(zip.toPath(), new byte[64]);
        String dest = zip.getParent();
        // A null source, a null destination or a zero third argument each give -1.
        assertEquals(-1, FileDecompressor.generateTaskID(null, dest, 16, "salt"));
        assertEquals(-1, FileDecompressor.generateTaskID(zip.getPath(), null, 16, "salt"));
        assertEquals(-1, FileDecompressor.generateTaskID(zip.getPath(), dest, 0, "salt"));
        int found = FileDecompressor.generateTaskID(zip.getPath(), dest, 16, null);
        // A file that does not exist still gets an id; the task only fails when it runs.
        int missing = FileDecompressor.generateTaskID(zip.getPath() + ".gone", dest, 16, "salt");
        assertNotEquals(found, missing);

        UnityPlayer.messages.clear();
        FileDecompressor.decompressFileWithTaskId(found);
        FileDecompressor.decompressFileWithTaskId(missing);
        // Polls for up to 50 × 100 ms until both tasks have reported.
        for (int i = 0; i < 50 && UnityPlayer.messages.size() < 2; i++) {
            Thread.sleep(100);
        }
        // Reports take the form "object|method|taskId:result", with 0 for success and a negative
        // result, hence the ":-" prefix below, for failure.
        assertTrue(UnityPlayer.messages.contains("BootObj/WebViewSys|OnDecompressComplete|" + found + ":0"));
        String prefix = "BootObj/WebViewSys|OnDecompressComplete|" + missing + ":-";
        assertTrue(UnityPlayer.messages.stream().anyMatch(m -> m.startsWith(prefix)));

        // a finished id and an unknown id do nothing
        FileDecompressor.decompressFileWithTaskId(found);
        // This id was never generated.
        FileDecompressor.decompressFileWithTaskId(missing + 1000);
        // Gives any unwanted report time to arrive; the count must stay at the two reports from
        // the first runs.
        Thread.sleep(300);
        assertEquals(2, UnityPlayer.messages.size());
    }

    /**
     * Finds the sampler thread by its name, "GetDeviceInfo"; returns null if no thread by that
     * name is alive.
     */
    private static Thread sampler() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().equals("GetDeviceInfo")) {
                return t;
            }
        }
        return null;
    }

    // G3 memory and CPU sampler
    @Test
    public void samplerPublishesPssAndCpuUntilStopped() throws Exception {
        // Sets -1 first, so the wait below only ends on values the sampler has written.
        SGameUtility.pssTotal = -1;
        SGameUtility.cpuUsage = -1;
        SGameUtility.startSampling();
        // the first CPU reading is only a baseline: usage appears about a second later
        for (int i = 0; i < 50 && (SGameUtility.cpuUsage < 0 || SGameUtility.pssTotal < 0); i++) {
            Thread.sleep(100);
        }
        assertTrue(SGameUtility.pssTotal >= 0);
        // CPU usage is a percentage from 0 to 100.
        assertTrue(SGameUtility.cpuUsage >= 0 && SGameUtility.cpuUsage <= 100);

        // The thread is found before stopping, because once it exits it no longer appears among
        // the live threads.
        Thread thread = sampler();
        SGameUtility.stopSampling();
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    /**
     * Counts every row in the given calendar table; try-with-resources closes the cursor.
     */
    private static int count(Context context, String table) {
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.android.calendar/" + table),
                null, null, null, null)) {
            return c.getCount();
        }
    }

    // G4 calendar reminders
    @Test
    public void addFindAndDeleteCalendarEvents() {
        // Without this registration the calendar calls return -102, as the next test shows.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarProvider.AUTHORITY);
        // another account's calendar, listed first: the game makes and uses its own
        ContentValues other = new ContentValues();
        other.put("account_name", "friend@mail.example");
        // After the two adds there are two calendars, this one and one the game created, so both
        // events share the game's own calendar.
        context.getContentResolver().insert(Uri.parse("content://com.android.calendar/calendars"), other);
        long start = 1_800_000_000_000L;
        // The last argument is not used as the reminder minutes directly: the rows read back in
        // insert order are 10 for this event and 1440 for the next.
        assertEquals(0, HOKCalendarReminderUtils.addCalendarEvent(context, "Raid", "Guild raid", start, start + 3_600_000, 2));
        assertEquals(0, HOKCalendarReminderUtils.addCalendarEvent(context, "Arena", "Season end", start, start + 60_000, 9));
        assertEquals(2, count(context, "calendars"));
        try (Cursor c = context.getContentResolver().query(Uri.parse("content://com.android.calendar/reminders"),
                new String[] {"minutes"}, null, null, "_id")) {
            c.moveToFirst();
            assertEquals(10, c.getInt(0));
            c.moveToNext();
            assertEquals(1440, c.getInt(0));
        }

        // 1 means the event was found; after deletion the same query returns -105.
        assertEquals(1, HOKCalendarReminderUtils.IsHaveCalendarEvent(context, "Raid"));
        assertEquals(0, HOKCalendarReminderUtils.deleteCalendarEvent(context, "Raid"));
        assertEquals(-105, HOKCalendarReminderUtils.IsHaveCalendarEvent(context, "Raid"));
        assertEquals(1, HOKCalendarReminderUtils.IsHaveCalendarEvent(context, "Arena"));
    }

    @Test
    public void calendarCallsFailWithoutContextOrProvider() {
        // A null context gives -101 from all three calls.
        assertEquals(-101, HOKCalendarReminderUtils.addCalendarEvent(null, "Raid", "", 0, 0, 0));
        assertEquals(-101, HOKCalendarReminderUtils.IsHaveCalendarEvent(null, "Raid"));
        assertEquals(-101, HOKCalendarReminderUtils.deleteCalendarEvent(null, "Raid"));
        // no calendar provider registered
        assertEquals(-102, HOKCalendarReminderUtils.IsHaveCalendarEvent(context, "Raid"));
        assertEquals(-102, HOKCalendarReminderUtils.deleteCalendarEvent(context, "Raid"));
    }
}
