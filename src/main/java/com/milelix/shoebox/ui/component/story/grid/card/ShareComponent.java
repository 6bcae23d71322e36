/*
 * View holder for a share card that finds the title view and share button. It gives the button
 * dark touch feedback, and a click runs onShareClick. The owner assigns onShareClick after
 * construction, and clicks before that do nothing.
 */
package com.milelix.shoebox.ui.component.story.grid.card;

import android.view.View;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.TouchFeedback;

public final class ShareComponent extends LoadingViewHolder {
   public ShareComponent(View view) {
      super(view);
      this.titleView = (TextView)view.findViewById(R.id.title);
      final View button = view.findViewById(R.id.shareButton);
      this.shareButton = button;
      TouchFeedback.setOnClickWithFeedback(this.shareButton, R.color.touch_feedback_dark, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Read at click time, so assigning or replacing onShareClick after construction still
            // takes effect.
            if (ShareComponent.this.onShareClick != null) {
               ShareComponent.this.onShareClick.run();
            }
         }
      });
   }

   // the title being displayed
   public TextView titleView;
   // the share button
   private View shareButton;
   // the share text
   public String shareText;
   // runnable that gets called when sharing is run
   public Runnable onShareClick;
}
