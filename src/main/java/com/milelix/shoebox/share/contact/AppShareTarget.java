/*
 * Wraps one resolved activity as a share target, keyed by its package name. The label and icon
 * come from the PackageManager. They load on the calling thread, or on an AsyncTask when the
 * caller passes true and nothing is cached yet. Each task tags the view with the package name and
 * writes back only if the tag still matches, so a recycled view keeps the data of its latest bind.
 * Both paths cache their result in the label and icon fields. Launching starts the resolved
 * activity by explicit component and finishes the caller.
 */
package com.milelix.shoebox.share.contact;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;

import java.lang.ref.WeakReference;

public class AppShareTarget extends ShareTarget {

    String packageName;
    String label;

    public Drawable icon;

    private ResolveInfo resolveInfo;
    private PackageManager packageManager;

    public AppShareTarget(PackageManager packageManager, ResolveInfo resolveInfo) {
        this.packageManager = packageManager;
        this.resolveInfo = resolveInfo;
        // The key is the package name alone, so two activities from one package share a key and a
        // view tag.
        this.packageName = resolveInfo.activityInfo.packageName;
    }

    @Override
    public final String getKey() {
        return packageName;
    }

    @Override
    public final void bindLabel(TextView target, boolean incomingMessages) {
        // The background path is taken only when nothing is cached and the caller passes true.
        boolean needLabelLoad = label == null && incomingMessages;

        if (needLabelLoad) {
            new LabelLoadTask(this, target).execute();
        } else {
            // The synchronous path caches the loaded label, so later binds skip the
            // PackageManager.
            if (label == null) label = getLabel();
            if (label != null) target.setText(label);
        }
    }

    @Override
    public final void bindIcon(ImageView target, boolean incomingMessages) {
        boolean needIconLoad = icon == null && incomingMessages;

        if (needIconLoad) {
            (new IconLoadTask(this, target)).execute();
        } else {
            // Same caching as the label; a null icon leaves the view's current drawable in place.
            if (icon == null) icon = getIcon();
            if (icon != null) target.setImageDrawable(icon);
        }
    }

    /**
     * Returns the cached label or loads it fresh; it does not store the loaded value itself.
     */
    public final String getLabel() {
        if (label != null) {
            return label;
        } else {
            return resolveInfo.loadLabel(packageManager).toString();
        }
    }

    public final Drawable getIcon() {
        if (icon != null) {
            return icon;
        } else {
            return resolveInfo.loadIcon(packageManager);
        }
    }

    @Override
    public void launch(Activity context, Intent intent) {
        // launchResolved also finishes the calling activity.
        launchResolved(context, intent, resolveInfo);
    }

    /**
     * Loads an icon off the UI thread; weak references let the view and target be collected while
     * the task is pending.
     */
    static final class IconLoadTask extends AsyncTask<Object, Object, Drawable> {

        /**
         * Created by the first task's constructor and then shared by all later tasks.
         */
        public static Drawable placeholder;

        private final WeakReference<ImageView> viewRef;
        private final WeakReference<AppShareTarget> targetRef;

        public IconLoadTask(AppShareTarget target, ImageView view) {
            viewRef = new WeakReference<>(view);
            targetRef = new WeakReference<>(target);

            Context context = view.getContext();
            if (placeholder == null) {
                placeholder = new ColorDrawable(AppUtils.getColor(context, R.color.default_background));
            }

            // A later bind of the same view to another target overwrites this tag, so this task's
            // result is dropped.
            view.setTag(target.packageName);
            view.setImageDrawable(placeholder);
        }

        @Override
        protected final Drawable doInBackground(Object... args) {
            AppShareTarget target = targetRef.get();
            // Returning null makes onPostExecute write nothing.
            if (target == null) return null;

            ImageView view = viewRef.get();
            if (view == null) return null;

            Drawable icon = target.getIcon();
            if (icon != null) return icon;

            // When no icon loads, the placeholder is returned, and onPostExecute then caches it as
            // the target's icon.
            return placeholder;
        }

        @Override
        protected final void onPostExecute(Drawable icon) {
            AppShareTarget target = targetRef.get();
            if (target == null) return;

            ImageView view = viewRef.get();
            if (view == null) return;

            // Writes back only if the view still shows this package; the result is cached on the
            // target at the same time.
            if (target.packageName.equals(view.getTag()) && icon != null) {
                target.icon = icon;
                view.setImageDrawable(icon);
            }
        }
    }

    static final class LabelLoadTask extends AsyncTask<Object, Object, String> {

        private final WeakReference<TextView> textRef;
        private final WeakReference<AppShareTarget> targetRef;

        public LabelLoadTask(AppShareTarget target, TextView view) {
            textRef = new WeakReference<>(view);
            targetRef = new WeakReference<>(target);

            // Tags the view for the stale check in onPostExecute and blanks the text while the
            // label loads.
            view.setTag(target.packageName);
            view.setText(null);
        }

        @Override
        protected final String doInBackground(Object... args) {
            AppShareTarget target = targetRef.get();
            if (target == null) return null;

            TextView view = textRef.get();
            if (view == null) return null;

            String label = target.getLabel();
            // The lowercased label is what gets cached in target.label, so later synchronous binds
            // also show it lowercased.
            label = label.toLowerCase();
            return label;
        }

        @Override
        protected final void onPostExecute(String label) {
            AppShareTarget target = targetRef.get();
            if (target == null) return;

            TextView view = textRef.get();
            if (view == null) return;

            // Same stale-view guard as the icon task.
            if (target.packageName.equals(view.getTag()) && label != null) {
                target.label = label;
                view.setText(label);
            }
        }
    }
}
