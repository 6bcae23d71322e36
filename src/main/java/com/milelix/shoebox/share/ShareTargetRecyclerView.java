/*
 * Shows share targets in a four-column grid, starting with a one-cell loading placeholder until a
 * TargetAdapter is attached. TargetAdapter binds each ShareTarget into a ShareTargetView held by a
 * TargetViewHolder. It can also add an "Other" cell after the last target. A tap hands the tapped
 * cell's adapter position to one TaggedRunnable that all holders share. GridSpacingDecoration pads
 * every cell and leaves off the top padding in the first row. It works out rows with its own
 * column count of 4, which must match the layout manager's.
 */
package com.milelix.shoebox.share;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.share.contact.ShareTarget;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;

import java.util.List;

public class ShareTargetRecyclerView extends PositionRecyclerView {

    public ShareTargetRecyclerView(Context context) {
        this(context, null);
    }

    public ShareTargetRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareTargetRecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Four columns; GridSpacingDecoration divides positions by the same 4 to find the first
        // row, so change both together.
        gridLayoutManager = new GridLayoutManager(context, 4);
        // Declares that adapter content changes never change the RecyclerView's own size, so it
        // can skip a full relayout of itself.
        setHasFixedSize(true);
        setLayoutManager(gridLayoutManager);
        // One loading row is shown until another adapter replaces this one.
        setAdapter(new LoadingAdapter(context));
        addItemDecoration(new GridSpacingDecoration(context));
    }

    /**
     * Never assigned in this class; the constructor installs a LoadingAdapter, not this.
     */
    public ShareTargetRecyclerView.TargetAdapter targetAdapter;
    private GridLayoutManager gridLayoutManager;

    static final class TargetViewHolder extends LoadingViewHolder {

        private TaggedRunnable clickListener;

        /**
         * Written by onBindViewHolder on every bind and read on click, so it always reflects the
         * most recent bind.
         */
        int position;
        ShareTargetView targetView;

        public TargetViewHolder(ShareTargetView targetView, final TaggedRunnable clickListener) {
            super(targetView);

            this.targetView = targetView;
            this.clickListener = clickListener;
            TouchFeedback.setOnClickWithFeedback(this.targetView, R.color.touch_feedback_dark,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The same listener instance is passed to every holder, so the payload
                            // is overwritten just before each run. With showOther, a payload equal
                            // to targets.size() means the "Other" cell.
                            clickListener.setPayloadAndTag(position, null);
                            clickListener.run();
                        }
                    });
        }
    }

    /**
     * Adapter over a caller-supplied target list, optionally with one extra "Other" cell after the
     * last target.
     */
    public static final class TargetAdapter extends ScrollAwareAdapter {

        private List<ShareTarget> targets;
        private TaggedRunnable listener;
        private boolean showOther;

        public TargetAdapter(Context context, List<ShareTarget> targets, TaggedRunnable listener, boolean showOther) {
            super(context);
            this.targets = targets;
            this.showOther = showOther;
            this.listener = listener;
        }

        @Override
        public final void onBindViewHolder(LoadingViewHolder viewHolder, int i) {
            super.onBindViewHolder(viewHolder, i);

            TargetViewHolder targetVH = (TargetViewHolder) viewHolder;
            // Type 2 is the "Other" slot, which has no entry in targets, so it must be bound
            // without indexing the list.
            if (getItemViewType(i) == 2) {
                targetVH.position = i;
                Drawable icon = targetVH.targetView.getResources().getDrawable(R.drawable.ic_share_other);
                targetVH.targetView.getImageView().setImageDrawable(icon);
                targetVH.targetView.getTextView().setText("Other");
            } else {
                // Cells after index 12 (the 14th onward) pass true, which lets AppShareTarget load
                // an uncached label or icon on a background task; earlier cells load
                // synchronously.
                boolean incomingMessages = i > 12;

                ShareTarget target = targets.get(i);

                targetVH.position = i;

                target.bindLabel(targetVH.targetView.getTextView(), incomingMessages);
                target.bindIcon(targetVH.targetView.getImageView(), incomingMessages);
                target.bindBadge(targetVH.targetView.getBadgeView(), incomingMessages);
            }
        }

        /**
         * Returns 2 for the trailing "Other" slot, 1 for the contact key target and 0 for all
         * others. Example: 5 targets with showOther gives a count of 6, so i = 5 returns 2 and i =
         * 0..4 look up targets.
         */
        @Override
        public final int getItemViewType(int i) {
            // Show "other" button at the end
            if (showOther && i == getItemCount() - 1) return 2;

            // Show contacts in a different style
            boolean isSingleTarget = "com.milelix.shoebox/contact".equals(targets.get(i).getKey());
            return isSingleTarget ? 1 : 0;
        }

        @Override
        public final int getItemCount() {
            // One extra slot for "Other"; a null list still yields 0, so no "Other" cell appears
            // without targets.
            int count = 0;
            if (showOther) count++;

            if (targets != null) {
                return targets.size() + count;
            }
            return 0;
        }

        @Override
        public final LoadingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Only type 1 (the contact key target) gets a circular icon; types 0 and 2 use a plain
            // ImageView.
            boolean circularBadges = i == 1;
            ShareTargetView view = new ShareTargetView(viewGroup.getContext(), circularBadges);
            return new TargetViewHolder(view, listener);
        }
    }

    /**
     * Adds horizontal spacing on both sides and vertical spacing below every cell, plus spacing
     * above every row after the first.
     */
    public static final class GridSpacingDecoration extends RecyclerView.ItemDecoration {

        private int verticalSpacing;
        private int horizontalSpacing;

        public GridSpacingDecoration(Context context) {
            horizontalSpacing = AppUtils.getDimensionPx(context, R.dimen.sharescreen_grid_hspacing);
            verticalSpacing = AppUtils.getDimensionPx(context, R.dimen.sharescreen_grid_vspacing);
        }

        @Override
        public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            int viewPosition = parent.getChildAdapterPosition(view);
            // Row index is position / 4. Example: position 3 is row 0, so top is 0; position 4 is
            // row 1, so top is verticalSpacing. A NO_POSITION value of -1 also divides to 0.
            outRect.top = viewPosition / 4 > 0 ? verticalSpacing : 0;
            outRect.right = horizontalSpacing;
            outRect.bottom = verticalSpacing;
            outRect.left = horizontalSpacing;
        }
    }

    /**
     * Placeholder adapter that always reports exactly one item.
     */
    public static final class LoadingAdapter extends ScrollAwareAdapter {

        private LayoutInflater inflater;

        public LoadingAdapter(Context context) {
            super(context);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final LoadingViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // Inflating with a null parent drops any layout params on the layout's root element.
            View view = inflater.inflate(R.layout.item_loading_text, null);
            return new LoadingViewHolder(view);
        }

        @Override
        public final int getItemCount() {
            return 1;
        }
    }
}
