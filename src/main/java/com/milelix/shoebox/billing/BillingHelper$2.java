/*
 * The worker-thread body of an inventory refresh. querySkuDetails fills a fresh BillingInventory
 * from a single getSkuDetails call. run maps the returned code or a caught exception to a
 * BillingResult, clears the helper's pending-async slot and posts the outcome to the caller's
 * Handler. It pairs with flagStartAsync: the slot is freed once one of the handled outcomes is
 * reached.
 */
package com.milelix.shoebox.billing;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * Inventory query, run on a worker thread: asks the billing service for the details of the given
 * in-app SKUs, then tells the listener through the handler.
 */
public class BillingHelper$2 implements Runnable {
    private final BillingHelper helper;
    private final List<String> skus;
    private final BillingHelper.InventoryListener listener;
    private final Handler handler;

    public BillingHelper$2(BillingHelper helper, List<String> skus, BillingHelper.InventoryListener listener,
            Handler handler) {
        this.helper = helper;
        this.skus = skus;
        this.listener = listener;
        this.handler = handler;
    }

    @Override
    public void run() {
        final BillingInventory inventory = new BillingInventory();
        BillingResult result;
        try {
            int response = querySkuDetails(inventory);
            result = response == 0 ? new BillingResult(0, "Inventory refresh successful.")
                    : new BillingResult(response, "Error refreshing inventory (querying prices of items).");
        } catch (RemoteException e) {
            result = new BillingResult(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            result = new BillingResult(-1002, "Error parsing JSON response while refreshing inventory.");
        }
        // The slot is freed before posting, so the listener can start another async operation from
        // its callback without flagStartAsync throwing.
        helper.flagEndAsync();

        final BillingResult finalResult = result;
        // If the helper was disposed during the query, or there is no listener, the result is
        // dropped without notice.
        if (!helper.disposed && listener != null) {
            // The inventory is passed only on success. Any failure gives null, even if some items
            // were already parsed.
            handler.post(() -> listener.onQueryInventoryFinished(finalResult,
                    finalResult.isSuccess() ? inventory : null));
        }
    }

    private int querySkuDetails(BillingInventory inventory) throws RemoteException, JSONException {
        IInAppBillingService service = helper.service;
        Context context = helper.context;
        // A null service, as after onServiceDisconnected, is turned into a RemoteException, which
        // run reports as -1001.
        if (service == null || context == null) {
            throw new RemoteException("Billing service disconnected.");
        }
        Bundle query = new Bundle();
        // The SKUs are copied into an ArrayList because Bundle.putStringArrayList takes that type.
        query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
        Bundle details = service.getSkuDetails(3, context.getPackageName(), "inapp", query);
        // Without DETAILS_LIST, the bundle's code gives the reason. For example, code 6 is
        // returned as 6, while a missing code reads 0 and is turned into -1002 because the reply
        // is unusable.
        if (!details.containsKey("DETAILS_LIST")) {
            int response = BillingHelper.getResponseCodeFromBundle(details);
            return response != 0 ? response : -1002;
        }
        for (String json : details.getStringArrayList("DETAILS_LIST")) {
            // One malformed entry throws JSONException and ends the whole query as -1002. An item
            // with the same productId replaces an earlier one.
            BillingItem item = new BillingItem(json);
            inventory.skuMap.put(item.sku, item);
        }
        return 0;
    }
}
