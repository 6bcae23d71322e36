/*
 * The ServiceConnection used when binding to the billing service. On connect it fills the shared
 * BillingHelper fields service, subscriptionsSupported and setupDone, which checkSetupDone and the
 * inventory and purchase tasks read later. It then sends the setup listener one BillingResult per
 * connection, unless the helper was disposed first.
 */
package com.milelix.shoebox.billing;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

/**
 * Connection to the billing service. Once bound, it checks that in-app billing (API version 3) is
 * supported, notes whether subscriptions are, marks the helper set up and tells the setup listener.
 */
public class BillingHelper$1 implements ServiceConnection {
    private final BillingHelper helper;
    private final BillingHelper.BillingSetupListener listener;

    public BillingHelper$1(BillingHelper helper, BillingHelper.BillingSetupListener listener) {
        this.helper = helper;
        this.listener = listener;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // If the helper is disposed before the bind completes, no field is set and the listener is
        // never called.
        if (helper.disposed) {
            return;
        }
        helper.service = IInAppBillingService.Stub.asInterface(binder);
        String packageName = helper.context.getPackageName();
        try {
            int response = helper.service.isBillingSupported(3, packageName, "inapp");
            // Any nonzero code means v3 in-app billing is unavailable. setupDone stays false, so a
            // later checkSetupDone throws.
            if (response != 0) {
                helper.subscriptionsSupported = false;
                listener.onSetupFinished(new BillingResult(response, "Error checking for billing v3 support."));
                return;
            }
            // A failed subscription check is not an error. Setup still succeeds, and only
            // subscriptionsSupported becomes false.
            helper.subscriptionsSupported = helper.service.isBillingSupported(3, packageName, "subs") == 0;
            helper.setupDone = true;
        } catch (RemoteException e) {
            // Either remote call failing leaves setupDone false and reports -1001 instead of the
            // success result.
            listener.onSetupFinished(new BillingResult(-1001, "RemoteException while setting up in-app billing."));
            return;
        }
        listener.onSetupFinished(new BillingResult(0, "Setup successful."));
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the binder is dropped and setupDone stays true. A later inventory query then finds
        // service null and reports it as a RemoteException.
        helper.service = null;
    }
}
