package com.milelix.shoebox.ui.timeline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        long[] dates = new long[40];
        for (int i = 0; i < dates.length; i++) {
            dates[i] = PhotoAccount.at(LocalDate.of(2019, 1, 5).minusDays(4 * i));
        }
        PhotoAccount.signUp(dates);
        AppHost.bindable(ShoeboxSyncService.class);
        TimelineScreenActivity timeline = Robolectric.buildActivity(TimelineScreenActivity.class).setup().get();

        ((TabLayout) timeline.findViewById(R.id.tabLayout)).getTabAt(2).select();
        String shown = PhotoAccount.await(timeline, "2018");
        System.out.println(shown);
        assertTrue(shown, shown.contains("2018"));
        // the grid holds every photo down to the oldest
        assertEquals(40, timeline.timelineGrid.getItemCount());
        // the header shows a range while the grid moves, and one date once it settles
        timeline.timelineGrid.gridView.smoothScrollBy(0, 300);
        assertTrue(timeline.timelineGrid.scrolling);
        timeline.timelineGrid.gridView.stopScroll();
        assertFalse(timeline.timelineGrid.scrolling);
    }
}
