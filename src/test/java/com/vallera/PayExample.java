/*
 * Walks one purchase through the pay core in Robolectric. It registers a product in the Iap test
 * store, starts the launcher activity, initialises the API with "huawei" and asks for the price.
 * api.pay returns the channel, which the Handler later uses. On message 3021 with a CTIPayInfo the
 * handler calls channel.pay, and on 3030 it consumes through postPay. The started-for-result
 * purchase intent is replayed through a real PurchaseActivity, whose result is handed back to the
 * game screen. A restore then lists owned purchases and reports them all as delivered.
 */
package com.vallera;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.PurchaseActivity;
import com.vallera.oversea.business.CTIBaseRestore;
import com.vallera.oversea.business.IGetProduct;
import com.vallera.oversea.business.pay.CTIPayBaseChannel;
import com.vallera.oversea.data.CTIPayInfo;
import com.vallera.oversea.data.CTIPayReceipt;
import com.vallera.oversea.newapi.CTIPayNewAPI;
import com.vallera.oversea.newapi.params.BillingFlowParams;
import com.welvatix.sgameGlobal.SGameGlobalActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The game's part of the Huawei pay channel: price, buy, deliver and consume, restore.
 * Run with: mvn -q test -Dtest=PayExample
 */
@RunWith(RobolectricTestRunner.class)
public class PayExample {
    private static void print(String line) {
        System.out.println("[pay] " + line);
    }

    private CTIPayBaseChannel channel;

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The printed line reads 990000 as EUR 0.99, i.e. 990000 / 1,000,000.
        Iap.putProduct(app, "gem_60", 0, "EUR", 990000);
        print("store sells gem_60 (consumable, EUR 0.99)");
        // the game screen (the launcher activity) forwards activity results to the pay core
        Activity game = Robolectric.buildActivity(SGameGlobalActivity.class).setup().get();
        CTIPayNewAPI api = CTIPayNewAPI.singleton();
        api.init(game, "huawei");

        HashMap<String, String> ids = new HashMap<>();
        ids.put("gem_60", "inapp");
        ((IGetProduct) api.create("CTIProductInfo")).getProductInfo(app, ids, json -> print("price: " + json));

        Handler ui = new Handler(Looper.getMainLooper(), (Message m) -> {
            print("message " + m.what + " " + m.arg1 + (m.obj instanceof String ? " " + m.obj : ""));
            if (m.what == 3021 && m.obj instanceof CTIPayInfo) {
                print("prepay currency " + ((CTIPayInfo) m.obj).currency + ", paying");
                try {
                    channel.pay(game, new JSONObject().put("billno", "bill-1"));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            } else if (m.what == 3030) {
                print("delivered, receipt " + ((CTIPayReceipt) m.obj).receipt + "; consuming");
                channel.postPay();
            }
            return true;
        });
        // channel is a field because the handler lambda reads it. It is set only when api.pay
        // returns, before the looper is idled to deliver the messages.
        channel = api.pay(new BillingFlowParams("save", "gem_60", false), "bill-1", ui);
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the flow reach the purchase screen, which is captured here with its request
        // code.
        ShadowActivity.IntentForResult screen = shadowOf(game).getNextStartedActivityForResult();
        print("purchase screen " + screen.intent.getComponent().getClassName() + ", request " + screen.requestCode);
        ShadowActivity answer = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, screen.intent).create().get());
        // The result returned to the game is what PurchaseActivity produced from the same intent,
        // and idling again delivers the messages that follow it.
        shadowOf(game).receiveResult(screen.intent, answer.getResultCode(), answer.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        CTIBaseRestore restore = api.create("CTIRestore");
        restore.init(app, code -> print("restore init " + code));
        restore.getPurchaseList(app, receipts -> {
            print("restore: " + receipts.size() + " owned purchases to deliver");
            List<String> delivered = new ArrayList<>();
            for (CTIPayReceipt r : receipts) {
                delivered.add(r.sku);
            }
            // Every owned SKU is reported back as provided in one call.
            restore.postProvide(delivered, (code, msg) -> print("post provide " + code + " " + msg));
        });
    }

    public static void main(String[] args) {
        // Lets the example run outside Maven: exit code 0 on success, 1 otherwise.
        System.exit(JUnitCore.runClasses(PayExample.class).wasSuccessful() ? 0 : 1);
    }
}
