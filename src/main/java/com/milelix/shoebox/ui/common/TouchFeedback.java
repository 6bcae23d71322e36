/*
 * Attaches click listeners that swap a view's background to show touch feedback. Setup stores an
 * inactive drawable, an active drawable and a clear runnable as view tags. A click applies the
 * active drawable, marks the target pressed, runs the caller's action and posts the clear runnable
 * 30 ms later to restore the inactive drawable. On Lollipop and newer both tags hold one
 * RippleDrawable over the original background; older versions switch between the background and a
 * translucent color.
 */
package com.milelix.shoebox.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.view.View;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;

/**
 * Allows click-listeners to be added to views that provide visual touch feedback.
 */
public final class TouchFeedback {

    public static void setOnClickWithFeedback(final View view, int inactiveColorRes,
            View.OnClickListener onClick) {
        // Uses the shared touch_feedback_selector color as the active color.
        setFeedbackClickListener(view, inactiveColorRes, R.color.touch_feedback_selector, onClick);
    }

    public static void setFeedbackClickListener(final View view, int inactiveColorRes, int activeColorRes,
            final View.OnClickListener onClick) {
        // The background is read before applyFeedbackDrawables replaces it, so it becomes the
        // inactive layer; with no background, the inactive color resource is used instead.
        final Drawable background = view.getBackground();
        Runnable runOnClick = new Runnable() {
            @Override
            public void run() {
                onClick.onClick(view);
            }
        };
        applyFeedbackDrawables(view, view, background, inactiveColorRes, activeColorRes);
        bindClickRunnable(view, view, runOnClick);
        // Installs the inactive drawable on a later pass of the view's message queue, not
        // immediately.
        postClearSelection(view, view);
    }

    public static void applyFeedbackDrawables(
            View feedbackView,
            View target,
            Drawable backgroundDrawable,
            int inactiveColorRes,
            int activeColorRes) {
        Context context = feedbackView.getContext();
        Drawable background = resolveBackground(context, backgroundDrawable,
                inactiveColorRes);
        Drawable selection = createActiveDrawable(context, background, activeColorRes);
        feedbackView.setTag(R.id.tag_selection_drawable_inactive,
                (supportsRipple() ? selection : background));
        feedbackView.setTag(R.id.tag_selection_drawable_active, selection);
        final View finalTarget = target;
        final View finalFeedbackView = feedbackView;
        // Stored as a tag so performClick can schedule it from the view alone.
        feedbackView.setTag(R.id.tag_selection_runnable_clear, new Runnable() {
            @Override
            public void run() {
                finalTarget.setPressed(false);
                updateSelectionDrawable(finalFeedbackView, finalTarget, false);
            }
        });
    }

    private static void bindClickRunnable(View feedbackView, View target,
            final Runnable onClickRunnable) {
        final View finalFeedbackView = feedbackView;
        target.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        performClick(finalFeedbackView, finalFeedbackView, onClickRunnable);
                    }
                });
    }

    public static void performClick(View feedbackView, View target, Runnable onClick) {
        updateSelectionDrawable(feedbackView, target, true);
        target.setPressed(true);
        onClick.run();
        // Looks up the runnable stored by applyFeedbackDrawables, so that method must already have
        // run on feedbackView; the active look lasts about 30 ms after the action returns.
        target.postDelayed((Runnable) feedbackView.getTag(R.id.tag_selection_runnable_clear), 30);
    }

    private static Drawable resolveBackground(Context context, Drawable backgroundDrawable,
            int inactiveColorRes) {
        if (backgroundDrawable != null) {
            return backgroundDrawable;
        }
        return new ColorDrawable(AppUtils.getColor(context, inactiveColorRes));
    }

    @SuppressLint("NewApi")
    private static Drawable createActiveDrawable(
            Context context,
            Drawable background,
            int activeColorRes) {
        int color = AppUtils.getColor(context, activeColorRes);
        if (supportsRipple()) {
            // The color serves as both the ripple tint and the mask, drawn over the original
            // background as content.
            return new RippleDrawable(ColorStateList.valueOf(color), background,
                    new ColorDrawable(color));
        } else {
            // pre-ripple fallback: a plain color drawable
            color = android.support.v4.graphics.ColorUtils.setAlphaComponent(color, Color.alpha(color) / 3);
            // The fallback keeps a third of the color's alpha: an opaque color with alpha 255
            // becomes alpha 85.
            return new ColorDrawable(color);
        }
    }

    static void postClearSelection(View feedbackView, View target) {
        final View finalFeedbackView = feedbackView;
        final View finalTarget = target;
        feedbackView.post(new Runnable() {
            @Override
            public void run() {
                updateSelectionDrawable(finalFeedbackView, finalTarget, false);
            }
        });
    }

    private static boolean supportsRipple() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    private static Drawable getSelectionDrawable(View feedbackView, boolean active) {
        return (Drawable) feedbackView.getTag(active ? R.id.tag_selection_drawable_active
                : R.id.tag_selection_drawable_inactive);
    }

    static void updateSelectionDrawable(View feedbackView, View target, boolean active) {
        // Under ripple both tags hold the same drawable, so the background object stays the same
        // and the pressed state drives the ripple.
        AppUtils.setBackgroundCompat(target, getSelectionDrawable(feedbackView, active));
    }
}
