package com.milelix.shoebox;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import com.milelix.shoebox.ui.setup.GetStartedScreenSetupActivity;

/**
 * An Activity whose main purpose is to prefetch photos and data in order to have a jank free UI
 * when the home screen is launched.
 */
public class ShoeboxActivity extends ShoeboxBaseActivity {

    private static final String TAG = "ShoeboxActivity";

    // The time to wait for the prefetch listener to return before launching the next screen
    private static final int TIMEOUT_MS = AppUtils.hasLowMemory() ? 3450 : 2450;

    /**
     * Set once onDestroy has run, which makes launchNextScreen return early; onResume clears it
     * again.
     */
    boolean finished;

    private Handler handler;
    private Runnable timeoutRunnable;
    private PrefetchListener prefetchListener;
    private PhotoCache prefetchScheduler;
    private PhotoSet timeline;

    ShoeboxApiClient cacheManager;

    // Guards against launching the next screen more than once
    boolean launched;

    long startTime; // The time that the app started

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_splashscreen);
        startTime = System.currentTimeMillis();

        // Created in onCreate, so the timeout and prefetch runnables run on the main thread's
        // looper.
        handler = new Handler();
        cacheManager = new ShoeboxApiClient(this);
        ShoeboxApiClient.addListener(this);
        timeoutRunnable = new Runnable() {
            @Override
            public final void run() {
                launchNextScreen();
            }
        };

        // Restore the cached total photo count, if any
        int totalPhotoCount = AppUtils.getPhotoCount(this);
        // A stored count of -1 is treated as no count, and the shared count is left untouched.
        if (totalPhotoCount != -1) {
            ShoeboxData.setPageLimit(totalPhotoCount, false);
        }

        // Init the listener
        prefetchListener = new PrefetchListener();
        prefetchScheduler = PhotoCache.getInstance((Context) this);

        // Init the timeline
        timeline = AppUtils.getTimelineCollection(this);
        timeline.setSource(prefetchScheduler);
        timeline.addListener(prefetchListener);

        // Stays -1 when the intent or its extras carry no notificationId.
        int notificationId = -1;
        Intent intent = getIntent();
        Bundle b = intent != null ? intent.getExtras() : null;
        if (b != null) {
            notificationId = b.getInt("notificationId", notificationId);
        }
        ShoeboxData.handleNotification(notificationId);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppUtils.initBranchMetrics(this);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reset the flag when the app resume
        finished = false;

        // If setup is complete, wait for the prefetch up to the timeout; otherwise launch right away
        if (isSetupComplete()) {
            // Launch happens at whichever comes first, both prefetches done or the timeout;
            // launched turns the later one into a no-op.
            scheduleTimeout(TIMEOUT_MS);
        } else {
            launchNextScreen();
        }

        AppUtils.cancelNotification(this, 3);
        AppUtils.cancelNotification(this, 4);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Teardown runs at most once; finished also stops any later launch attempt.
        if (finished) {
            return;
        }
        finished = true;
        if (cacheManager != null) {
            ShoeboxApiClient.removeListener(this);
        }
        if (timeline != null) {
            timeline.removeListener(prefetchListener);
        }
    }

    @Override
    protected void onCacheReady() {
        // Without a finished setup there is nothing to wait for, so launch right away.
        if (!isSetupComplete()) {
            launchNextScreen();
            return;
        }

        // logging the cache ready timing
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - startTime;
        logTiming("cache ready at", elapsedTime);

        // Start the prefetch in the background while holding onto the splash screen
        Runnable prefetchRunnable = new Runnable() {

            @Override
            public final void run() {
                prefetchScheduler.enqueuePrefetch(timeline, 0, 16, true);

                final PrefetchListener prefetchListener = ShoeboxActivity.this.prefetchListener;
                // Example: a last refresh 5 hours ago exceeds 4 * INTERVAL_HOUR (14,400,000 ms),
                // so the explore feed is not fetched.
                long autoRefreshTime = AppUtils.getAutoRefreshTime(ShoeboxActivity.this);
                if ((System.currentTimeMillis() - autoRefreshTime) > (4 * AlarmManager.INTERVAL_HOUR)) { // if the last refresh > 4hours ago
                    // skip the explore prefetch and mark it as done
                    prefetchListener.exploreDone = true;
                    prefetchListener.tryFinish();
                } else {
                    // prefetch the explore feed in the background
                    Thread thread = new Thread() {
                        @Override
                        public final void run() {
                            // Returning here leaves exploreDone false, so the launch then waits
                            // for the timeout.
                            if (cacheManager == null) {
                                return;
                            }
                            PrefetchListener listener = prefetchListener;
                            ShoeboxData.setCardList(cacheManager.fetchHomeFeed(0, 3)); // just the most recent few
                            logTiming("explore - prefetch done at", System.currentTimeMillis() - startTime);
                            listener.exploreDone = true;
                            listener.tryFinish();
                        }
                    };
                    // Priority 2 is below Thread.NORM_PRIORITY (5), so the feed fetch yields to
                    // the UI thread.
                    thread.setPriority(Thread.MIN_PRIORITY + 1);
                    thread.start();
                }

                // Reschedule the timeout for the remaining launch time
                scheduleTimeout(TIMEOUT_MS - elapsedTime);
            }
        };

        // The runnable reschedules the timeout to TIMEOUT_MS minus elapsedTime: cache ready at 900
        // ms with a 2450 ms timeout leaves 1550 ms, and at 2450 ms or later it launches at once.
        handler.post(prefetchRunnable);
    }

    protected void launchNextScreen() {
        // Runs at most once per activity instance, and never after onDestroy.
        if (launched || finished) {
            return;
        } else {
            launched = true;
        }

        // log how long ShoeboxActivity took
        long currentTime = System.currentTimeMillis();
        long elapsedTime = currentTime - startTime;
        logTiming("app started at", elapsedTime);

        Intent fallback = new Intent(this, LaunchScreenActivity.class);
        // No account goes to the launch screen, an account without running sync goes to setup,
        // otherwise home.
        Intent intent = (ShoeboxSyncService.hasAccount(this)) ? ShoeboxSyncService.isSyncRunning(this) ? new Intent(this, HomeScreenActivity.class) : new Intent(this, GetStartedScreenSetupActivity.class) : fallback;
        startActivityWithNoAnimation(intent);
        // Finishing keeps the splash screen out of the back stack.
        finish();
    }

    private boolean isSetupComplete() {
        // Needs an account, running sync and an enabled disk cache; if any is missing, there is no
        // prefetch wait.
        return ShoeboxSyncService.hasAccount(this) && (ShoeboxSyncService.isSyncRunning(this) && AppUtils.isDiskCacheEnabled(this));
    }

    private void scheduleTimeout(long delay) {
        // Only one timeout is pending at a time; a later call replaces the earlier delay.
        handler.removeCallbacks(timeoutRunnable);
        // A zero or negative remaining time means the budget is spent, so launch now.
        if (delay > 0) {
            handler.postDelayed(timeoutRunnable, delay);
        } else {
            launchNextScreen();
        }
    }

    private void logTiming(String stage, long elapsedTime) {
        sendAnalyticsTimingEvent("AppLaunch", stage, elapsedTime);

        // log timing to logcat
        new StringBuilder("applaunch: ")
                .append(stage).append(" [").append(elapsedTime).append("ms]");
    }

    @Override
    protected boolean useCustomFinishTransition() {
        return false;
    }

    /**
     * Launch waits until both the timeline and explore prefetches have reported done.
     */
    final class PrefetchListener extends PhotoSet.PhotoSetListenerAdapter {
        boolean exploreDone;
        private boolean timelineDone;

        @Override
        public final void onPrefetchFinished(String key) {
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - startTime;

            // Completions for other keys only retry finishing; they never set timelineDone.
            if (key.equals(timeline.key)) {
                logTiming("timeline - prefetch done at", elapsedTime);
                timelineDone = true;
            }

            tryFinish();
        }

        /**
         * Called from onPrefetchFinished and from the explore path; whichever finishes second triggers
         * the launch.
         */
        final void tryFinish() {
            if (!timelineDone || !exploreDone) {
                // prefetch tasks are still running
                return;
            }

            // log for all the done time
            long currentTime = System.currentTimeMillis();
            long elapsedTime = currentTime - startTime;
            logTiming("all prefetch done at", elapsedTime);

            launchNextScreen();
        }
    }
}
