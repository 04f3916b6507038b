package com.welvatix.sgameGlobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.welvatix.Common.GameActivity;
import com.welvatix.Helper.CrashSightHelper;
import com.welvatix.sgameGlobal.resources.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    private final List<String> events = GCloudAppLifecycle.Instance.events;

    @Before
    public void clearLifecycle() {
        events.clear();
        GCloudAppLifecycle.Instance.observers.clear();
        CrashSightHelper.getInstance().type = null;
    }

    // S2 game screen
    @Test
    public void gameStartsOnlyWhenTheUserAgrees() {
        ActivityController<SGameGlobalActivity> screen = Robolectric.buildActivity(SGameGlobalActivity.class).setup();
        assertEquals(CrashSightHelper.ApplicationType.HOKGlobal, CrashSightHelper.getInstance().type);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // onCreate, onStart and onResume ran before Apollo: none was forwarded
        assertTrue(events.isEmpty());

        dialog.findViewById(R.id.yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("onCreate"), events);
        assertEquals(Arrays.asList("com.gcloud.nettool.plugin.NetToolAppLifecycleListener",
                "com.tsf4g.apollo.ApolloAppLifecycleListener"), GCloudAppLifecycle.Instance.observers);

        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("onCreate", "onPause", "onStop", "onDestroy"), events);
    }

    // S3 license dialog: Exit
    @Test
    public void exitFinishesTheScreenAndBackKeepsTheDialog() {
        Activity screen = Robolectric.buildActivity(GameActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void eachLinkOpensItsPageAndLeavesTheDialogOpen() {
        Activity screen = Robolectric.buildActivity(SGameGlobalActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] links = {R.id.license, R.id.privacy, R.id.childText, R.id.sdkText};
        String[] pages = {"contract.shtml", "privacy_guide.shtml", "privacy_guide_children.shtml", "privacy_SDK.html"};
        for (int i = 0; i < links.length; i++) {
            dialog.findViewById(links[i]).performClick();
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(pages[i], opened.getData().getLastPathSegment());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(events.isEmpty());
    }
}
