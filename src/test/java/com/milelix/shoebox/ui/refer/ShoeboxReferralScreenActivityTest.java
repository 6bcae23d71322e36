/*
 * Checks the SMS invite on the referral screen. Tapping it routes through ShoeboxShareActivity
 * twice: first to obtain a referral link, then to hand a plain-text send intent carrying that link
 * to the SMS app. The test registers a compose activity that accepts ACTION_SEND of text/plain and
 * grants the contact and account permissions. It then builds each share activity from the intent
 * the one before it started.
 */
package com.milelix.shoebox.ui.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxShareActivity;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.Duration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ShoeboxReferralScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void smsInviteSendsAReferralLink() throws Exception {
        PhotoAccount.signUp();
        // The package manager starts with no SMS app, so this component plus the filter below make
        // an ACTION_SEND text/plain intent resolvable to it.
        ComponentName sms = new ComponentName("com.android.mms", "com.android.mms.Compose");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sms);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND, "text/plain");
        // Android delivers implicit intents passed to startActivity with CATEGORY_DEFAULT, so a
        // filter without that category would not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sms, filter);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.GET_ACCOUNTS);
        AppHost.bindable(ShoeboxSyncService.class);
        ShoeboxReferralScreenActivity refer = Robolectric.buildActivity(ShoeboxReferralScreenActivity.class,
                new Intent().putExtra("referFeature", "referral.tell_friend")).setup().get();

        refer.findViewById(R.id.refer_sms_button).performClick();
        // Advances the main looper by 500 ms so the work posted by the click runs before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent share = shadowOf(refer).getNextStartedActivity();
        assertEquals(ShoeboxShareActivity.class.getName(), share.getComponent().getClassName());
        // both share screens finish in onCreate, so the system starts them no further
        ShoeboxShareActivity linking = Robolectric.buildActivity(ShoeboxShareActivity.class, share).create().get();
        Intent withLink = AppHost.awaitStarted(linking);
        assertNotNull(withLink);
        ShoeboxShareActivity sending = Robolectric.buildActivity(ShoeboxShareActivity.class, withLink).create().get();
        Intent sent = AppHost.awaitStarted(sending);

        // The final intent must target the registered SMS component and be ACTION_SEND. Its text
        // must contain the referral URL, and that URL must itself start with http.
        assertEquals(sms, sent.getComponent());
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        String url = withLink.getStringExtra("referUrl");
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT), url.startsWith("http") && sent.getStringExtra(Intent.EXTRA_TEXT).contains(url));
    }
}
