/*
 * Reads the root window insets of the SDK activity, turns any cutout into JSON and gives it to the
 * single static observer. The observer must be set before loadDisplayCutoutData runs, or the
 * result is dropped.
 */
package com.fenvitix.api.cutout;

import android.app.Activity;
import android.graphics.Rect;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;

import org.json.JSONArray;
import org.json.JSONObject;

/** Reads the game window's display cutout (notch) and hands it to the observer. */
public class INTLDisplayCutout {
    private static INTLCutoutObserver sObserver;

    public static void setCutoutObserver(INTLCutoutObserver observer) {
        sObserver = observer;
    }

    /** Code 0 with the data; 7 with no activity or window insets yet. */
    public static void loadDisplayCutoutData() {
        Activity activity = INTLSDK.getActivity();
        // getRootWindowInsets is null until the decor view is attached, which gives code 7.
        WindowInsets insets = activity == null ? null : activity.getWindow().getDecorView().getRootWindowInsets();
        INTLResult result = new INTLResult(1501, insets == null ? 7 : 0);
        if (insets != null) {
            try {
                DisplayCutout cutout = insets.getDisplayCutout();
                JSONArray rects = new JSONArray();
                // With no cutout, the JSON is {"has_cutout":false,"rects":[]} with no inset keys.
                JSONObject json = new JSONObject().put("has_cutout", cutout != null);
                if (cutout != null) {
                    for (Rect rect : cutout.getBoundingRects()) {
                        // Each rect becomes [left, top, right, bottom] in window pixels.
                        rects.put(new JSONArray().put(rect.left).put(rect.top).put(rect.right).put(rect.bottom));
                    }
                    json.put("safe_inset_left", cutout.getSafeInsetLeft()).put("safe_inset_top", cutout.getSafeInsetTop())
                            .put("safe_inset_right", cutout.getSafeInsetRight()).put("safe_inset_bottom", cutout.getSafeInsetBottom());
                }
                result.extra_json_ = json.put("rects", rects).toString();
            } catch (Exception e) {
                // A JSON failure becomes code 3 with the exception text, and extra_json_ is left
                // unset.
                result.ret_code_ = 3;
                result.ret_msg_ = e.toString();
            }
        }
        // Only the observer from the last setCutoutObserver call is told.
        if (sObserver != null) {
            sObserver.onCutoutNotify(result);
        }
    }
}
