/*
 * Checks the video-minutes purchase screen in two states. First no billing service is bound, and
 * the buy button is hidden. Then the test's InAppBillingService is registered in the shadow
 * package manager and bound for the billing intent. The purchase is completed by hand: after the
 * buy click, the test calls onActivityResult with purchase data for the listed product. Only then
 * does it expect the larger minutes total. setUp creates the account on the local server and saves
 * its credentials in both the sync service and DataManager before any screen starts.
 */
package com.milelix.shoebox.ui.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import com.android.vending.billing.InAppBillingService;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Buying video minutes: nothing to buy without the store; with it, a purchase completes only on its result. */
@RunWith(AppTestRunner.class)
public class VideoTimePurchaseActivityTest {
    private static final String EMAIL = "minutes@example.com";
    private static final String PASSWORD = "secret";
    @Rule public final LocalServerRule server = new LocalServerRule();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Fails the test early if the local server refuses the account, since every later step
        // needs it.
        assertTrue(new ShoeboxApiClient(app).createAccount("Minutes", EMAIL, PASSWORD, "android", null));
        ShoeboxSyncService.saveAccount(app, EMAIL, PASSWORD);
        DataManager.getInstance(app).saveSetting(EMAIL, PASSWORD);
        AppHost.bindable(ShoeboxSyncService.class);
    }

    @Test
    public void buyingVideoTimeNeedsTheStoreAndItsResult() throws Exception {
        // no billing service on the device: nothing to buy
        Activity screen = Robolectric.buildActivity(VideoTimePurchaseActivity.class).setup().get();
        // Runs the pending main-looper work so the screen has handled the missing service before
        // the visibility check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.buyButton).getVisibility());

        // the store offers the hour of video time
        InAppBillingService.addProduct("videobackuptime1hr", "$1.99", "USD");
        // The action and package the screen is expected to bind with. The shadow answers only a
        // bind that matches this intent.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName store = new ComponentName("com.android.vending", InAppBillingService.class.getName());
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store, new IntentFilter(bind.getAction()));
        // A real service instance is created so that its onBind binder can be given to the shadow
        // application, which returns that binder to whoever binds.
        InAppBillingService service = Robolectric.setupService(InAppBillingService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, store, service.onBind(bind));

        VideoTimePurchaseActivity buying = Robolectric.buildActivity(VideoTimePurchaseActivity.class).setup().get();
        // The price comes from the product added above, so it appears only after the screen has
        // queried the bound service.
        waitFor(() -> AppHost.screenText(buying).contains("Buy for $1.99"));
        buying.findViewById(R.id.buyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the purchase screen is open and nothing is bought until its result arrives
        waitFor(() -> AppHost.screenText(buying).contains("15 mins"));
        // 75 is the 15 minutes shown before purchase plus the hour's 60. Its absence shows that
        // the click alone credited nothing.
        assertFalse(AppHost.screenText(buying).contains("75 mins"));

        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"videobackuptime1hr\",\"purchaseToken\":\"t1\"}")
                .putExtra("INAPP_DATA_SIGNATURE", "sig");
        // Calls onActivityResult directly, as the store's purchase screen would when it finishes,
        // with 218 passed as the request code.
        buying.onActivityResult(218, Activity.RESULT_OK, result);
        waitFor(() -> AppHost.screenText(buying).contains("75 mins"));
    }

    /**
     * Polls up to 200 times. Each pass advances the main looper by 100 ms and sleeps 50 ms of real
     * time so background threads can progress. That allows at most 20 s of simulated time and
     * about 10 s of real time before the final assert fails.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
