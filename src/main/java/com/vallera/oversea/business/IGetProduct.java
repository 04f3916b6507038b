/*
 * Contract a pay channel implements for product look-up. The three getProductInfo overloads differ
 * only in how the products are given (a map with an activity, a map with a context, or a game
 * request) and all answer through InfoCallback. clearPurchase takes only a context.
 */
package com.vallera.oversea.business;

import android.app.Activity;
import android.content.Context;

import com.vallera.oversea.api.request.CTIGameRequest;
import com.vallera.oversea.newapi.response.InfoCallback;

import java.util.HashMap;

/** A channel's product look-up: product ids with their type ("inapp", "subs") to a price list. */
public interface IGetProduct {
    void getProductInfo(Activity activity, HashMap<String, String> productIdMap, InfoCallback callback);

    void getProductInfo(Context context, HashMap<String, String> sku, InfoCallback callback);

    void getProductInfo(Activity activity, CTIGameRequest request, InfoCallback callback);

    void clearPurchase(Context context);
}
