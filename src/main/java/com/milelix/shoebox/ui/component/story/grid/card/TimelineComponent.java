/*
 * View holder for a timeline card whose button opens TimelineScreenActivity through the enclosing
 * base activity with no transition animation. It passes the current initialIndex as the
 * "initialIndex" extra.
 */
package com.milelix.shoebox.ui.component.story.grid.card;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.timeline.TimelineScreenActivity;

public final class TimelineComponent extends LoadingViewHolder {
   public String timelineKey;
   // index the timeline screen opens at
   public int initialIndex;

   public TimelineComponent(View containerView) {
      super(containerView);
      this.container = containerView;
      TouchFeedback.setOnClickWithFeedback(this.container.findViewById(R.id.viewTimelineBtn), R.color.touch_feedback_dark, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            Context context = v.getContext();
            final ShoeboxBaseActivity activity = AppUtils.findBaseActivity(context);
            Intent intent = new Intent(context, TimelineScreenActivity.class);
            // initialIndex is read when the click happens, so values set after construction are
            // the ones passed.
            intent.putExtra("initialIndex", TimelineComponent.this.initialIndex);
            activity.startActivityWithNoAnimation(intent);
         }
      });
   }

   private View container;
}
