package com.milelix.shoebox.ui.timeline;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.R;
import com.milelix.shoebox.AppHost;
import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class TimelineScreenActivityTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Test
    public void timelineShowsMonthsAndYears() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2019, 3, 5)), PhotoAccount.at(LocalDate.of(2018, 7, 1)));
        AppHost.bindable(ShoeboxSyncService.class);
        TimelineScreenActivity timeline = Robolectric.buildActivity(TimelineScreenActivity.class).setup().get();

        ((TabLayout) timeline.findViewById(R.id.tabLayout)).getTabAt(2).select();
        String shown = PhotoAccount.await(timeline, "2018");
        System.out.println(shown);
        assertTrue(shown, shown.contains("2018"));
    }
}
