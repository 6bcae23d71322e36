/*
 * Represents one suggested contact as a share target. Its label and icon come from the contact's
 * name and photo, and its badge is borrowed from another target whose key contains the contact's
 * preferred package. On launch, it narrows the apps that resolve the share intent to SMS/contact
 * or email apps that fit the contact's phone and email, preferring the contact's preferred
 * package. One candidate is shared to directly, several are offered in a dialog, and none falls
 * back to the system chooser.
 */
package com.milelix.shoebox.share.contact;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.provider.ContactSuggestions;

import java.util.LinkedList;
import java.util.List;

/**
 * This target represents a contact. When clicked, we decide between email and 
 * sms and then launch that.
 * <p/>
 * We can also bind a badge icon, by looking at the preferred package for the 
 * contact. If it -- or one of its target -- is present in the target list, we'll
 * use that.
 */
public final class SuggestedContactShareTarget extends ShareTarget {
    /**
     * The contact whose name, photo, phone, email and preferred package drive every binding and
     * the launch decision.
     */
    private ContactSuggestions.ContactInfo source;
    private ShareTarget primary;
    private List<ShareTarget> others;

    /**
     * Create a new contact based on a source contact info. The other targets 
     * will be used in binding the badge icon.
     * 
     * @param source -- a source contact info
     * @param primary -- a target checked first when binding the badge icon
     * @param others -- a list of other targets to search for binding contact icon
     */
    public SuggestedContactShareTarget(ContactSuggestions.ContactInfo source,
            ShareTarget primary, List<ShareTarget> others) {
        this.source = source;
        this.primary = primary;
        // The list is stored as given, so later changes to it affect the badge lookup. Null is
        // allowed.
        this.others = others;
    }

    @Override
    public final void bindLabel(TextView text, boolean forPreview) {
        text.setText(source.getFullName());
    }

    @Override
    public final void bindIcon(ImageView icon, boolean forPreview) {
        // Preview binding skips fetching photo bytes; loadPhotoInto runs either way.
        if (!forPreview) {
            source.loadPhotoBytes(icon.getContext());
        }
        source.loadPhotoInto(icon);
    }

    @Override
    public final void bindBadge(ImageView badge, boolean forPreview) {
        // The preferred package is looked up on every bind through the badge's context; nothing is
        // cached on this target.
        String preferred = source.getPreferredPackage(badge.getContext());
        // With no preferred package, the badge view is left untouched.
        if (preferred == null) { return; }

        //  Check if the primary package name matches the preferred
        if (primary != null && primary.getKey().contains(preferred)) {
            primary.bindIcon(badge, forPreview);
            return;
        }

        //  If not, check if any others match the preferred
        if (others != null) {
            // Candidates are tried in list order and the first whose key contains the preferred
            // package wins; later matches are ignored.
            for (ShareTarget option : others) {
                if (option.getKey().contains(preferred)) {
                    option.bindIcon(badge, forPreview);
                    return;
                }
            }
        }
    }

    @Override
    public final void launch(Activity activity, Intent intent) {
        boolean hasEmail = source.getEmail() != null;
        boolean hasPhone = source.getPhone() != null;
        String targetName = AppUtils.getAnalyticsName(intent, "Sharing");
        // The start is logged before any app is chosen, so it is recorded even when the share ends
        // in the system chooser or the dialog.
        logShareStart(activity, targetName, hasEmail, hasPhone);

        //  Since this target represents a contact, check the preferred app first
        String preferred = source.getPreferredPackage(activity);
        // possible keeps only apps that also match the preferred package; fallback keeps every
        // channel-matching app. So fallback always contains possible, and the two are equal when
        // there is no preferred package.
        List<ResolveInfo> possible = new LinkedList<ResolveInfo>();
        List<ResolveInfo> fallback = new LinkedList<ResolveInfo>();

        //  Check through matching targets 
        for (ResolveInfo target : queryTargets(activity, intent)) {
            String pkg = target.activityInfo.packageName;
            // With a preferred package, only apps whose package name contains it are kept. If none
            // does, all apps matching the contact's channels are offered instead.
            boolean sms = hasPhone && isSmsOrContact(activity, pkg);
            boolean email = hasEmail && isEmailPackage(pkg);
            if (!(sms || email)) { continue; }
            fallback.add(target);
            if (preferred == null || pkg.contains(preferred)) { possible.add(target); }
        }

        if (possible.isEmpty()) {
            // preferred is cleared so that a single fallback app, which did not match the
            // preferred package, is not recorded as this contact's usage below.
            preferred = null;
            possible = fallback;
        }

        //  With no app matching the contact, offer the system chooser
        if (possible.isEmpty()) {
            activity.startActivity(Intent.createChooser(intent, null));
            return;
        }

        //  If we only have one possible app, launch that
        if (possible.size() == 1) {
            ResolveInfo target = possible.get(0);
            String pkg = target.activityInfo.packageName;
            // Usage is recorded only when the single app passed the preferred-package filter.
            if (preferred != null) {
                ContactSuggestions.recordUsage(activity, source, pkg);
            }

            // A package passing isSmsOrContact is shared by SMS when the contact has a phone; email
            // is the fallback.
            boolean sms = hasPhone && isSmsOrContact(activity, pkg);
            if (sms) {
                shareBySms(activity, intent, source, target);
            } else {
                shareByEmail(activity, intent, source, target);
            }

        //  Otherwise, display a little dialog for the options
        } else {
            // The dialog gets the filtered candidates together with the contact and the original
            // intent.
            ShareTarget.ContactChooserDialog dialog = 
                new ShareTarget.ContactChooserDialog(activity, intent, source, possible);
            dialog.show();
        }
    }

    @Override
    public final String getKey() {
        // A fixed key, the same for every contact, so all contact targets share one key.
        return "com.milelix.shoebox/contact";
    }
}
