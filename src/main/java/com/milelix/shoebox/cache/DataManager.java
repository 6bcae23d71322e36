/*
 * A process-wide manager that owns the API client and a list of listeners, and turns each data
 * request into work on a background thread. Every refresh method goes through runInBackground,
 * which starts a new minimum-priority thread. That thread fetches through the client and writes
 * the result into the static ShoeboxData cache, where one exists. It then calls the matching
 * callback on every listener while holding this object's monitor. signIn runs a staged, one-time
 * sync guarded by the synced and syncing flags. release nulls the singleton and the client, so
 * later background work either skips or stops between stages.
 */
package com.milelix.shoebox.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.video.transcoder.CodecSet;

import java.util.ArrayList;
import java.util.List;

public final class DataManager {

    /**
     * Created lazily by getInstance and cleared by release. The sign-in task checks it between
     * stages to find out whether the manager was released while it ran.
     */
    static DataManager instance;

    /**
     * If no account exists, the sign-in task returns before setting either flag, so a later signIn
     * call tries again.
     */
    boolean synced; /* whether sync is done. we only do this once per instance */
    boolean syncing; /* whether sync is running in a thread */
    /**
     * Set once in the constructor and nulled by release. runInBackground and several task bodies
     * check it before use.
     */
    ShoeboxApiClient store; /* the storage */

    /**
     * Guarded by this object's monitor: add, remove and every notification loop synchronize on the
     * manager, including the task classes in this package.
     */
    ArrayList<DataListener> listeners = new ArrayList<DataListener>();

    /**
     * Private, so instances come only from getInstance, which keeps one shared client per process
     * until release.
     */
    private DataManager(final Context context) {
        /* set the storage instance */
        store = new ShoeboxApiClient(context);
    }

    /**
     * Later calls ignore their context and return the existing manager. After release, the next
     * call builds a fresh manager with a new client.
     */
    public static DataManager getInstance(final Context c) {
        if (instance == null) {
            instance = new DataManager(c);
        }
        return instance;
    }

    /**
     * Listeners stay in this object's list. Tasks whose threads start after this return at once,
     * because runInBackground finds store null.
     */
    public final void release() {
        instance = null;
        if (store != null) {
            store = null;
        }
    }

    /**
     * Registering the same listener twice has no effect, so each listener gets one callback per
     * event.
     */
    public final void addListener(final DataListener listener) {
        synchronized (this) {
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    /**
     * Removing a listener that was never added is a no-op.
     */
    public final void removeListener(final DataListener listener) {
        synchronized (this) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Forwards the pair to the client's login call. Does nothing once release has nulled the
     * client.
     */
    public final void saveSetting(final String name, final String value) {
        if (store != null) {
            store.login(name, value);
        }
    }

    /**
     * Starts the sign-in sync unless one is running or has finished. The stages run in order:
     * account check, launch tracking, count refresh, user-info fetch with codec and attribution
     * updates, and finally the synced flag.
     */
    public final void signIn() {
        if (!(synced || syncing)) {

            runInBackground(new Runnable() {

                @Override
                public void run() {
                    // Safe to dereference here because runInBackground has just checked that store
                    // is non-null.
                    Context context = store.context;

                    // no-op if no Shoebox account
                    if (!ShoeboxSyncService.hasAccount(context)) {
                        return;
                    }

                    // sync has started...
                    syncing = true;

                    /* track this sign in launch */
                    store.trackStat(0);

                    // bail if dead
                    if (instance == null) {
                        // The return points taken after release leave syncing true and synced
                        // false, so this manager never starts sign-in again.
                        return;
                    }

                    // increment launch count
                    AppUtils.incrementLaunchCount(context);

                    if (store != null) {
                        // get counts
                        final Triple counts = store
                                .getCounts();
                        if (counts != null) {
                            // update subscription info
                            int newTotal = counts.first;
                            int oldTotal = ShoeboxData.getPageLimit();
                            boolean changed = false;
                            // A count counts as a change only if it is non-negative and differs
                            // from the cached page limit. For example, a cached -1 and a new 25
                            // store 25 and apply the counts to any cached subscription info. A new
                            // -1, or a value equal to the cache, changes nothing, but listeners
                            // are still notified below with changed set to false.
                            if (oldTotal != newTotal && newTotal >= 0) {
                                changed = true;
                                ShoeboxData.setPageLimit(newTotal, true);
                                UserQuota info = ShoeboxData
                                        .getSubscriptionInfo();
                                if (info != null) {
                                    info.applyUsage(counts);
                                }
                            }
                            synchronized (DataManager.this) {
                                for (DataListener listener : listeners) {
                                    try {
                                        listener.onCountInfoUpdate(counts,
                                                changed);
                                    } catch (Exception e) {
                                        // ignore failing listener
                                    }
                                }
                            }
                        }
                    }

                    // bail if dead
                    if (instance == null) {
                        return;
                    }

                    String accountEmail = ShoeboxSyncService.getAccountEmail(context);
                    // The install id is derived from the account email and sent with the user-info
                    // request.
                    String installId = AppUtils.getInstallId(context, accountEmail);
                    UserQuota info = null;

                    // get user info
                    if (store != null) {
                        info = store.getUserInfo(installId);
                    }
                    if (info != null) {

                        // update subscription info
                        ShoeboxData.setAccount(info);

                        // update video max video length
                        Context appContext = store != null ? store.context
                                : null;
                        // Only in video beta: the user info's photoCount is written as the maximum
                        // video length, and only when it differs from the stored preference, so
                        // unchanged values cause no write.
                        if (appContext != null
                                && AppUtils.isVideoBeta(appContext)) {
                            // get codec prefs
                            SharedPreferences prefs = CodecSet
                                    .getCodecPreferences(appContext);
                            // get store pref
                            int oldValue = CodecSet.getMaxVideoLength(prefs);
                            int newValue = info.photoCount;
                            // if differ, update
                            if (newValue != oldValue) {
                                CodecSet.setMaxVideoLength(prefs, newValue);
                            }
                        }

                        // notify
                        synchronized (DataManager.this) {
                            for (DataListener listener : listeners) {
                                try {
                                    listener.onUserInfoUpdate(info);
                                } catch (Exception e) {
                                    // ignore failing listener
                                }
                            }
                        }

                        // update uptake / user attribution
                        final String userId = info.userId;
                        // Both the attribution identity and the analytics id are keyed by the
                        // user id, not the email.
                        AppUtils.setBranchIdentity(context, userId,
                                "sbx_signin");
                        AppUtils.setAnalyticsUserId(context, userId);
                        // The crash-reporting id is set on yet another worker thread. That thread
                        // also goes through the store check, so it is skipped if release happens
                        // first.
                        runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                AppUtils.setCrashUserId(userId);
                            }
                        });

                        // mark install as signed in
                        if (installId != null) {
                            // The check is on installId, but the install is marked using the
                            // account email.
                            AppUtils.markInstallSignin(context, accountEmail);
                        }

                        // video sync file check
                        if (AppUtils.isVideoBeta(context)
                                && info.quotaUsed > 0) {
                            // Sync files are written only for video-beta users whose quotaUsed is
                            // above zero.
                            VideoUtils.writeSyncFiles(context);
                        }
                    }

                    // now in sync
                    synced = true;
                    // This point is reached even when getUserInfo returned null, so a failed info
                    // fetch still ends the sync. Later info comes only from refreshUserInfo.
                    syncing = false;
                }
            });
        }
    }

    /**
     * Records a launch statistic through the client on a worker thread. No data is fetched and no
     * listener is called.
     */
    public final void refreshStories() {
        runInBackground(new Runnable() {
            public void run() {
                /* track this launch */
                store.trackStat(1);
            }
        });
    }

    /**
     * Sends the event name through the client off the calling thread. Nothing is reported back.
     */
    public final void trackEvent(final String event) {
        runInBackground(new Runnable() {
            public void run() {
                store.trackEvent(event);
            }
        });
    }

    /**
     * The previous preview must be non-null, because its storyId and layout are read on the worker
     * thread. Listeners receive both the old preview and whatever the client returned, with no
     * null check on the result.
     */
    public final void refreshStoryPreview(final StoryPreview previous) {
        runInBackground(new Runnable() {
            public void run() {
                StoryPreview info = store.getStoryPreview(previous.storyId,
                        previous.layout);

                synchronized (DataManager.this) {
                    for (DataListener listener : listeners) {
                        try {
                            listener.onStoryPreviewUpdate(previous, info);
                        } catch (Exception e) { /* ignore failing listener */
                        }
                    }
                }
            }
        });
    }

    /**
     * Fetches unless forced or no subscription info is cached yet. Unlike signIn, it sends a null
     * install id, and it repeats the same max-video-length update before notifying listeners.
     */
    public final void refreshUserInfo(boolean force) {
        if (force || ShoeboxData.getSubscriptionInfo() == null) {
            runInBackground(new Runnable() {
                public void run() {
                    // On a null result the task ends silently: the cache stays as it was and no
                    // listener is called.
                    UserQuota info = store.getUserInfo(null);
                    if (info != null) {

                        ShoeboxData.setAccount(info);

                        // update video max video length
                        Context appContext = store != null ? store.context
                                : null;
                        if (appContext != null
                                && AppUtils.isVideoBeta(appContext)) {
                            // get codec prefs
                            SharedPreferences prefs = CodecSet
                                    .getCodecPreferences(appContext);
                            // get store pref
                            int oldValue = CodecSet.getMaxVideoLength(prefs);
                            int newValue = info.photoCount;
                            // if differ, update
                            if (newValue != oldValue) {
                                CodecSet.setMaxVideoLength(prefs, newValue);
                            }
                        }

                        synchronized (DataManager.this) {
                            for (DataListener listener : listeners) {
                                try {
                                    listener.onUserInfoUpdate(info);
                                } catch (Exception e) {
                                    // ignore failing listener
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches collection info for the given facets unless forced or a value is already cached. A
     * null result leaves the cache untouched and notifies no one.
     */
    public final void refreshPhotoCollections(boolean force, final String[] facets) {
        if (force || ShoeboxData.getCollections() == null) {
            runInBackground(new Runnable() {
                public void run() {
                    FacetSummary info = store.getCollectionInfo(facets);
                    if (info != null) {
                        ShoeboxData.setCollections(info);

                        synchronized (DataManager.this) {
                            for (DataListener listener : listeners) {
                                try {
                                    listener.onPhotoCollectionInfoUpdate(info);
                                } catch (Exception e) {
                                    // ignore failing listener
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Fetches the gallery list unless forced or one is already cached. A null result leaves the
     * cache unchanged and notifies no listener.
     */
    public final void refreshGalleries(boolean force) {
        if (force || ShoeboxData.getPhotoList() == null) {
            runInBackground(new Runnable() {
                public void run() {
                    GalleryList info = store.getGalleries();
                    if (info != null) {
                        ShoeboxData.setPhotoList(info);

                        synchronized (DataManager.this) {
                            for (DataListener listener : listeners) {
                                try {
                                    listener.onGalleryInfoUpdate(info);
                                } catch (Exception e) {
                                    // ignore failing listener
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * A cached page limit of -1 triggers a fetch even without force. The change test and the
     * notification match the count stage of signIn.
     */
    public final void refreshCountInfo(boolean force) {
        if (force || ShoeboxData.getPageLimit() == -1) {
            runInBackground(new Runnable() {
                public void run() {
                    if (store != null) {

                        // get counts
                        final Triple info = store
                                .getCounts();
                        if (info != null) {

                            // update subscription info
                            int newTotal = info.first;
                            int oldTotal = ShoeboxData.getPageLimit();
                            boolean changed = false;
                            // With a cached 10 and a new 12, changed becomes true, 12 is cached
                            // and the usage is applied. With a new 10, listeners get the same
                            // counts with changed set to false.
                            if (oldTotal != newTotal && newTotal >= 0) {
                                changed = true;
                                ShoeboxData.setPageLimit(newTotal, true);
                                UserQuota acctInfo = ShoeboxData
                                        .getSubscriptionInfo();
                                if (acctInfo != null) {
                                    acctInfo.applyUsage(info);
                                }
                            }
                            synchronized (DataManager.this) {
                                for (DataListener listener : listeners) {
                                    try {
                                        listener.onCountInfoUpdate(info, changed);
                                    } catch (Exception e) {
                                        // ignore failing listener
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    public final void refreshHomefeed(final int offset,
            final int size, final String[] types, final String[] features, final boolean refresh) {

        // The client is captured before the thread starts, so the task keeps using this client
        // after the store check in runInBackground passes. If the client is already gone, nothing
        // is queued.
        final ShoeboxApiClient client = store;
        if (client == null) {
            return;
        }

        runInBackground(new Runnable() {
            @Override
            public void run() {
                List<StoryPreview> items = client.fetchHomeFeedWithCache(offset, size,
                        types, features, refresh);

                // hasMore and fromCache are read from the client's fields right after the fetch
                // and passed to listeners along with the offset and size of this request.
                boolean hasMore = client.hasMore;
                boolean fromCache = client.fromCache;
                synchronized (DataManager.this) {
                    for (DataListener listener : listeners) {
                        try {
                            listener.onHomefeedUpdate(offset, size, items,
                                    hasMore, fromCache);
                        } catch (Exception e) {
                            // ignore failing listener
                        }
                    }
                }
            }
        });

    }

    /**
     * Listeners are notified with whatever getStory returned, including null, requesting every
     * section type listed in Story.
     */
    public final void refreshStory(final String storyId) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                Story info = store.getStory(storyId, Story.sectionTypes);
                synchronized (DataManager.this) {
                    for (DataListener listener : listeners) {
                        try {
                            listener.onStoryUpdate(info);
                        } catch (Exception e) {
                            // ignore failing listener
                        }
                    }
                }
            }
        });
    }

    /**
     * On success this sends the full connection summary first, then one
     * onServiceConnected(provider, true) for each connected provider in enum order. Providers that
     * are not connected get no callback. The lock is taken again for each provider.
     */
    public final void refreshConnectedServices() {
        runInBackground(new Runnable() {
            public void run() {
                SocialConnections info = store.getConnectedAccounts();
                if (info != null) {
                    ShoeboxData.setPlatforms(info);

                    synchronized (DataManager.this) {
                        for (DataListener listener : listeners) {
                            try {
                                listener.onConnectedServicesUpdate(info);
                            } catch (Exception e) {
                                // ignore failing listener
                            }
                        }
                    }

                    for (SocialConnections.SocialProvider provider : SocialConnections.SocialProvider.values()) {
                        if (info.isConnected(provider)) {
                            // notify service connected
                            synchronized (DataManager.this) {
                                for (DataListener listener : listeners) {
                                    try {
                                        listener.onServiceConnected(provider,
                                                true);
                                    } catch (Exception e) {
                                        // ignore failing listener
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Callbacks run on worker threads while the manager's monitor is held, so a listener that
     * touches views has to hand the work to the main thread.
     */
    public static interface DataListener {

        public abstract void onCountInfoUpdate(
                Triple info, boolean changed);

        public abstract void onUserInfoUpdate(UserQuota info);

        public abstract void onPhotoCollectionInfoUpdate(FacetSummary info);

        public abstract void onGalleryInfoUpdate(GalleryList info);

        /**
         * The parameter named total receives the client's hasMore flag from refreshHomefeed.
         */
        public abstract void onHomefeedUpdate(int offset, int size,
                List<StoryPreview> items, boolean total, boolean fromCache);

        public abstract void onStoryUpdate(Story info);

        public abstract void onStoryPreviewUpdate(
                StoryPreview previous, StoryPreview info);

        public abstract void onConnectedServicesUpdate(SocialConnections info);

        public abstract void onServiceConnected(SocialConnections.SocialProvider provider,
                boolean success);

        public abstract void onGalleryDelete(String galleryId, boolean success);

        public abstract void onGalleryRename(String galleryId, String name,
                boolean success);

    }

    /**
     * Every callback is a no-op, so a subclass overrides only the events it needs.
     */
    public static class EmptyDataListener implements DataListener {

        public EmptyDataListener() {
        }

        @Override
        public void onCountInfoUpdate(
                Triple info, boolean changed) {
        }

        @Override
        public void onUserInfoUpdate(UserQuota info) {
        }

        @Override
        public void onPhotoCollectionInfoUpdate(FacetSummary info) {
        }

        @Override
        public void onGalleryInfoUpdate(GalleryList info) {
        }

        @Override
        public void onHomefeedUpdate(int offset,
                int size, List<StoryPreview> items, boolean sync, boolean cached) {
        }

        @Override
        public void onStoryUpdate(Story info) {
        }

        @Override
        public void onStoryPreviewUpdate(StoryPreview previous, StoryPreview info) {
        }

        @Override
        public void onConnectedServicesUpdate(SocialConnections info) {
        }

        @Override
        public void onServiceConnected(SocialConnections.SocialProvider provider, boolean success) {
        }

        @Override
        public void onGalleryDelete(String galleryId, boolean success) {
        }

        @Override
        public void onGalleryRename(String galleryId, String name,
                boolean success) {
        }

    }

    /**
     * Starts a new thread for each task, with no pool or queue. The store check runs when the
     * thread starts, not when the task is submitted, so work submitted just before release is
     * skipped.
     */
    public final void runInBackground(final Runnable task) {
        final Runnable runner = new Runnable() {

            @Override
            public void run() {
                // no-op if store is gone
                if (store == null) {
                    return;
                }

                // run task
                task.run();
            }
        };

        Thread t = new Thread(runner);
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

}
