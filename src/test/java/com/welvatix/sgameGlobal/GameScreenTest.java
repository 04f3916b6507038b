/*
 * Robolectric tests of the consent dialog shown when the game activities start, and of what
 * SGameGlobalActivity forwards once the user agrees: lifecycle events to GCloudAppLifecycle, and
 * activity results to the SDK login and the pay channel. GCloudAppLifecycle.Instance keeps lists
 * of the forwarded event names and registered observer class names. CrashSightHelper keeps the
 * application type. clearLifecycle resets all three before each test because they are held on
 * shared instances. Dialog views are reached through ShadowDialog.getLatestDialog and the license
 * layout's R ids.
 */
package com.welvatix.sgameGlobal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.login.LoginManager;
import com.fenvitix.api.INTLSDK;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.PurchaseActivity;
import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.vallera.oversea.business.pay.CTIPayBaseChannel;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.params.BillingFlowParams;
import com.welvatix.Common.GameActivity;
import com.welvatix.Helper.CrashSightHelper;
import com.welvatix.sgameGlobal.resources.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class GameScreenTest {
    /**
     * An alias of the shared instance's list, so clearing it in clearLifecycle resets what every
     * test reads.
     */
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
        // setup() runs create, start and resume before the dialog can be answered.
        ActivityController<SGameGlobalActivity> screen = Robolectric.buildActivity(SGameGlobalActivity.class).setup();
        // The crash reporter's type is set during setup, before any answer to the dialog.
        assertEquals(CrashSightHelper.ApplicationType.HOKGlobal, CrashSightHelper.getInstance().type);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // onCreate, onStart and onResume ran before Apollo: none was forwarded
        assertTrue(events.isEmpty());

        // After the click, idling the looper runs the work it posted. Only onCreate is then
        // forwarded, and the two observers are registered in this order.
        dialog.findViewById(R.id.yes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("onCreate"), events);
        assertEquals(Arrays.asList("com.gcloud.nettool.plugin.NetToolAppLifecycleListener",
                "com.tsf4g.apollo.ApolloAppLifecycleListener"), GCloudAppLifecycle.Instance.observers);

        // Once the user has agreed, every later lifecycle call is forwarded.
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList("onCreate", "onPause", "onStop", "onDestroy"), events);
    }

    // S2 game screen: activity results reach the SDK and the pay channel
    @Test
    public void gameScreenHandsActivityResultsToTheSdkAndThePayChannel() throws Exception {
        SGameGlobalActivity screen = Robolectric.buildActivity(SGameGlobalActivity.class).setup().get();
        // Agrees first so that the activity forwards results.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes).performClick();
        List<Integer> observers = new ArrayList<>();
        INTLSDK.initialize(screen);
        // Records each observer id the SDK reports; a completed login reports 106.
        INTLSDK.setObserver((observerId, result, seqId) -> observers.add(observerId));
        INTLSDK.login("Facebook", "email", "{}");
        IntentForResult login = shadowOf(screen).getNextStartedActivityForResult();
        // receiveResult calls the activity's onActivityResult with the login's request code, and
        // the activity passes it on to the SDK.
        shadowOf(screen).receiveResult(login.intent, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_ACCESS_TOKEN, "fb-token"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(106), observers);

        List<Integer> messages = new ArrayList<>();
        // The channel is set up on this screen, so the purchase result has to travel through the
        // screen's onActivityResult.
        CTIPayNewAPI.singleton().init(screen, "huawei");
        // No answer is set, so the purchase screen gives its default answer, which ends in 3017.
        Iap.putProduct(screen, "gem_60", 0, "EUR", 990000);
        CTIPayBaseChannel channel = CTIPayNewAPI.singleton().pay(new BillingFlowParams("save", "gem_60", false),
                "bill-1", new Handler(Looper.getMainLooper(), m -> messages.add(m.what)));
        shadowOf(Looper.getMainLooper()).idle();
        channel.pay(screen, new JSONObject().put("billno", "bill-1"));
        IntentForResult purchase = shadowOf(screen).getNextStartedActivityForResult();
        Activity answer = Robolectric.buildActivity(PurchaseActivity.class, purchase.intent).create().get();
        shadowOf(screen).receiveResult(purchase.intent, shadowOf(answer).getResultCode(), shadowOf(answer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        // 3021 from the pay request, then 3017 from the purchase result forwarded by the screen.
        assertEquals(Arrays.asList(3021, 3017), messages);
    }

    // S3 license dialog: Exit
    @Test
    public void exitFinishesTheScreenAndBackKeepsTheDialog() {
        // GameActivity shows the same dialog.
        Activity screen = Robolectric.buildActivity(GameActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The back key must not dismiss the dialog.
        dialog.onBackPressed();
        assertTrue(dialog.isShowing());

        // Exit finishes the activity without forwarding any lifecycle event.
        dialog.findViewById(R.id.no).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(events.isEmpty());
    }

    @Test
    public void eachLinkOpensItsPageAndLeavesTheDialogOpen() {
        Activity screen = Robolectric.buildActivity(SGameGlobalActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Parallel arrays: each link id opens a view intent whose URL ends in the page name at the
        // same index.
        int[] links = {R.id.license, R.id.privacy, R.id.childText, R.id.sdkText};
        String[] pages = {"contract.shtml", "privacy_guide.shtml", "privacy_guide_children.shtml", "privacy_SDK.html"};
        for (int i = 0; i < links.length; i++) {
            dialog.findViewById(links[i]).performClick();
            // Fetching the intent removes it from the shadow's queue, so each pass sees only the
            // page its own click opened.
            Intent opened = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(pages[i], opened.getData().getLastPathSegment());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertTrue(events.isEmpty());
    }
}
