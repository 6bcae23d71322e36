/*
 * Opens the day-in-history screen the way the app does, through AppUtils.openDayInHistory, with a
 * photo set filtered by a month_day pair. It then builds the screen from the intent that call
 * started on a bare Activity. Of the three photos, two share the filtered month and day in
 * different years, and the third falls one day later. The screen should therefore list only the
 * years of the first two.
 */
package com.milelix.shoebox.ui.tdih;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import java.time.LocalDate;
import java.util.Arrays;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class DayInHistoryScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void dayShowsItsPhotosOfEarlierYears() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2017, 3, 5)), PhotoAccount.at(LocalDate.of(2015, 3, 5)),
                PhotoAccount.at(LocalDate.of(2016, 3, 6)));
        AppHost.bindable(ShoeboxSyncService.class);
        // A plain Activity is enough as the caller, because the test only uses the intent it is
        // asked to start.
        Activity card = Robolectric.buildActivity(Activity.class).setup().get();
        // what a card grid of a month_day set does on a tap
        AppUtils.openDayInHistory(card, ShoeboxData.newPhotoSet("3-5", "March 5", null, "%B %e, %Y",
                Arrays.<NameValuePair>asList(new BasicNameValuePair("month_day", "3-5"), new BasicNameValuePair("order", "natural")), 2),
                null, null, null);
        Intent open = shadowOf(card).getNextStartedActivity();
        DayInHistoryScreenActivity day = Robolectric.buildActivity(DayInHistoryScreenActivity.class, open).setup().get();

        String shown = PhotoAccount.await(day, "2015");
        System.out.println(shown);
        // The year of the photo that is one day off must be absent, which shows that the screen
        // kept only photos on the set's month and day.
        assertTrue(shown, shown.contains("2017") && shown.contains("2015") && !shown.contains("2016"));
    }
}
