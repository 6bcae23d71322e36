/*
 * Mutable billing state, shared through public fields by the connection callback, the inventory
 * runnable and purchase tasks. Operations are guarded by checkNotDisposed, checkSetupDone and a
 * single pendingRequest slot. flagStartAsync claims that slot and flagEndAsync frees it, so only
 * one async operation runs at a time. getResponseCodeFromBundle reads the service's reply codes,
 * and PurchaseTask finishes a paid purchase on its own thread, reporting back on the main looper.
 */
package com.milelix.shoebox.billing;

import android.content.Context;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.milelix.shoebox.api.ShoeboxApiClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State of the connection to Google Play's in-app billing service (API version 3). The screen that
 * sells video time drives the flow: binding (BillingHelper$1), the inventory query (BillingHelper$2),
 * the buy intent and its result, which ends in processPurchase. No anonymous classes here: their
 * class files would take the names BillingHelper$1 and BillingHelper$2.
 */
public class BillingHelper {
    private static final String TAG = "BillingHelper";

    /**
     * Set only by the connection callback after the v3 in-app check succeeds.
     */
    public boolean setupDone;
    /**
     * Once true, the connection callback and the inventory task skip their work, and
     * checkNotDisposed throws.
     */
    public boolean disposed;
    public boolean subscriptionsSupported;
    public Context context;
    public ServiceConnection serviceConnection;
    /**
     * Null until the service binds, and null again after onServiceDisconnected.
     */
    public IInAppBillingService service;
    public PurchaseListener purchaseListener;
    public String purchasingItemType;
    public int requestCode;
    /** Name of the async operation in progress, or null. */
    public String pendingRequest;

    public interface BillingSetupListener {
        void onSetupFinished(BillingResult result);
    }

    public interface PurchaseListener {
        void onPurchaseFinished(BillingResult result);
    }

    public interface InventoryListener {
        void onQueryInventoryFinished(BillingResult result, BillingInventory inventory);
    }

    public BillingHelper(Context context) {
        // Keeping the application context means the helper does not hold an Activity across its
        // async work.
        this.context = context.getApplicationContext();
    }

    public void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("IAB helper was disposed of, so it cannot be used.");
        }
    }

    public void checkSetupDone(String operation) {
        if (!setupDone) {
            logError();
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void flagStartAsync(String operation) {
        // A second start while one operation is pending throws instead of queuing, and the message
        // names both operations.
        if (pendingRequest != null) {
            throw new IllegalStateException("Can't start async operation (" + operation
                    + ") because another async operation (" + pendingRequest + ") is in progress.");
        }
        pendingRequest = operation;
    }

    public void flagEndAsync() {
        // This is unconditional, so calling it with nothing pending just leaves the slot null.
        pendingRequest = null;
    }

    public static void logError() {
        Log.e(TAG, "In-app billing error.");
    }

    /** RESPONSE_CODE of a billing service answer; a missing code means OK. */
    public static int getResponseCodeFromBundle(Bundle bundle) {
        Object code = bundle.get("RESPONSE_CODE");
        if (code == null) {
            return 0;
        }
        // Both Integer and Long codes are accepted, and a Long is narrowed to int by a plain cast.
        if (code instanceof Integer) {
            return (Integer) code;
        }
        if (code instanceof Long) {
            return (int) ((Long) code).longValue();
        }
        // Any other type is logged and aborts the caller with an unchecked exception instead of
        // returning a code.
        logError();
        throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
    }

    /**
     * A purchase the store reported as paid. The server checks its signature and credits the video
     * time; the item is then consumed so that it can be bought again. The purchase listener is told
     * on the main thread.
     */
    public void processPurchase(String itemType, String purchaseData, String signature) {
        // The server call and the consume call block, so each purchase runs on a new thread rather
        // than on the caller's.
        new Thread(new PurchaseTask(purchaseData, signature)).start();
    }

    final class PurchaseTask implements Runnable {
        private final String purchaseData;
        private final String signature;
        /**
         * context, service and purchaseListener are captured when the task is built, so a later
         * change to the helper, such as a disconnect nulling service, does not reach a running
         * task.
         */
        private final Context taskContext = context;
        private final IInAppBillingService taskService = service;
        private final PurchaseListener listener = purchaseListener;

        PurchaseTask(String purchaseData, String signature) {
            this.purchaseData = purchaseData;
            this.signature = signature;
        }

        @Override
        public void run() {
            final BillingResult result = applyAndConsume();
            if (listener != null) {
                // The listener is always called on the main looper, whatever thread started the
                // purchase.
                new Handler(Looper.getMainLooper()).post(() -> listener.onPurchaseFinished(result));
            }
        }

        private BillingResult applyAndConsume() {
            try {
                JSONObject purchase = new JSONObject(purchaseData);
                // The token is read from "token" and falls back to "purchaseToken" when that key
                // is absent.
                String token = purchase.optString("token", purchase.optString("purchaseToken"));
                // The item is consumed only after the server accepts the purchase. A rejected
                // signature leaves it unconsumed and returns -1003.
                if (!new ShoeboxApiClient(taskContext).applyPurchase(purchaseData, signature)) {
                    logError();
                    return new BillingResult(-1003, "Purchase signature verification failed.");
                }
                taskService.consumePurchase(3, taskContext.getPackageName(), token);
                return new BillingResult(0, "Success");
            } catch (JSONException e) {
                logError();
                return new BillingResult(-1002, "Failed to parse purchase data.");
            } catch (RemoteException e) {
                logError();
                return new BillingResult(-1001, "Remote exception while consuming the purchase.");
            }
        }
    }
}
