/*
 * Robolectric tests of the background updater. miverio_manager.register_worker schedules a
 * periodic job, miverio_service runs it, a push message reschedules it and http_downloader fetches
 * files. The code under test is steered through system properties set in setUp: a record file it
 * appends progress lines to, a tick count, an optional error tick, the IPC lock file and a CCS
 * settings file. Tests assert the recorded lines. The work runs on other threads, so await polls
 * for up to 30 s. setUp also clears miverio_service's static running flag, so each test can start
 * the job anew.
 */
package miverio.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.PersistableBundle;

import bq.ccs;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tsf4g.apollo.Apollo;

import miverio.http_downloader;
import miverio.miverio_api;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
    /**
     * Names this class's static onWorkerStart as "class.method"; the running service is expected
     * to call it with itself as the context.
     */
    private static final String HOOK = "miverio.android.UpdaterTest.onWorkerStart";
    /**
     * Volatile so that a write made on another thread is seen by the test thread.
     */
    private static volatile Context hookContext;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private JobScheduler scheduler;
    private File record;
    private String settings;

    public static void onWorkerStart(Context context) {
        hookContext = context;
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        scheduler = app.getSystemService(JobScheduler.class);
        record = tmp.newFile("record.txt");
        // Every line the updater records goes to this file, which recorded() reads back.
        System.setProperty("miverio.bgupdater.record", record.getPath());
        // Two ticks, so a full run records "tick 1" and "tick 2".
        System.setProperty("miverio.bgupdater.ticks", "2");
        // Cleared because updaterErrorStopsLoop sets it, and system properties outlive a single
        // test.
        System.clearProperty("miverio.bgupdater.error_tick");
        gameExits();
        // Saved so tearDown can put it back after useSettings points it at a test file.
        settings = System.getProperty("bq.ccs.settings");
        // Each job runs in a new process on a device (onDestroy exits it): clear the once-per-process flag.
        Field running = miverio_service.class.getDeclaredField("running");
        running.setAccessible(true);
        ((AtomicBoolean) running.get(null)).set(false);
    }

    @After
    public void tearDown() {
        System.setProperty("bq.ccs.settings", settings);
    }

    // U1 register worker
    @Test
    public void registerWorkerSchedulesJobAndTakesGameLock() throws Exception {
        // Arguments: the CCS address, the port, and the hook the worker calls when it starts.
        miverio_manager.register_worker(app, "127.0.0.1", 8899, HOOK);

        // The job is always scheduled under id 1128.
        JobInfo job = scheduler.getPendingJob(1128);
        assertEquals(new ComponentName(app, miverio_service.class), job.getService());
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());
        assertEquals(120 * 60_000L, job.getIntervalMillis()); // bg_update.job_interval_minutes in CCS
        PersistableBundle extras = job.getExtras();
        assertEquals("127.0.0.1", extras.getString("ccs_addr"));
        assertEquals(8899, extras.getInt("ccs_port"));
        assertEquals(120, extras.getInt("job_interval_minutes"));
        assertEquals(HOOK, extras.getString("on_worker_start_callback"));
        // The interval is also saved in shared preferences.
        assertEquals(120, app.getSharedPreferences(miverio_manager.PREFERENCE_NAME, 0)
                .getInt(miverio_manager.JOB_INTERVAL_MINUTES_KEY, -1));

        int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        // The registered version code is stored as text;
        // changedVersionCodeStopsAndBadHookIsNotThrown overwrites it with "1" to force a mismatch.
        assertEquals(String.valueOf(versionCode), read(new File(app.getFilesDir(), "bu_registered_version_code.txt")));
        // "1" marks the game process; inside the job the value is "2".
        assertEquals("1", ccs.get_portrait_string("ProcessType"));
        assertTrue(FirebaseMessaging.getInstance().topics.contains(miverio_fcm_receiver.FCM_TOPIC));
        // Registering records and holds the game lock, so the updater cannot take its lock while
        // the game runs.
        assertFalse(miverio_api.api_bgupdater_ipc_try_lock_for_updater());
    }

    // U2 run the job
    @Test
    public void jobRunsUpdaterUntilFinishedOncePerProcess() throws Exception {
        miverio_service service = startJobAfterGameExits(HOOK);
        assertSame(service, hookContext);
        assertEquals("2", ccs.get_portrait_string("ProcessType"));
        awaitFinished(service);
        // "game_lock" comes from register_worker; the two ticks come from the ticks property, and
        // "finish" ends a full run.
        assertEquals(Arrays.asList("game_lock", "event BU_ServiceStarted", "begin 3", "tick 1", "tick 2", "finish"),
                recorded());
        assertTrue(GCloudAppLifecycle.Instance.observers.contains("com.tsf4g.apollo.ApolloAppLifecycleListener"));
        assertSame(service, Apollo.Instance.context);

        // A second start in the same process returns false and begins nothing, so "begin 3" still
        // appears only once.
        assertFalse(Robolectric.buildService(miverio_service.class).create().get().onStartJob(params()));
        assertEquals(1, Collections.frequency(recorded(), "begin 3"));
    }

    @Test
    public void changedCcsIntervalReschedulesAndHeldGameLockStops() throws Exception {
        miverio_manager.register_worker(app, "127.0.0.1", 8899, null);
        // 30 differs from the 120 saved at registration.
        useSettings("bg_update.job_interval_minutes=30");

        // The game lock is still held, since gameExits is not called, so the job stops as
        // stopped-by-game, but only after rescheduling to the new 30-minute interval.
        assertFalse(Robolectric.buildService(miverio_service.class).create().get().onStartJob(params()));
        assertEquals(30 * 60_000L, scheduler.getPendingJob(1128).getIntervalMillis());
        assertEquals(30, scheduler.getPendingJob(1128).getExtras().getInt("job_interval_minutes"));
        assertEquals(Arrays.asList("game_lock", "event BU_ServiceStarted", "event BU_ServiceStoppedByGame"), recorded());
    }

    @Test
    public void changedVersionCodeStopsAndBadHookIsNotThrown() throws Exception {
        // The hook names a class that does not exist; onStartJob must still return normally.
        miverio_manager.register_worker(app, "127.0.0.1", 8899, "no.such.Hook.start");
        gameExits();
        // A stored version code that differs from the real one stops the job right after
        // registration, before any start event.
        Files.write(new File(app.getFilesDir(), "bu_registered_version_code.txt").toPath(), "1".getBytes());

        assertFalse(Robolectric.buildService(miverio_service.class).create().get().onStartJob(params()));
        assertEquals(Collections.singletonList("game_lock"), recorded());
    }

    @Test
    public void disabledInCcsStopsBeforeUpdate() throws Exception {
        useSettings("bg_update.enable=false", "bg_update.job_interval_minutes=120");
        miverio_service service = startJobAfterGameExits(null);
        awaitFinished(service);
        assertEquals(Arrays.asList("game_lock", "event BU_ServiceStarted", "event BU_ServiceStoppedByCCS"), recorded());
    }

    @Test
    public void gameStartingStopsUpdater() throws Exception {
        // Enough ticks that the loop is still running when the game registers again.
        System.setProperty("miverio.bgupdater.ticks", "1000");
        miverio_service service = startJobAfterGameExits(null);
        await(() -> recorded().contains("tick 1"));
        // This second registration records the second "game_lock" and takes the lock that the
        // running loop notices.
        miverio_manager.register_worker(app, "127.0.0.1", 8899, null);
        awaitFinished(service);
        List<String> lines = recorded();
        assertEquals(Arrays.asList("event BU_ServiceStoppedByGame", "finish"), lines.subList(lines.size() - 2, lines.size()));
        assertEquals(2, Collections.frequency(lines, "game_lock"));
    }

    @Test
    public void updaterErrorStopsLoop() throws Exception {
        // An error on tick 1 ends the loop after that tick, but "finish" is still recorded.
        System.setProperty("miverio.bgupdater.error_tick", "1");
        miverio_service service = startJobAfterGameExits(null);
        awaitFinished(service);
        assertEquals(Arrays.asList("game_lock", "event BU_ServiceStarted", "begin 3", "tick 1", "finish"), recorded());
    }

    // U3 push reschedule
    @Test
    public void pushTriggerReschedulesFromSavedConfig() throws Exception {
        miverio_manager.register_worker(app, "127.0.0.1", 8899, HOOK);
        // Cancelled so that any pending job can only come from the push.
        scheduler.cancelAll();

        // A non-empty trigger rebuilds the job from the address, port, hook and interval saved at
        // registration.
        pushService().onMessageReceived(message("1"));
        JobInfo job = scheduler.getPendingJob(1128);
        assertEquals("127.0.0.1", job.getExtras().getString("ccs_addr"));
        assertEquals(8899, job.getExtras().getInt("ccs_port"));
        assertEquals(HOOK, job.getExtras().getString("on_worker_start_callback"));
        assertEquals(120 * 60_000L, job.getIntervalMillis());
    }

    @Test
    public void pushWithoutSavedConfigOrValueSchedulesNothing() throws Exception {
        FirebaseMessagingService receiver = pushService();
        // With nothing registered yet, there is no saved config to schedule from.
        receiver.onMessageReceived(message("1"));
        assertNull(scheduler.getPendingJob(1128));

        miverio_manager.register_worker(app, "127.0.0.1", 8899, null);
        scheduler.cancelAll();
        // An empty trigger value schedules nothing even when a config is saved.
        receiver.onMessageReceived(message(""));
        assertNull(scheduler.getPendingJob(1128));
    }

    // U4 HTTP download
    @Test
    public void downloadWritesFileAndCallsBack() throws Exception {
        byte[] body = new byte[10_000];
        for (int i = 0; i < body.length; i++) {
            // A repeating byte pattern, so a wrong offset or a truncated file fails the byte
            // comparison.
            body[i] = (byte) (i * 31);
        }
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/patch.bin", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            // The download callbacks are recorded as "http_callback <success> <id> <status>".
            assertTrue(tools.load_library("BackgroundUpdater", app));
            File out = new File(tmp.getRoot(), "patch.bin");
            http_downloader.download(7, "http://127.0.0.1:" + server.getAddress().getPort() + "/patch.bin", out.getPath());
            await(() -> recorded().contains("http_callback true 7 200"));
            assertArrayEquals(body, Files.readAllBytes(out.toPath()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void downloadFailuresCallBackWithCode() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        assertTrue(tools.load_library("BackgroundUpdater", app));
        File out = new File(tmp.getRoot(), "missing.bin");

        // No handler is registered for this path, so the server answers 404.
        http_downloader.download(8, base + "/missing.bin", out.getPath());
        await(() -> recorded().contains("http_callback false 8 404"));
        server.stop(0);
        // With the server stopped the connection fails and the reported status is 0.
        http_downloader.download(9, base + "/missing.bin", out.getPath());
        await(() -> recorded().contains("http_callback false 9 0"));
        // Neither failed download leaves a file behind.
        assertFalse(out.exists());
    }

    /** The game process ends: its IPC lock goes with it (the next run locks another file). */
    private void gameExits() throws Exception {
        // Each call points at a fresh lock file, so no one holds a lock on it.
        System.setProperty("miverio.bgupdater.lock", tmp.newFile().getPath());
    }

    private void useSettings(String... lines) throws Exception {
        // TemporaryFolder.newFile throws if the file already exists, so this helper works once per
        // test.
        File file = tmp.newFile("ccs.txt");
        Files.write(file.toPath(), Arrays.asList(lines));
        System.setProperty("bq.ccs.settings", file.getPath());
    }

    /** The game registers the worker and exits; then the system starts the job. */
    private miverio_service startJobAfterGameExits(String hook) throws Exception {
        miverio_manager.register_worker(app, "127.0.0.1", 8899, hook);
        gameExits();
        miverio_service service = Robolectric.buildService(miverio_service.class).create().get();
        assertTrue(service.onStartJob(params()));
        return service;
    }

    private JobParameters params() {
        // Only the job id and the extras are filled in; the extras come from the pending job, so
        // the job must already be scheduled or this throws.
        return new JobParameters(null, null, 1128, scheduler.getPendingJob(1128).getExtras(), null, null, 0,
                false, false, false, null, null, null);
    }

    private FirebaseMessagingService pushService() throws Exception {
        // Finds the push receiver declared in the manifest by its intent action; exactly one must
        // match.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        assertEquals(1, found.size());
        return Robolectric.buildService(Class.forName(found.get(0).serviceInfo.name)
                .asSubclass(FirebaseMessagingService.class)).create().get();
    }

    private static RemoteMessage message(String trigger) {
        Bundle bundle = new Bundle();
        // Sent as if from the updater's topic, with the trigger under the receiver's data key.
        bundle.putString("from", "/topics/" + miverio_fcm_receiver.FCM_TOPIC);
        bundle.putString(miverio_fcm_receiver.FCM_DATA_KEY, trigger);
        return new RemoteMessage(bundle);
    }

    private void awaitFinished(miverio_service service) throws InterruptedException {
        ShadowJobService shadow = Shadow.extract(service);
        // Waits until the service has called jobFinished, which the shadow records.
        await(shadow::getIsJobFinished);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // 300 tries × 100 ms gives a 30-second limit; the final assert fails the test if the
        // condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private List<String> recorded() {
        try {
            // Wraps the checked exception so this can be called inside await lambdas.
            return Files.readAllLines(record.toPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
