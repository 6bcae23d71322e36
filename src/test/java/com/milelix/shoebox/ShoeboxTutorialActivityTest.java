/*
 * Starts a tip through AppUtils.startTutorial from a bare host activity, rebuilds the recorded
 * intent as ShoeboxTutorialActivity, and checks its text, its icon resource, and that its button
 * finishes it.
 */
package com.milelix.shoebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import com.milelix.shoebox.net.AppUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** A tip started as the app starts one: it shows the given icon, title and text, and its button closes it. */
@RunWith(AppTestRunner.class)
public class ShoeboxTutorialActivityTest {
    @Test
    public void showsTipAndDismisses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        AppUtils.startTutorial(host, R.drawable.ic_chromecast_off_large, "Cast is here", "Tap the icon to cast.");
        // Robolectric records the start instead of launching, so the tip is built by hand from the
        // recorded intent, carrying whatever extras startTutorial put in it.
        Intent started = shadowOf(host).getNextStartedActivity();
        Activity tip = Robolectric.buildActivity(ShoeboxTutorialActivity.class, started).setup().get();

        String shown = AppHost.screenText(tip);
        assertTrue(shown, shown.contains("Cast is here") && shown.contains("Tap the icon to cast."));
        assertEquals(R.drawable.ic_chromecast_off_large,
                shadowOf(((ImageView) tip.findViewById(R.id.tutorialIcon)).getDrawable()).getCreatedFromResId());

        tip.findViewById(R.id.tutorialBtn).performClick();
        // Idling lets any work posted by the click run before isFinishing is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(tip.isFinishing());
    }
}
