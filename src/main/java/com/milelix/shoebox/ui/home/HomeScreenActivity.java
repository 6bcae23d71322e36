/*
 * Hosts the home screen: a RecyclerView of story previews fed by HomeAdapter, with a loading view
 * that is swapped for the list once the adapter signals that its feed is ready. onCreate builds
 * the list and registers the activity with the shared DataManager and PhotoCache singletons. On
 * the first resume it refreshes the feed, starts a low-priority thread that reads the account plan
 * to pick rating or referral dialogs and subscriber bookkeeping, and schedules delayed start-up
 * work such as binding the sync service and downloading metadata. A self-repeating 90-second task
 * asks the session for count info; pausing and several error callbacks cancel it. Count updates
 * reset the page limit and resync data, tab broadcasts reopen this screen before launching a tab
 * screen, and onDestroy releases everything and clears the ShoeboxData globals.
 */
package com.milelix.shoebox.ui.home;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.CustomLinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.ShoeboxShareActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.AccountPlan;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.FacetSummary;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.Triple;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppRatingAcceptListener;
import com.milelix.shoebox.net.AppRatingLaterListener;
import com.milelix.shoebox.net.AppRatingNeverListener;
import com.milelix.shoebox.net.AppRatingPrefs;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.ReferralHelper;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.provider.ContactSuggestions;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.component.story.StoryPreviewAdapter;
import com.milelix.shoebox.ui.profile.ProfileScreenActivity;
import com.milelix.shoebox.ui.search.SearchScreenActivity;
import com.milelix.shoebox.ui.timeline.TimelineScreenActivity;

import java.math.BigDecimal;

@SuppressWarnings("WeakerAccess")
public class HomeScreenActivity extends ShoeboxBaseActivity {
    /**
     * Besides naming the class, TAG is handed to CustomLinearLayoutManager in onCreate.
     */
    private static final String TAG = "HomeScreenActivity";
    /**
     * One message is picked at random in onCreate; Math.random() is below 1, so the index
     * (int)(random * 6) always falls in 0..5.
     */
    private static final String[] loadingMessages = new String[] {
            "Loading awesomeness...",
            "You look nice today.",
            "You're here! The day just got better.",
            "We like you.",
            "Loading Shoebox...",
            "Collecting memories..."
    };
    /**
     * Root view whose post and postDelayed queues carry the UI work here (dialogs, retries,
     * start-up); onDestroy removes retryTask and startupTask from it.
     */
    View homeScreen;
    private View loadingView;
    private RecyclerView previewList;
    /**
     * Image loader bound to the main looper and the photo cache; onDestroy cancels its pending
     * requests and nulls it.
     */
    private ImageLoader dispatcher;
    ShoeboxApiClient api;
    DataManager session;
    private PhotoCache store;
    private HomeAdapter adapter;
    /**
     * Last orientation seen; onConfigurationChanged compares against it so the adapter is only
     * relaid out on a real change.
     */
    private int orientation;
    /**
     * Set true inside the runnable posted on the first pass through onResume, so later resumes
     * skip the feed refresh, account thread and start-up scheduling.
     */
    private boolean initialized;
    /**
     * Filled by the deferred start-up task when it binds the sync service; the account thread may
     * pass it to requestStop, and onDestroy unbinds it.
     */
    ServiceConnection syncServiceConnection;
    private Handler handler;
    /**
     * refreshTask reposts itself every 90 s on handler, retryTask reposts itself every 4 s on
     * homeScreen while offline, and startupTask runs once after the first resume.
     */
    private Runnable refreshTask, retryTask, startupTask;
    /**
     * These two guards make the auth and upgrade dialogs appear at most once per activity
     * instance, however often their callbacks fire.
     */
    private boolean authErrorShown;
    private boolean upgradeErrorShown;
    /**
     * Cached result of AppUtils.isVideoBeta, read again on each later resume.
     */
    private boolean proStatus;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters: store must exist before the image loader that takes it, and session and
        // store before the listener registrations at the end of onCreate.
        api = new ShoeboxApiClient(this);
        session = DataManager.getInstance(this);
        store = PhotoCache.getInstance(this);
        orientation = getResources().getConfiguration().orientation;
        dispatcher = new ImageLoader(Looper.getMainLooper(), store);
        proStatus = AppUtils.isVideoBeta(this);

        // One receiver serves both tab actions; onReceive tells them apart by action string, and
        // onDestroy unregisters it.
        registerReceiver(openTabReceiver, new IntentFilter("open_tab:com.milelix.shoebox.ui.timeline"));
        registerReceiver(openTabReceiver, new IntentFilter("open_tab:com.milelix.shoebox.ui.profile"));

        setContentView(R.layout.view_homescreen);
        AppUtils.createToolbar(this, "Shoebox", StoryHelper.getRequestCode(), true);

        // The two heights are summed for the adapter, e.g. a 56 px toolbar and a 24 px status bar
        // give 80.
        int actionBarSize = AppUtils.getActionBarSize(this);
        int statusBarHeight = AppUtils.getStatusBarHeight(this);

        this.homeScreen = this.findViewById(R.id.homescreen);

        loadingView = findViewById(R.id.loadingView);

        ((TextView) findViewById(R.id.loadingMessage)).setText(loadingMessages[(int) (Math.random() * loadingMessages.length)]);

        // Handed to the adapter to run when its feed is ready; the view changes are posted to
        // homeScreen so they run on the UI thread whichever thread calls run().
        Runnable onFeedReady = new Runnable() {
            @Override
            public void run() {
                homeScreen.post(new Runnable() {
                    @Override
                    public void run() {
                        // The checks make repeated calls harmless: a second call finds the loading
                        // view gone and the list visible and changes nothing.
                        if (loadingView.getVisibility() != View.GONE)
                            loadingView.setVisibility(View.GONE);

                        if (previewList.getVisibility() != View.VISIBLE)
                            previewList.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        // onFeedReady reads the previewList field only when it runs, so the assignment below must
        // have happened by then.
        adapter = new HomeAdapter(this, onFeedReady, store, dispatcher, actionBarSize + statusBarHeight);

        previewList = (RecyclerView) findViewById(R.id.storyPreviewList);
        previewList.setHasFixedSize(true);

        CustomLinearLayoutManager layoutManager = new CustomLinearLayoutManager(this, TAG);
        previewList.setLayoutManager(layoutManager);
        previewList.setAdapter(adapter);
        // Adds the top spacing computed by FullBleedDividerDecoration at the end of this class.
        previewList.addItemDecoration(new FullBleedDividerDecoration(this));

        // Tells the adapter whether to show loading based on current connectivity; while offline
        // it reposts itself every 4 s, and once online it stops after a final setLoading(true).
        retryTask = new Runnable() {
            @Override
            public void run() {
                boolean online = AppUtils.isOnline(HomeScreenActivity.this);
                adapter.setLoading(online);

                if (!online) {
                    homeScreen.postDelayed(this, 4000);
                }
            }
        };

        // The no-argument Handler binds to the looper of the thread running onCreate, the main
        // thread; it carries only refreshTask.
        handler = new Handler();

        // Asks the session for fresh count info, then reschedules itself 90,000 ms (90 s) later,
        // looping until cancelRefresh or onDestroy removes it; the null check covers a run after
        // onDestroy nulls session.
        refreshTask = new Runnable() {
            @Override
            public void run() {
                if (session != null) {
                    session.refreshCountInfo(true);
                }

                handler.postDelayed(this, 90000L);
            }
        };

        // onDestroy undoes both registrations before releasing the singletons.
        session.addListener(this);
        store.addListener(this);

        // Seeds the page limit with its current value; countInfo is null, so no usage is applied,
        // and the new adapter gets its flagged cards dropped.
        applyCount(ShoeboxData.getPageLimit(), null);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // The null check covers a low-memory call after onDestroy has nulled store.
        if (store != null)
            store.clearAllCaches();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int newOrientation = newConfig.orientation;
        // Only a changed orientation goes on, e.g. portrait to landscape; changes to other
        // configuration fields keep the current layout.
        if (newOrientation == orientation) return;

        orientation = newOrientation;
        // Width and height are read inside the posted runnable, so they come from homeScreen when
        // the runnable runs rather than during this callback.
        previewList.post(new Runnable() {
            @Override
            public void run() {
                int width = homeScreen.getWidth();
                int height = homeScreen.getHeight();

                adapter.setOrientation(orientation);
                adapter.setVisibleRange(width, height);
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // fire records whether this screen handled the item; a search tap returns true without
        // calling super, any other item goes to the base activity.
        boolean fire = false;
        switch (item.getItemId()) {
            case R.id.menu_search:
                // go to Search screen
                Intent intent = new Intent(this, SearchScreenActivity.class);
                startActivityWithSlideLeftAnimation(intent);
                fire = true;
                break;
        }

        return fire || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean isHomeScreen() {
        return true;
    }

    @Override
    public void onConnectionError(int errorCode) {
        // Codes 2, 3 and 0 replace any pending retry with one 4 s away and stop the periodic
        // refresh, which only restarts on the next onResume; other codes are ignored.
        switch (errorCode) {
            case 2:
            case 3:
            case 0:
                // Removing first means repeated errors replace the pending retry instead of
                // stacking extra copies.
                homeScreen.removeCallbacks(retryTask);
                homeScreen.postDelayed(retryTask, 4000);
                cancelRefresh();
                break;
        }
    }

    @Override
    public void onAuthenticationError() {
        if (authErrorShown) return;

        authErrorShown = true;

        // present user with a dialog
        homeScreen.postDelayed(new Runnable() {
            @Override
            public void run() {
                final String title = AppUtils.getStringRes(HomeScreenActivity.this, R.string.error_title_auth_fail);
                final String message = AppUtils.getStringRes(HomeScreenActivity.this, R.string.error_text_auth_fail);
                final String positiveText = AppUtils.getStringRes(HomeScreenActivity.this, R.string.dialog_close);
                final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        logout();
                    }
                };
                // The dialog has only a close button, and pressing it also logs the user out.
                final AlertDialog dialog = AppUtils.showAlertDialog(HomeScreenActivity.this, title, message, positiveText, positiveClickListener, null, null);
                dialog.show();
            }
        }, 50);

        // The periodic refresh stops at once; the dialog itself appears 50 ms later.
        cancelRefresh();
    }

    @Override
    public void onUpgradeRequiredError() {
        if (upgradeErrorShown) return;

        upgradeErrorShown = true;

        // present user with a dialog
        homeScreen.post(new Runnable() {
            @Override
            public void run() {
                final String title = AppUtils.getStringRes(HomeScreenActivity.this, R.string.error_title_upgrade_error);
                final String message = AppUtils.getStringRes(HomeScreenActivity.this, R.string.error_text_upgrade_error);
                final String positiveText = AppUtils.getStringRes(HomeScreenActivity.this, R.string.error_dialog_upgrade_now);
                final DialogInterface.OnClickListener positiveClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // will take user to Google Play
                        dialog.dismiss();

                        // take user to Google Play
                        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.milelix.shoebox"));
                        // Opens the store listing for this package through a market: URI.
                        startActivity(intent);
                    }
                };
                final String negativeText = AppUtils.getStringRes(HomeScreenActivity.this, R.string.dialog_cancel);
                final DialogInterface.OnClickListener negativeClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling dismisses the dialog and finishes this activity.
                        dialog.dismiss();
                        // end the activity
                        finish();
                    }
                };
                final AlertDialog dialog = AppUtils.showAlertDialog(HomeScreenActivity.this, title, message, positiveText, positiveClickListener, negativeText, negativeClickListener);
                dialog.show();
            }
        });

        cancelRefresh();
    }

    @Override
    public void onServiceError() {
        // Only the periodic refresh is stopped here; no dialog or retry is scheduled.
        cancelRefresh();
    }

    @Override
    public void onMetadataInvalidated() {
        // Posted so the adapter changes on the UI thread; the adapter null check covers a post
        // that runs after onDestroy.
        homeScreen.post(new Runnable() {
            @Override
            public void run() {
                // clear cards that have loaded with out-of-date metadata
                if (adapter != null) adapter.removeFlagged();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving the orientation at pause gives onConfigurationChanged an up-to-date value to
        // compare against.
        orientation = getResources().getConfiguration().orientation;

        // Stops the 90 s loop while hidden; onResume posts refreshTask again.
        cancelRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!initialized) {
            homeScreen.post(new Runnable() {
                @Override
                public void run() {
                    boolean allowRefresh = AppUtils.isOnline(HomeScreenActivity.this);

                    // If there's an active sync from the background, wait until it's completed
                    // before refreshing Home screen.
                    // If a minimum of 4 hours lapses (auto-refresh time), Home screen will be
                    // refreshed, regardless of the sync state.
                    if (allowRefresh && ShoeboxSyncService.isSyncRunning(HomeScreenActivity.this)) {
                        long autoRefresh = AppUtils.getAutoRefreshTime(HomeScreenActivity.this);
                        // 14,400,000 ms is 4 h: a time 5 h back gives about 18,000,000 ms and
                        // allows the refresh, while 1 h back gives 3,600,000 and keeps it off.
                        allowRefresh = (System.currentTimeMillis() - autoRefresh) > 14400000L;
                    }

                    // Refresh Home screen.
                    adapter.refreshFeed(allowRefresh);

                    final boolean queryAccountInfo = true;

                    // query server update info
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // we can't go on until there's ApiClient to deal with
                            if (api == null) return;

                            // Connectivity is checked on this worker thread before any server
                            // call.
                            boolean online = AppUtils.isOnline(HomeScreenActivity.this);
                            if (queryAccountInfo) {
                                // Query account/subscription info
                                UserQuota userQuota = ShoeboxData.getSubscriptionInfo();
                                if (userQuota == null && online) {
                                    userQuota = api != null ? api.getUserInfo((String) null) : null;
                                    ShoeboxData.setAccount(userQuota);
                                }

                                // check if the feature is in beta && there are videos that are being processed
                                boolean hasVideoBeta = AppUtils.isVideoBeta(HomeScreenActivity.this) &&
                                        VideoUtils.hasUnfinishedVideos(HomeScreenActivity.this);

                                // check if notifications are enabled for the current user && settings or background sync
                                // is blocking
                                boolean showNotifications = (userQuota != null && userQuota.notificationsEnabled) && !hasVideoBeta;

                                // Check whether to show the app rating dialog to the user.
                                boolean showRatingDialog = false;
                                // The rating check needs notifications on and no unfinished beta
                                // video; then the user must not have hidden ratings, and both the
                                // time and launch-count tests must pass.
                                if (showNotifications) {
                                    showRatingDialog =
                                            !AppUtils.getAppPreferences(HomeScreenActivity.this).getBoolean("pref_key_hide_app_rating", false);

                                    // 604,800,000 ms is 7 days: a last prompt 8 days ago with 6
                                    // launches qualifies, while 6 launches only 3 days after the
                                    // last prompt, or 5 launches at any time, do not.
                                    if (showRatingDialog) {
                                        // at least a week since the last prompt and more than 5 launches
                                        showRatingDialog = ((System.currentTimeMillis() - AppRatingPrefs.getLastAppRating(HomeScreenActivity.this)) > 604800000L)
                                                & AppUtils.getLaunchCount(HomeScreenActivity.this) > 5;
                                    }
                                }

                                // Fetch refer a friend info and check if referral screen should be shown.
                                boolean showReferrals = ReferralHelper.shouldRequestReferral(HomeScreenActivity.this, userQuota);

                                // Copied into a final local so the posted runnable can capture it.
                                final boolean rateDialog = showRatingDialog;

                                // Any dialog is shown by posting to homeScreen, because this code
                                // runs on the worker thread.
                                if (rateDialog || showReferrals) {
                                    // show dialog
                                    homeScreen.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The page limit is read on the UI thread when the
                                            // runnable runs and is used only by the referral
                                            // dialog.
                                            int pageLimit = ShoeboxData.getPageLimit();

                                            // The rating dialog takes precedence; when it is
                                            // chosen, the referral dialog is not shown on this
                                            // pass.
                                            if (rateDialog) {
                                                // Show the Rating Dialog if the client meets all the requirements.
                                                final String title = AppUtils.getStringRes(HomeScreenActivity.this, R.string.rate_app_dialog_title);
                                                final String message = getResources().getString(R.string.rate_app_dialog_message);

                                                // Update the last app rating date here.
                                                long now = System.currentTimeMillis();
                                                // The prompt time is written before the dialog is
                                                // built, so it is stored even when isFinishing()
                                                // later skips showing it.
                                                SharedPreferences.Editor editor = AppUtils.getAppPreferences(HomeScreenActivity.this).edit();
                                                editor.putLong("pref_key_last_app_rating", now);
                                                editor.apply();

                                                // Not cancelable, so it closes only through one of
                                                // the three buttons and their listeners.
                                                final AlertDialog dialog = new AlertDialog.Builder(HomeScreenActivity.this)
                                                        .setTitle(title)
                                                        .setMessage(message)
                                                        .setCancelable(false)
                                                        .setPositiveButton(R.string.rate_app_dialog_accept, new AppRatingAcceptListener(HomeScreenActivity.this))
                                                        .setNeutralButton(R.string.rate_app_dialog_later, new AppRatingLaterListener(HomeScreenActivity.this))
                                                        .setNegativeButton(R.string.rate_app_dialog_never, new AppRatingNeverListener(HomeScreenActivity.this))
                                                        .create();

                                                // The worker may post this after the user has left,
                                                // so a finishing activity skips the dialog.
                                                if (!isFinishing()) dialog.show();
                                            } else {
                                                // ... otherwise, skip Rating Dialog but make sure
                                                // Referrals conditions are met.
                                                ReferralHelper.showTellFriendsDialog(HomeScreenActivity.this, pageLimit);
                                            }
                                        }
                                    });
                                }

                                // check if we're a subscriber
                                boolean isSubscriber = false;
                                String productId = null;
                                double amountSpent = 0;
                                // check & fire FB in-app purchase event
                                AccountPlan plan = userQuota != null ? userQuota.plan : null;
                                // Only a pro plan counts: annual maps to pro_annual and 48,
                                // monthly to pro_monthly and 5, and a pro plan that is neither
                                // keeps productId null and amount 0.
                                if (plan != null && plan.isPro()) {
                                    // we're a subscriber
                                    isSubscriber = true;

                                    if (plan.isAnnual()) {
                                        productId = "pro_annual";
                                    } else if (plan.isMonthly()) {
                                        productId = "pro_monthly";
                                    }

                                    if (plan.isAnnual()) {
                                        amountSpent = 48;
                                    } else if (plan.isMonthly()) {
                                        amountSpent = 5;
                                    }
                                }

                                // check subscriber event
                                if (isSubscriber && !AppUtils.hasSubscriberEvent(HomeScreenActivity.this)) {
                                    // The event is logged and marked only with a product and a
                                    // positive amount, so a pro plan of another term stays
                                    // unmarked and is checked again on a later first resume.
                                    if (productId != null && amountSpent > 0) {
                                        // log the purchase event
                                        logFacebookAppEventPurchase(new BigDecimal(amountSpent), productId);
                                        AppUtils.markSubscriberEvent(HomeScreenActivity.this);
                                    }
                                }

                                // check sent card list clear
                                if (isSubscriber && userQuota.emailVerified && !AppUtils.isSentListCleared(HomeScreenActivity.this)) {
                                    // isSubscriber is true only when userQuota is non-null, so the
                                    // emailVerified read above cannot hit null; the finally writes
                                    // the mark whether or not restarting the sync throws.
                                    try {
                                        /* Restart the sync process... */
                                        ShoeboxSyncService.restartSync(HomeScreenActivity.this);
                                        if (syncServiceConnection != null) {
                                            ShoeboxSyncService.requestStop(syncServiceConnection);
                                        }
                                    } finally {
                                        AppUtils.markSentListCleared(HomeScreenActivity.this);
                                    }
                                }
                            }

                            // Runs whether or not the account block did, requesting count info
                            // from this worker thread.
                            if (session != null)
                                session.refreshCountInfo(true);
                        }
                    });

                    // Minimum priority makes this thread compete less with the UI thread.
                    thread.setPriority(Thread.MIN_PRIORITY);
                    thread.start();

                    initialized = true;
                }
            });

            // Deferred start-up work
            startupTask = new Runnable() {
                @Override
                public void run() {
                    final Context context = HomeScreenActivity.this;

                    // The connection returned by the bind is kept for unbinding in onDestroy and
                    // for requestStop in the account thread.
                    if (previewList != null) {
                        // bind to the sync service
                        syncServiceConnection = ShoeboxSyncService.bindIfAccountSet(HomeScreenActivity.this);
                    }

                    // register device with GCM
                    if (!AppUtils.isGcmRegistered(context)) {
                        AppUtils.registerGcmIfNeeded(context);
                    }

                    // download metadata
                    syncData();

                    // A failure loading contact suggestions or share targets is logged and does
                    // not stop the lockscreen step that follows.
                    try {
                        if (!ContactSuggestions.hasSuggestions()) {
                            ContactSuggestions.loadSuggestions(HomeScreenActivity.this);
                        }

                        if (!ShoeboxShareActivity.hasCachedShareTargets()) {
                            ShoeboxShareActivity.preloadShareTargets(context);
                        }
                    }

                    catch (Exception e) {
                        AppUtils.logException(e);
                    }

                    // if we're in a BETA, update alarm
                    if (AppUtils.isLockscreenPhotos(context)) {
                        AppUtils.scheduleLockscreenAlarm(context, true);
                    }
                }
            };
            // Delayed 6,750 ms (4,000 + 2,750) on low-memory devices and 4,750 ms otherwise;
            // onDestroy removes it if the activity ends first.
            homeScreen.postDelayed(startupTask, AppUtils.hasLowMemory() ? 4000 + 2750 : 4750);
        } else {
            // Later resumes only refresh the cached orientation and video-beta flag.
            int newOrientation = getResources().getConfiguration().orientation;
            if (orientation != newOrientation) {
                orientation = newOrientation;
            }

            boolean hasVideoFeature = AppUtils.isVideoBeta(HomeScreenActivity.this);
            if (proStatus != hasVideoFeature) {
                proStatus = hasVideoFeature;
            }
        }

        // Every resume, first or not, restarts the loop: refreshTask runs at once and then every
        // 90 s.
        if (handler != null)
            handler.post(refreshTask);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Teardown stops the receiver and pending posts first, then releases adapter, cache,
        // session, loader, handler and sync binding, then clears shared ShoeboxData state; each
        // field is nulled so late callbacks find null and skip their work.
        unregisterReceiver(openTabReceiver);

        homeScreen.removeCallbacks(retryTask);
        homeScreen.removeCallbacks(startupTask);

        if (isChromecastSupported()) {
            closeChromecast();
        }

        if (adapter != null) {
            adapter.release();
            adapter = null;
        }

        if (store != null) {
            // Unregistered before shutdown, then nulled, which turns onLowMemory into a no-op.
            store.removeListener(this);
            store.shutdown();
            store = null;
        }

        if (session != null) {
            session.removeListener(this);
            session.release();
            // With session null, refreshTask, the account thread and syncData all skip their
            // session calls.
            session = null;
        }

        if (dispatcher != null) {
            dispatcher.cancelPendingRequests();
            dispatcher = null;
        }

        if (api != null) {
            api = null;
        }

        if (handler != null) {
            // Removing refreshTask before nulling the handler ends the 90 s loop, and
            // cancelRefresh becomes a no-op.
            handler.removeCallbacks(refreshTask);
            handler = null;
        }

        if (syncServiceConnection != null) {
            unbindService(syncServiceConnection);
            syncServiceConnection = null;
        }

        // Resets the shared static state so the next home screen starts with no leftover album,
        // selection, lists or account.
        ShoeboxData.setCurrentAlbum(null);
        ShoeboxData.setSelectedIndex(-1);
        ShoeboxData.setCardList(null);
        ShoeboxData.setCollections(null);
        ShoeboxData.setPhotoList(null);
        ShoeboxData.setAccount(null);

        // clear sync flag
        ShoeboxData.setSyncing(false);
        ShoeboxData.clearQueue();
        ShoeboxData.clearCards();
    }

    @Override
    public void showHomeScreen() {
        previewList.post(new Runnable() {
            @Override
            public void run() {
                // Jumps straight to the first card without smooth scrolling, queued on the list.
                previewList.scrollToPosition(0);
            }
        });
    }

    @Override
    public void onCountInfoUpdate(Triple countInfo, boolean proStatus) {
        // The proStatus parameter, not the field, decides here; a negative first count such as -1
        // is ignored.
        super.onCountInfoUpdate(countInfo, proStatus);

        int totalCount = countInfo.first;
        if (proStatus && totalCount >= 0) {
            applyCount(totalCount, countInfo);

            // Offline only the count is applied; online the cached photo list and collections are
            // dropped and fetched again through syncData.
            if (AppUtils.isOnline(HomeScreenActivity.this)) {
                // reset gallery card list
                ShoeboxData.setPhotoList(null);
                ShoeboxData.setCollections(null);
                // re-sync server data
                syncData();
            }
        }
    }

    @Override
    public boolean useCustomFinishTransition() {
        return false;
    }

    private void cancelRefresh() {
        // The null check covers calls after onDestroy has nulled handler.
        if (handler != null) {
            handler.removeCallbacks(refreshTask);
        }
    }

    private void applyCount(int totalCount, Triple countInfo) {
        // Usage is applied only when count info is given and a quota is cached; the page limit is
        // always stored, with false as its flag.
        if (countInfo != null) {
            UserQuota subscriptionInfo = ShoeboxData.getSubscriptionInfo();
            if(subscriptionInfo != null) {
                subscriptionInfo.applyUsage(countInfo);
            }
        }

        ShoeboxData.setPageLimit(totalCount, false);

        // Null after onDestroy, so a late count update only stores the page limit.
        if (adapter != null)
            adapter.removeFlagged();
    }

    private void syncData() {
        // Both refreshes pass false, the collection one with the year-day facets; nothing runs
        // once onDestroy has nulled session.
        if (session != null) {
            // default collection
            session.refreshPhotoCollections(false, FacetSummary.yearDayFacets);
            // galleries
            session.refreshGalleries(false);
        }
    }

    @Override
    public boolean useLightChromecastIcon() {
        return false;
    }

    @Override
    public boolean isBottomNavigationBarEnabled() {
        return true;
    }

    private BroadcastReceiver openTabReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A null action is ignored before any activity starts.
            if (action == null) {
                return;
            }

            int tab = -1;

            // This activity is brought back to the top with CLEAR_TOP for any non-null action,
            // even one that neither case matches, in which case no tab screen follows.
            Intent reorder = new Intent(HomeScreenActivity.this, HomeScreenActivity.class);
            reorder.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(reorder);

            switch (action) {
                case "open_tab:com.milelix.shoebox.ui.timeline":
                    tab = 0;
                    break;
                case "open_tab:com.milelix.shoebox.ui.profile":
                    tab = 1;
                    break;
            }

            Intent tabIntent = null;
            // Timeline maps to 0 and profile to 1; -1 leaves tabIntent null.
            switch (tab) {
                case 0:
                    tabIntent = new Intent(HomeScreenActivity.this, TimelineScreenActivity.class);
                    break;
                case 1:
                    tabIntent = new Intent(HomeScreenActivity.this, ProfileScreenActivity.class);
                    break;
            }

            if (tabIntent != null) {
                startActivityWithNoAnimation(tabIntent);
            }
        }
    };

    /**
     * Adds dividerHeight of space above each child whose encoded view type is 4, except children
     * whose raw view type equals targetViewType, which is 1.
     */
    static final class FullBleedDividerDecoration extends RecyclerView.ItemDecoration {
        private final int dividerHeight;
        private final int targetViewType;

        FullBleedDividerDecoration(Context context) {
            dividerHeight = context.getResources().getDimensionPixelSize(R.dimen.full_bleed_divider_height);
            targetViewType = 1;
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            // super zeroes outRect, so the += below leaves exactly dividerHeight at the top.
            super.getItemOffsets(outRect, view, parent, state);
            // E.g. with dividerHeight 2 px, a child of raw type 7 whose encodeViewType gives 4
            // gets a top of 2; a child of raw type 1 gets nothing, whatever it encodes to.
            int viewType = parent.getChildViewHolder(view).getItemViewType();
            boolean isTextView = viewType == targetViewType;

            StoryPreviewAdapter.Companion companion = StoryPreviewAdapter.Companion;
            // view type 4 is a story body card
            boolean isViewBodyType = companion.encodeViewType(viewType) == 4;

            if (isViewBodyType && !isTextView)
                outRect.top += dividerHeight;
        }
    }
}
