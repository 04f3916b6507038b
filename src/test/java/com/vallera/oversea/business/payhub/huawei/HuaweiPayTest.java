/*
 * Runs the payment API's huawei channel under Robolectric, with products and purchase-screen
 * answers seeded through Iap.putProduct and Iap.setAnswer. setUp points the singleton API at a
 * fresh activity and adds a consumable and a subscription. start() asks the API for a channel and
 * checks its first message. buy() calls the channel's pay, drives the purchase activity if one was
 * started and passes its result back into the API the way the game would. last() drains the main
 * looper so the newest captured message can be read.
 */
package com.vallera.oversea.business.payhub.huawei;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.PurchaseActivity;
import com.vallera.oversea.business.CTIBaseRestore;
import com.vallera.oversea.business.IGetProduct;
import com.vallera.oversea.business.pay.CTIPayBaseChannel;
import com.vallera.oversea.comm.GlobalData;
import com.vallera.oversea.data.CTIPayInfo;
import com.vallera.oversea.data.CTIPayReceipt;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.params.BillingFlowParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HuaweiPayTest {
    /**
     * setUp calls init on this instance again for every test, so each test's activity is the one
     * the API uses.
     */
    private final CTIPayNewAPI api = CTIPayNewAPI.singleton();
    /**
     * Holds copies made with Message.obtain(m), because the looper recycles a message after
     * dispatch and its what, arg1, obj and data would not stay readable.
     */
    private final List<Message> ui = new ArrayList<>();
    /**
     * Messages sent here stay queued on the main looper until last() idles it, so ui is only
     * complete after a call to last().
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), m -> ui.add(Message.obtain(m)));
    private Context app;
    private Activity game;
    private IGetProduct products;
    /**
     * Holds the request code of the last purchase activity that buy() saw started;
     * paidPurchaseGivesReceiptAndPostPayConsumesIt checks it.
     */
    private int screenRequest;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        api.init(game, "huawei");
        products = api.create("CTIProductInfo");
        // The last argument is in micro-units: 990000 comes back from the price query as price
        // "EUR 0.99" with microprice 990000.
        Iap.putProduct(app, "gem_60", 0, "EUR", 990000);
        Iap.putProduct(app, "vip_month", 2, "EUR", 4990000);
    }

    /**
     * Idles the looper first so posted messages are delivered. If nothing was ever posted,
     * ui.get(-1) throws.
     */
    private Message last() {
        shadowOf(Looper.getMainLooper()).idle();
        return ui.get(ui.size() - 1);
    }

    private CTIPayBaseChannel start(String type, String productId) {
        // The third argument is true for every type except "save". The tests use "save" with
        // gem_60 and "month" with vip_month, and "bill-1" matches the billno passed to pay later.
        CTIPayBaseChannel channel = api.pay(new BillingFlowParams(type, productId, !"save".equals(type)), "bill-1", handler);
        // Every pay request is expected to post 3021 first; that message's obj is the CTIPayInfo
        // whose currency the first test reads.
        assertEquals(3021, last().what);
        return channel;
    }

    /** Pays with a presig; the purchase screen (if opened) answers and the game forwards its result. */
    private Message buy(CTIPayBaseChannel channel) throws Exception {
        channel.pay(game, new JSONObject().put("billno", "bill-1"));
        // Fetching the intent also removes it from the shadow's queue, so each buy() sees only the
        // start its own pay caused.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        // Null when the channel answered without opening the screen, as for an owned subscription.
        if (started != null) {
            screenRequest = started.requestCode;
            // create() runs the purchase activity with the started intent so it can set a result;
            // the code and intent are then read from its shadow and forwarded to
            // api.onActivityResult.
            ShadowActivity screen = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, started.intent).create().get());
            api.onActivityResult(started.requestCode, screen.getResultCode(), screen.getResultIntent());
        }
        return last();
    }

    /**
     * The error code must also be copied as a string under "msgErrCode" in the message's data
     * bundle.
     */
    private void assertMessage(Message m, int what, int arg1, Object obj) {
        assertEquals(what, m.what);
        assertEquals(arg1, m.arg1);
        assertEquals(String.valueOf(arg1), m.getData().getString("msgErrCode"));
        assertEquals(obj, m.obj);
    }

    /**
     * got.get(0) needs getPurchaseList to have called back before it returns; otherwise this
     * throws.
     */
    private List<CTIPayReceipt> owned(CTIBaseRestore restore) {
        List<List<CTIPayReceipt>> got = new ArrayList<>();
        restore.getPurchaseList(app, got::add);
        return got.get(0);
    }

    // P1 Huawei pay: price, purchase screen paid by the test, receipt, consume
    @Test
    public void paidPurchaseGivesReceiptAndPostPayConsumesIt() throws Exception {
        // The openID ends up in the purchase's developerPayload next to the bill number, as in
        // "billno=bill-1&openid=U1".
        GlobalData.singleton().openID = "U1";
        CTIPayBaseChannel channel = start("save", "gem_60");
        assertEquals("EUR", ((CTIPayInfo) last().obj).currency);

        Iap.setAnswer(app, "gem_60", Iap.PAID);
        Message paid = buy(channel);
        assertEquals(100238, screenRequest);
        assertEquals(3030, paid.what);
        CTIPayReceipt receipt = (CTIPayReceipt) paid.obj;
        // The receipt is the purchase JSON encoded in Base64.
        JSONObject purchase = new JSONObject(new String(Base64.decode(receipt.receipt, Base64.DEFAULT)));
        assertEquals("gem_60", purchase.getString("productId"));
        assertEquals("billno=bill-1&openid=U1", purchase.getString("developerPayload"));
        CTIBaseRestore restore = api.create("CTIRestore");
        // The purchase stays listed as owned until postPay consumes it, which brings the list to
        // zero.
        assertEquals(1, owned(restore).size());

        channel.postPay();
        assertEquals(0, owned(restore).size());
    }

    @Test
    public void purchaseScreenCodesMapToMessages() throws Exception {
        // No answer is set yet, so the screen's default answer gives 3017 with code 60000 and
        // "User canceled!".
        assertMessage(buy(start("save", "gem_60")), 3017, 60000, "User canceled!");
        // Each row is {screen answer, expected what, expected arg1}. For example, 2902 reads the
        // same as a cancel (3017, 60000), while -1 and 60001 pass through as arg1 under 3031 and
        // 3033.
        int[][] cases = {{2902, 3017, 60000}, {-1, 3031, -1}, {60001, 3033, 60001}};
        for (int[] c : cases) {
            Iap.setAnswer(app, "gem_60", c[0]);
            Message m = buy(start("save", "gem_60"));
            assertEquals(c[1], m.what);
            assertEquals(c[2], m.arg1);
        }
        // bought but not yet consumed: the screen answers "owned"
        Iap.setAnswer(app, "gem_60", Iap.PAID);
        // This paid purchase is never consumed, so the next buy of gem_60 is answered with 60051.
        buy(start("save", "gem_60"));
        assertMessage(buy(start("save", "gem_60")), 3031, 60051, "Pay failed! You have owned this product!");
    }

    @Test
    public void ownedSubscriptionIsRefusedBeforeTheScreen() throws Exception {
        Iap.setAnswer(app, "vip_month", Iap.PAID);
        // The paid subscription is never consumed, so it stays owned for the second request.
        assertEquals(3030, buy(start("month", "vip_month")).what);

        CTIPayBaseChannel again = start("month", "vip_month");
        assertMessage(buy(again), 3031, 60051, "Pay failed! You have owned this product!");
        // The refusal happens without starting the purchase activity at all.
        assertNull(shadowOf(game).getNextStartedActivityForResult());
    }

    @Test
    public void payErrorsSendTheTip() {
        // The resource is found by name, and the message obj is expected to be this int resource
        // id, not the text.
        int tip = app.getResources().getIdentifier("unipay_pay_error_tip", "string", app.getPackageName());
        assertEquals("Payment failed. Please try again later.", app.getString(tip));
        // A null request object fails with 3031, error code 0 and the tip.
        start("save", "gem_60").pay(game, null);
        assertMessage(last(), 3031, 0, tip);
        // a product the store does not sell: the purchase request fails
        start("month", "gone").pay(game, new JSONObject());
        assertMessage(last(), 3031, 0, tip);
    }

    /**
     * Like owned(), this reads the callback's JSON string, so getProductInfo must have called back
     * before it returns.
     */
    private JSONObject prices(HashMap<String, String> ids) throws Exception {
        List<String> got = new ArrayList<>();
        products.getProductInfo(app, ids, got::add);
        return new JSONObject(got.get(0));
    }

    // P2 product prices
    @Test
    public void productInfoListsPricesOfBothTypes() throws Exception {
        HashMap<String, String> ids = new HashMap<>();
        // The allowed type values are "inapp" and "subs"; any other value, such as "other", makes
        // the query return ret "-3".
        ids.put("gem_60", "inapp");
        ids.put("vip_month", "subs");
        JSONObject both = prices(ids);
        assertEquals("0", both.getString("ret"));
        assertEquals(2, both.getJSONArray("productInfo").length());

        // the same instance again: the subscription request (no ids) fails, the consumable's
        // answer still comes back, alone
        ids.remove("vip_month");
        // The products instance from the first query is reused here.
        JSONArray again = prices(ids).getJSONArray("productInfo");
        assertEquals(1, again.length());
        JSONObject one = again.getJSONObject(0);
        assertEquals("gem_60", one.getString("productId"));
        assertEquals("EUR 0.99", one.getString("price"));
        assertEquals("EUR", one.getString("currency"));
        assertEquals(990000, one.getLong("microprice"));
    }

    @Test
    public void productInfoRejectsEmptyOrUntypedIds() throws Exception {
        // An empty id map also gives "-3".
        assertEquals("-3", prices(new HashMap<>()).getString("ret"));
        HashMap<String, String> untyped = new HashMap<>();
        untyped.put("gem_60", "other");
        assertEquals("-3", prices(untyped).getString("ret"));
    }

    // P3 restore: an undelivered purchase is listed, delivered, consumed
    @Test
    public void restoreListsOwnedPurchasesAndConsumesDelivered() throws Exception {
        CTIBaseRestore restore = api.create("CTIRestore");
        List<Integer> init = new ArrayList<>();
        // The init callback reports 0.
        restore.init(app, init::add);
        assertEquals(Collections.singletonList(0), init);

        Iap.setAnswer(app, "gem_60", Iap.PAID);
        buy(start("save", "gem_60"));
        List<CTIPayReceipt> receipts = owned(restore);
        assertEquals(1, receipts.size());
        CTIPayReceipt r = receipts.get(0);
        // The sku field holds the purchase JSON itself, and receipt is that same text in Base64.
        assertEquals("gem_60", new JSONObject(r.sku).getString("productId"));
        assertEquals(r.sku, new String(Base64.decode(r.receipt, Base64.DEFAULT)));

        List<Integer> provided = new ArrayList<>();
        // postProvide takes sku strings, consumes those purchases and reports 0, after which
        // nothing is listed as owned.
        restore.postProvide(Collections.singletonList(r.sku), (code, msg) -> provided.add(code));
        assertEquals(Collections.singletonList(0), provided);
        assertEquals(0, owned(restore).size());
    }

    @Test
    public void postProvideOfEmptyListFails() {
        CTIBaseRestore restore = api.create("CTIRestore");
        List<String> got = new ArrayList<>();
        // An empty list gets exactly one callback, with -1 and the message "Post provide list
        // empty!".
        restore.postProvide(new ArrayList<>(), (code, msg) -> got.add(code + " " + msg));
        assertEquals(Collections.singletonList("-1 Post provide list empty!"), got);
    }
}
