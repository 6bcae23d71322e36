/*
 * Runs a screen where the user buys one in-app product of extra video backup time and sees their
 * video quota. onCreate binds the billing service; its setup listener either hides the purchase
 * controls or queries inventory for the single SKU, whose price then fills the title and buy
 * button. A buy tap starts the purchase flow, and the store's reply comes back through
 * onActivityResult to the listener set in launchPurchaseFlow, which on success reloads quota via
 * showLoading. The refreshed quota lands in onUserInfoUpdate, which redraws totals and
 * pending-video needs. Callbacks test billingHelper for null, because onDestroy clears it, and UI
 * work is posted through purchaseView.
 */
package com.milelix.shoebox.ui.video;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.billing.BillingHelper;
import com.milelix.shoebox.billing.BillingHelper$1;
import com.milelix.shoebox.billing.BillingHelper$2;
import com.milelix.shoebox.billing.BillingInventory;
import com.milelix.shoebox.billing.BillingItem;
import com.milelix.shoebox.billing.BillingResult;
import com.milelix.shoebox.cache.AccountPlan;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class VideoTimePurchaseActivity extends ShoeboxBaseActivity {
    /**
     * Set to null in onDestroy after being disposed; every asynchronous billing callback checks it
     * for null and returns early, so nothing touches a torn-down helper.
     */
    BillingHelper billingHelper;
    /**
     * Filled only by the inventory callback and stays null if the query fails or has not finished.
     */
    BillingItem purchaseItem;
    View purchaseView;
    TextView titleView;
    TextView buyButtonView;
    private View buyButton;
    ServiceConnection syncConnection;

    private ShoeboxApiClient sessionManager;
    private DataManager tracker;

    /**
     * Despite the name, this becomes true as soon as billing setup finishes, whether it succeeded
     * or not. Together with billingSupported it tells the buy button "still setting up" apart from
     * "unsupported".
     */
    private boolean inventoryLoaded;
    private boolean billingSupported;
    /**
     * Set by showLoading and read once by onUserInfoUpdate; when true, that update also binds or
     * pings the sync service.
     */
    private boolean refreshPending;
    /**
     * Set by the upgrade link before it opens the browser and consumed in onResume, so returning
     * to this screen reloads the quota.
     */
    private boolean pendingRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.billingHelper = new BillingHelper(this);

        sessionManager = new ShoeboxApiClient(this);
        ShoeboxApiClient.addListener(this);

        tracker = DataManager.getInstance(this);
        tracker.addListener(this);

        setContentView(R.layout.view_videopurchasescreen);
        AppUtils.createDefaultToolbar(this, AppUtils.getStringRes(this, R.string.activity_title_purchase_video_time));

        purchaseView = this.findViewById(R.id.videoPurchaseView);
        titleView = (TextView) this.findViewById(R.id.videoPurchaseTitle);
        buyButtonView = (TextView) this.findViewById(R.id.buyButtonText);
        buyButton = this.findViewById(R.id.buyButton);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Order matters: an unfinished setup reports a loading error before the
                // unsupported check runs, because billingSupported is still false at that point.
                if (!VideoTimePurchaseActivity.this.inventoryLoaded) {
                    purchaseView.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(
                                    AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_title_loading_billing),
                                    AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_text_loading_billing));
                        }
                    });
                    return;
                }

                if (!billingSupported) {
                    purchaseView.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(
                                    AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_title_general_fail),
                                    AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_text_billing_unsupported));
                        }
                    });
                    return;
                }

                tracker.trackEvent("buy_video:tapped:android");
                sendAnalyticsEvent("Purchase", "initiated-video-purchase", null);
                launchPurchaseFlow(purchaseItem);
            }
        });

        findViewById(R.id.upgradeInfo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingRefresh = true;
                tracker.trackEvent("subscribe:tapped:android:buy_video");
                sendAnalyticsEvent("Purchase", "clicked-learn-more", null);

                String url = AppUtils.buildUpgradeUrl(ShoeboxData.getSubscriptionInfo(), "android_video_purchase_screen");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            }
        });

        BillingHelper helper = this.billingHelper;
        BillingHelper.BillingSetupListener setupListener = new BillingHelper.BillingSetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // Both flags are written before the disposal check, so they are current even if
                // the screen is closing.
                inventoryLoaded = true;
                billingSupported = result.isSuccess();

                //we might have left the page.
                if (billingHelper == null) {
                    return;
                }

                // On failure the price title and buy controls are hidden instead of left showing
                // the loading placeholder.
                if (!billingSupported) {
                    purchaseView.post(new Runnable() {
                        @Override
                        public void run() {
                            titleView.setVisibility(View.GONE);
                            buyButtonView.setVisibility(View.GONE);
                            buyButton.setVisibility(View.GONE);
                        }
                    });
                }
                else {
                    queryInventory();
                }
            }
        };

        // Bind to the in-app billing service; setup finishes in the service connection.
        helper.checkNotDisposed();
        // Setup may run only once per helper; a second attempt throws rather than binding a second
        // connection.
        if (helper.setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        helper.serviceConnection = new BillingHelper$1(helper, setupListener);
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // If no service on the device answers the bind intent, the listener is called
        // synchronously here with code 3. At that point billingHelper is still set, so the
        // controls are hidden straight away.
        if (!helper.context.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty()) {
            helper.context.bindService(serviceIntent, helper.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            setupListener.onSetupFinished(new BillingResult(3, "Billing service unavailable on device."));
        }

        // Placeholder text shown until the inventory callback replaces it with the localized
        // price. It is posted, so it runs after any hide posted by a synchronous setup failure
        // above; hidden views stay hidden.
        final String titleText = getResources().getString(R.string.videopurchasescreen_title_text, "loading...");
        final String buyText = getResources().getString(R.string.videopurchasescreen_buy_button_text, "loading...");
        this.purchaseView.post(new Runnable() {
            @Override
            public void run() {
                titleView.setText(titleText);
                buyButtonView.setText(buyText);
            }
        });

        this.tracker.trackEvent("buy_video:shown:android");
        // Passing false leaves refreshPending off, so the first quota update does not touch the
        // sync service.
        this.showLoading(false);
    }

    /**
     * Callback for when the purchase API is done.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After onDestroy the helper is null, so late results fall through to the superclass.
        if (this.billingHelper != null) {
            BillingHelper helper = this.billingHelper;
            int responseCode = 0;
            boolean handled = true;

            if (requestCode != helper.requestCode) {
                // not a billing result, so the superclass handles it
                handled = false;
            }
            else {
                helper.checkNotDisposed();
                helper.checkSetupDone("handleActivityResult");
                // Clears the async-operation flag that flagStartAsync set in launchPurchaseFlow,
                // so a later billing call is not blocked.
                helper.flagEndAsync();

                if (data == null) {
                    BillingHelper.logError();
                    BillingResult result = new BillingResult(-1002, "Null data in IAB result");
                    if (helper.purchaseListener != null) {
                        helper.purchaseListener.onPurchaseFinished(result);
                    }
                }
                else {
                    // A missing RESPONSE_CODE extra is logged but leaves responseCode at 0, the
                    // value the success branch tests for. A Long is narrowed to int, and any other
                    // type throws.
                    Object responseObject = data.getExtras().get("RESPONSE_CODE");
                    if (responseObject == null) {
                        BillingHelper.logError();
                    }
                    else if (responseObject instanceof Integer) {
                        responseCode = (Integer) responseObject;
                    }
                    else if (responseObject instanceof Long) {
                        responseCode = (int) ((Long) responseObject).longValue();
                    }
                    else {
                        BillingHelper.logError();
                        BillingHelper.logError();
                        throw new RuntimeException("Unexpected type for intent response code: "
                                + responseObject.getClass().getName());
                    }

                    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                    String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                    // Outcome table: RESULT_OK with code 0 hands the signed data to
                    // processPurchase; RESULT_OK with any other code reports that code;
                    // RESULT_CANCELED reports -1005; anything else reports -1006. Only the first
                    // branch skips the listener here.
                    if (resultCode == Activity.RESULT_OK && responseCode == 0) {
                        if (purchaseData != null && dataSignature != null) {
                            // Uses the item type that launchPurchaseFlow stored on the helper just
                            // before starting the buy intent.
                            helper.processPurchase(helper.purchasingItemType, purchaseData, dataSignature);
                        }
                        else {
                            BillingHelper.logError();
                            BillingResult result = new BillingResult(-1008,
                                    "IAB returned null purchaseData or dataSignature");
                            if (helper.purchaseListener != null) {
                                helper.purchaseListener.onPurchaseFinished(result);
                            }
                        }
                    }
                    else if (resultCode == Activity.RESULT_OK) {
                        if (helper.purchaseListener != null) {
                            BillingResult result = new BillingResult(responseCode, "Problem purchashing item.");
                            helper.purchaseListener.onPurchaseFinished(result);
                        }
                    }
                    else if (resultCode == Activity.RESULT_CANCELED) {
                        BillingResult result = new BillingResult(-1005, "User canceled.");
                        if (helper.purchaseListener != null) {
                            helper.purchaseListener.onPurchaseFinished(result);
                        }
                    }
                    else {
                        BillingHelper.logError();
                        BillingResult result = new BillingResult(-1006, "Unknown purchase response.");
                        if (helper.purchaseListener != null) {
                            helper.purchaseListener.onPurchaseFinished(result);
                        }
                    }
                }
            }

            if (handled) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads quota once after returning from the upgrade page and clears the flag so later
        // resumes do not repeat it.
        if (pendingRefresh) {
            pendingRefresh = false;
            showLoading(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (this.billingHelper != null) {
            BillingHelper helper = this.billingHelper;
            // Tears the helper down in place: marks it not set up and disposed, unbinds the
            // service, and drops the listener and context references. The field is then nulled,
            // which is what the pending callbacks check.
            helper.setupDone = false;
            if (helper.serviceConnection != null && helper.context != null) {
                helper.context.unbindService(helper.serviceConnection);
            }
            if (helper.pendingRequest != null) {
                helper.pendingRequest = null;
            }
            helper.disposed = true;
            helper.context = null;
            helper.serviceConnection = null;
            helper.service = null;
            helper.purchaseListener = null;
            this.billingHelper = null;
        }

        if (this.tracker != null) {
            this.tracker.removeListener(this);
        }

        // The sync connection exists only if onUserInfoUpdate bound it, so it is unbound here only
        // in that case.
        if (this.syncConnection != null) {
            super.unbindService(this.syncConnection);
            this.syncConnection = null;
        }
    }

    @Override
    public void onUserInfoUpdate(final UserQuota quota) {
        super.onUserInfoUpdate(quota);
        final AccountPlan plan = quota.plan;
        // Captured before posting because the field is cleared at the end of this method, before
        // the posted runnable runs.
        final boolean wasRefreshPending = this.refreshPending;

        purchaseView.post(new Runnable() {
            @Override
            public void run() {
                // First pass with -1 draws totals and hides the needed-time row unless
                // getRemainingQuota returns less than -1. The second pass runs only when pending
                // videos exist, and shows the row if they exceed what remains.
                updateQuotaViews(quota, plan, -1);

                final int needed = pendingVideoSeconds();
                if (needed > 0) {
                    updateQuotaViews(quota, plan, needed);
                }

                if (wasRefreshPending) {
                    // The first refreshed update binds the sync service; later ones reuse the
                    // existing connection to request its status.
                    if (syncConnection == null) {
                        syncConnection = ShoeboxSyncService.bindIfAccountSet(VideoTimePurchaseActivity.this);
                    } else {
                        ShoeboxSyncService.requestStatus(syncConnection);
                    }
                }
            }
        });

        this.refreshPending = false;
    }

    /**
     * Fills the total and used labels from the quota. It shows the needed-time row only when
     * neededVideoSeconds is above the remaining quota; for example, 600 needed against 300
     * remaining shows the formatted 600. The upgrade link is only ever made visible here, for
     * plans that are not pro, and is never hidden.
     */
    final void updateQuotaViews(final UserQuota quota, AccountPlan plan, int neededVideoSeconds) {
        String totalMessage = VideoUtils.formatDuration(quota.quotaTotal);

        TextView totalView = (TextView) this.findViewById(R.id.videoTimeTotal);
        totalView.setText(totalMessage);

        String usedMessage = VideoUtils.formatDuration(quota.quotaUsed);
        TextView usedView = (TextView) this.findViewById(R.id.videoTimeUsed);
        usedView.setText(usedMessage);

        View neededContainerView = this.findViewById(R.id.videoTimeNeededContainer);
        if (neededVideoSeconds > quota.getRemainingQuota())
        {
            String neededMessage = VideoUtils.formatDuration(neededVideoSeconds);
            TextView neededView = (TextView) this.findViewById(R.id.videoTimeNeeded);
            neededView.setText(neededMessage);
            neededContainerView.setVisibility(View.VISIBLE);
        }
        else {
            neededContainerView.setVisibility(View.GONE);
        }

        if (!plan.isPro()) {
            this.findViewById(R.id.upgradeInfo).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the loading text in both quota labels and asks the tracker for fresh user info. The
     * refresh flag is stored first so onUserInfoUpdate can see it.
     */
    final void showLoading(boolean refresh) {
        this.refreshPending = refresh;
        this.purchaseView.post(new Runnable() {
            @Override
            public void run() {
                String loadingMessage = VideoTimePurchaseActivity.this.getResources().getString(R.string.activity_title_content_loading);
                TextView totalView = (TextView) VideoTimePurchaseActivity.this.findViewById(R.id.videoTimeTotal);
                totalView.setText(loadingMessage);

                TextView usedView = (TextView) VideoTimePurchaseActivity.this.findViewById(R.id.videoTimeUsed);
                usedView.setText(loadingMessage);

                tracker.refreshUserInfo(true);
            }
        });
    }

    /**
     * Shows a single-button alert titled and worded as given, posted to the UI thread so it can be
     * called from billing callbacks on other threads.
     */
    private void showErrorDialog(final String title, final String message) {
        final boolean quitOnClick = false;

        final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (quitOnClick) {
                    finish();
                }
            }
        };

        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (quitOnClick) {
                    finish();
                }
            }
        };

        purchaseView.post(new Runnable() {
            @Override
            public void run() {
                AppUtils.showAlertDialog(VideoTimePurchaseActivity.this, title, message, "Close", listener, null, null, cancelListener).show();
            }
        });
    }

    private void launchPurchaseFlow(final BillingItem item) {
        // Does nothing before setup succeeds or after the screen is destroyed.
        if (this.billingHelper == null || !this.inventoryLoaded || !this.billingSupported) return;

        try {
            // Developer payload sent with the buy intent, for example {"currency_code":"EUR"} for
            // an item priced in euros. If purchaseItem is still null, reading its currency code
            // throws, and the outer catch shows the purchase-failed dialog with the exception
            // message appended.
            JSONObject price = new JSONObject();
            price.put("currency_code", item.currencyCode);
            final String payload = price.toString();

            BillingHelper helper = this.billingHelper;
            BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
                @Override
                public void onPurchaseFinished(BillingResult result) {
                    if (result.isFailure()) {
                        logFacebookAppEventAddedPaymentInfo(false);
                        sendAnalyticsEvent("Purchase", "video-purchase-failed", null);

                        VideoTimePurchaseActivity.this.purchaseView.post(new Runnable() {
                            @Override
                            public void run() {
                                showErrorDialog(
                                        AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_title_general_fail),
                                        AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_text_completing_purchase));
                            }
                        });
                    } else {
                        // On success the quota is reloaded after a 390 ms delay, with refresh on,
                        // so the sync service is also bound or asked for status.
                        VideoTimePurchaseActivity.this.purchaseView.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showLoading(true);
                            }
                        }, 390);

                        logFacebookAppEventAddedPaymentInfo(true);
                        sendAnalyticsEvent("Purchase", "video-purchase-success", null);
                    }
                }
            };

            helper.checkNotDisposed();
            helper.checkSetupDone("launchPurchaseFlow");
            // Every early exit below calls flagEndAsync before reporting, releasing this flag; the
            // successful path leaves it set until onActivityResult clears it.
            helper.flagStartAsync("launchPurchaseFlow");

            if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
                BillingResult result = new BillingResult(-1009, "Subscriptions are not available.");
                helper.flagEndAsync();
                purchaseListener.onPurchaseFinished(result);
                return;
            }

            try {
                // The SKU string here must match the one queried in queryInventory and looked up
                // in the inventory callback.
                Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), "videobackuptime1hr", "inapp", payload);
                int response = BillingHelper.getResponseCodeFromBundle(buyIntentBundle);
                if (response != 0) {
                    BillingHelper.logError();
                    helper.flagEndAsync();
                    purchaseListener.onPurchaseFinished(new BillingResult(response, "Unable to buy item"));
                    return;
                }

                PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
                // The same request code is stored on the helper and passed to
                // startIntentSenderForResult; onActivityResult routes a result to billing only
                // when the two match.
                helper.requestCode = 218;
                // The listener is stored on the helper only once the buy intent is about to start,
                // so onActivityResult reports to this purchase.
                helper.purchaseListener = purchaseListener;
                helper.purchasingItemType = "inapp";
                startIntentSenderForResult(pendingIntent.getIntentSender(), 218, new Intent(), 0, 0, 0);
            }
            catch (IntentSender.SendIntentException e) {
                BillingHelper.logError();
                helper.flagEndAsync();
                purchaseListener.onPurchaseFinished(new BillingResult(-1004, "Failed to send intent."));
            }
            catch (RemoteException e) {
                BillingHelper.logError();
                helper.flagEndAsync();
                purchaseListener.onPurchaseFinished(new BillingResult(-1001, "Remote exception while starting purchase flow"));
            }
        }
        catch (Exception e) {
            final Exception ex = e;
            this.purchaseView.post(new Runnable() {
                @Override
                public void run() {
                    showErrorDialog(
                            AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_title_general_fail),
                            AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_text_completing_purchase) + ex.getMessage());
                }
            });
        }
    }

    /**
     * Like launchPurchaseFlow, it is a no-op unless setup succeeded and the screen is alive. It is
     * called from the setup listener once billing is supported.
     */
    private void queryInventory() {
        if (this.billingHelper == null || !this.inventoryLoaded || !this.billingSupported) return;

        List<String> skus = new LinkedList<String>();
        skus.add("videobackuptime1hr");

        BillingHelper helper = this.billingHelper;
        BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, BillingInventory inventory) {
                //what if we've left the page?
                if (billingHelper == null) {
                    return;
                }

                // A null inventory is treated the same as a failed query, leaving purchaseItem
                // null so a buy tap cannot use stale data.
                purchaseItem = inventory != null ? inventory.skuMap.get("videobackuptime1hr") : null;
                if (result.isFailure() || purchaseItem == null) {
                    purchaseView.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog(
                                    AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_title_general_fail),
                                    AppUtils.getStringRes(VideoTimePurchaseActivity.this, R.string.error_text_loading_purcahse_info_fail));
                        }
                    });
                }
                else {
                    // The store's localized price string is put into both format strings,
                    // replacing the loading placeholder set in onCreate.
                    String localePrice = purchaseItem.price;

                    final String title = getResources().getString(R.string.videopurchasescreen_title_text, localePrice);
                    final String buy = getResources().getString(R.string.videopurchasescreen_buy_button_text, localePrice);
                    purchaseView.post(new Runnable() {
                        @Override
                        public void run() {
                            titleView.setText(title);
                            buyButtonView.setText(buy);
                        }
                    });

                    String purchaseCurrencyCode = purchaseItem.currencyCode;
                    sendAnalyticsEvent("Purchase", "opened-video-purchase-screen", null);
                    logFacebookAppEventInitiateCheckout(purchaseCurrencyCode);
                }
            }
        };
        // A Handler with no arguments binds to the calling thread's Looper, so this method must
        // run on a thread that has one. It is passed to the background worker along with the
        // listener.
        Handler handler = new Handler();

        helper.checkNotDisposed();
        helper.checkSetupDone("queryInventory");
        helper.flagStartAsync("refresh inventory");
        // The query runs on a new thread with the async flag already set, so the UI thread is not
        // blocked.
        new Thread(new BillingHelper$2(helper, skus, inventoryListener, handler)).start();
    }

    /**
     * Adds up pending video durations in whole seconds and rounds any positive total up to at
     * least a minute. For example, videos of 20.5 s and 15 s give 20 + 15 = 35, so 60 is returned;
     * videos of 90 s and 45 s give 135.
     */
    private int pendingVideoSeconds() {
        List<MediaItem> pendingVideos = VideoUtils.getPendingVideos(this);
        if (pendingVideos != null) {
            int totalDuration = 0;
            for (int i = 0; i < pendingVideos.size(); i++) {
                MediaItem video = pendingVideos.get(i);
                // TimeUnit.convert truncates, so each video loses its fractional second before the
                // sum.
                totalDuration += TimeUnit.SECONDS.convert(video.getDurationMicros(), TimeUnit.MICROSECONDS);
            }
            // An empty or null list, or one whose videos all last under a second, yields 0. That
            // makes onUserInfoUpdate skip the needed-time pass.
            return (totalDuration > 0) ? Math.max(totalDuration, 60) : 0;
        }

        return 0;
    }
}
