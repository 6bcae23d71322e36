/*
 * Stand-in for Google Play's in-app billing service (bound with the action
 * com.android.vending.billing.InAppBillingService.BIND). Nothing is ever bought through it: the
 * store offers only the products a test adds with addProduct(), and a buy intent opens a purchase
 * screen that no one answers, so a purchase completes only when a test delivers its result itself.
 * Nothing is owned, so nothing can be consumed.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService extends Service {
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ITEM_NOT_OWNED = 8;

    private static final Map<String, String> products = new LinkedHashMap<String, String>();

    /** A test's own call: the store offers a one-time product at a price. */
    public static synchronized void addProduct(String sku, String price, String currencyCode) throws JSONException {
        JSONObject details = new JSONObject();
        details.put("productId", sku);
        details.put("type", "inapp");
        details.put("price", price);
        details.put("price_currency_code", currencyCode);
        products.put(sku, details.toString());
    }

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return apiVersion >= 3 && ("inapp".equals(type) || "subs".equals(type))
                    ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<String>();
            List<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
            synchronized (InAppBillingService.class) {
                // The requested type is ignored here, so an inapp product is listed even when subs
                // details are asked for; the Play service lists only products of the requested
                // type.
                for (String sku : skus) {
                    if (products.containsKey(sku)) {
                        details.add(products.get(sku));
                    }
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                String developerPayload) {
            Bundle result = new Bundle();
            synchronized (InAppBillingService.class) {
                if (!products.containsKey(sku)) {
                    result.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
                    return result;
                }
            }
            Intent purchase = new Intent("com.android.vending.billing.PURCHASE");
            purchase.putExtra("sku", sku);
            purchase.putExtra("developerPayload", developerPayload);
            result.putInt("RESPONSE_CODE", RESULT_OK);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(InAppBillingService.this, 0, purchase,
                    PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            return RESULT_ITEM_NOT_OWNED;
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }
}
