/*
 * Gives each channel test a fresh Robolectric activity with INTLSDK initialised on it and one
 * observer that appends every result to a list. Tests wait for the n-th result by running sleeps
 * and the main looper in turn. Config values and plug-ins are reached by reflection on private
 * static maps, so the tests change what the SDK reads directly.
 */
package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.api.friend.INTLFriendReqInfo;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** A channel test's game: an activity the SDK is initialised with, and the results it receives by observer id. */
public abstract class ChannelTestBase {
    protected ActivityController<Activity> controller;
    protected Activity activity;
    /** {observerId, result, seqId} as the observer got them. */
    protected final List<Object[]> results = new CopyOnWriteArrayList<>();
    /** Set where result(n, ...) also checks that no result came after the n-th. */
    protected boolean exactCount;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Activity.class).setup();
        activity = controller.get();
        INTLSDK.initialize(activity);
        // The observer is set once per test, and every result lands in results in the order the
        // observer got it.
        INTLSDK.setObserver((observerId, result, seqId) -> results.add(new Object[] {observerId, result, seqId}));
    }

    /**
     * The default of 500 steps waits at least about 5 s of sleep in total.
     */
    protected static void idleUntil(BooleanSupplier done) throws InterruptedException {
        idleUntil(500, done);
    }

    /** Runs background work and the main looper until the condition holds (steps of 10 ms at most). */
    protected static void idleUntil(int steps, BooleanSupplier done) throws InterruptedException {
        // Each step sleeps for background work and then runs what was posted to the main looper.
        // It stops early once done holds and never fails on its own: the caller's asserts do that.
        for (int i = 0; i < steps && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits for background work and the main looper until n results have arrived. */
    protected INTLResult result(int n, int observerId) throws InterruptedException {
        idleUntil(() -> results.size() >= n);
        if (exactCount) {
            // With exactCount set, a third result arriving before result(2, …) checks makes the
            // assert fail.
            assertEquals(n, results.size());
        }
        assertEquals(observerId, results.get(n - 1)[0]);
        return got(n - 1);
    }

    /** The i-th result (from 0). */
    protected INTLResult got(int i) {
        return (INTLResult) results.get(i)[1];
    }

    /** A login left without an answer: no result before the limit, the timeout on 101 once it is reached. */
    protected void assertLoginTimesOutAfter(int seconds) throws InterruptedException {
        // Moves the main looper's clock on by seconds minus one, then by one more. For 30 that is
        // 29 s with no result, then the timeout at 30 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(INTLSDK.RET_TIMEOUT, result(1, 101).ret_code_);
    }

    /** Puts the package into Robolectric's package manager. */
    protected void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** A PNG of the size, written to in.png in the cache directory. */
    protected File png(int width, int height) throws Exception {
        // Every call writes the same in.png, so a second call replaces the first image.
        File file = new File(activity.getCacheDir(), "in.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** A share or message request with these fields ("" and "{}" are the defaults). */
    protected static INTLFriendReqInfo reqInfo(int type, String title, String text, String link,
            String image, String media, String thumb, String extraJson) {
        INTLFriendReqInfo reqInfo = new INTLFriendReqInfo();
        reqInfo.type_ = type;
        reqInfo.title_ = title;
        reqInfo.description_ = text;
        reqInfo.link_ = link;
        reqInfo.image_path_ = image;
        reqInfo.media_path_ = media;
        reqInfo.thumb_path_ = thumb;
        reqInfo.extra_json_ = extraJson;
        return reqInfo;
    }

    private static Object field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        // get(null) reads a static field.
        return field.get(null);
    }

    /** INTLConfig's values (INTLSDK.initialize reads INTLConfig.ini into them). */
    @SuppressWarnings("unchecked")
    protected static Map<String, String> configValues() throws Exception {
        // This returns the SDK's live map, so writing to it changes what the SDK reads next.
        return (Map<String, String>) field(INTLConfig.class, "sValues");
    }

    /** Sets (null: removes) one INTLConfig value; returns the old one. */
    protected String config(String key, String value) throws Exception {
        // Map.put and Map.remove give the previous value, or null if the key was absent.
        return value == null ? configValues().remove(key) : configValues().put(key, value);
    }

    /** The channel plug-ins INTLSDK has made, by class name. */
    @SuppressWarnings("unchecked")
    protected static Map<String, Object> plugins() throws Exception {
        return (Map<String, Object>) field(INTLSDK.class, "sPlugins");
    }
}
