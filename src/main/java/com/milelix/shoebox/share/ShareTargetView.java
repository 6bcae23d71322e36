/*
 * Builds one share grid cell in code as a vertical stack: a fixed square image container above a
 * one-line label. The container holds the icon, which fills the square, and a smaller badge pinned
 * to its bottom-right corner and drawn over the icon. The three getters expose these views so a
 * ShareTarget can bind its label, icon and badge into them.
 */
package com.milelix.shoebox.share;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.CustomTextView;

import de.hdodenhof.circleimageview.CircleImageView;

public final class ShareTargetView extends LinearLayout {

    private ImageView iconView, badgeView;
    private CustomTextView textView;

    public ShareTargetView(Context context, boolean circleMode) {
        super(context);

        super.setOrientation(LinearLayout.VERTICAL);

        // Transparent background, so any touch feedback set on the cell shows through.
        AppUtils.setBackgroundCompat(this, new ColorDrawable(AppUtils.getColor(context, R.color.transparent)));

        // Circle mode only swaps the icon view type; sizes and layout rules are the same either
        // way.
        iconView = circleMode ? new CircleImageView(context) : new ImageView(context);
        badgeView = new ImageView(context);
        textView = new CustomTextView(context);

        int iconSize = AppUtils.getDimensionPx(context, R.dimen.sharescreen_grid_icon_size);
        int badgeSize = AppUtils.getDimensionPx(context, R.dimen.sharescreen_grid_badge_size);
        int textSize = AppUtils.getDimensionPx(context, R.dimen.sharescreen_grid_text_size);
        int textColor = AppUtils.getColor(context, R.color.sharescreen_target_entry_text);
        int textPadding = AppUtils.getDimensionPx(context, R.dimen.sharescreen_grid_text_padding_top);

        LinearLayout.LayoutParams layoutParams;
        RelativeLayout.LayoutParams imageParams;

        // Icon
        RelativeLayout imageContainer = new RelativeLayout(context);
        // The container is iconSize square, so the MATCH_PARENT icon fills it and the badge
        // overlaps its corner.
        layoutParams = new LinearLayout.LayoutParams(iconSize, iconSize);
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageContainer.setLayoutParams(layoutParams);

        imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        imageParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        iconView.setLayoutParams(imageParams);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageContainer.addView(iconView);

        // Badge
        imageParams = new RelativeLayout.LayoutParams(badgeSize, badgeSize);
        // The badge is added after the icon in the same RelativeLayout, so it is drawn on top at
        // the bottom-right.
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        badgeView.setLayoutParams(imageParams);
        badgeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageContainer.addView(badgeView);

        // Text
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.CENTER_HORIZONTAL;
        textView.setLayoutParams(textParams);
        // textSize is already in pixels, so COMPLEX_UNIT_PX stops the platform from scaling it a
        // second time.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setTextColor(textColor);
        textView.setPadding(0, textPadding, 0, 0);
        // Long labels stay on one line and are cut at the end with an ellipsis, keeping all cells
        // the same height.
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setGravity(Gravity.CENTER_VERTICAL);

        // Order sets the stack: image on top, label below.
        addView(imageContainer);
        addView(textView);
    }

    public final ImageView getImageView() {
        return iconView;
    }

    public final ImageView getBadgeView() {
        return badgeView;
    }

    public final TextView getTextView() {
        return textView;
    }
}
