package com.fenvitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** A channel test's game: an activity the SDK is initialised with, and the results it receives by observer id. */
public abstract class ChannelTestBase {
    protected Activity activity;
    protected final List<Object[]> results = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        INTLSDK.initialize(activity);
        INTLSDK.setObserver((observerId, result, seqId) -> results.add(new Object[] {observerId, result, seqId}));
    }

    /** Waits for background work and the main looper until n results have arrived. */
    protected INTLResult result(int n, int observerId) throws InterruptedException {
        for (int i = 0; i < 200 && results.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(observerId, results.get(n - 1)[0]);
        return (INTLResult) results.get(n - 1)[1];
    }

    /** A login left without an answer: no result before the limit, the timeout on 101 once it is reached. */
    protected void assertLoginTimesOutAfter(int seconds) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds - 1));
        assertTrue(results.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(INTLSDK.RET_TIMEOUT, result(1, 101).ret_code_);
    }
}
