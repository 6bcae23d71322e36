/*
 * Defines the base share target that the grid binds (a key, label, icon, optional badge and a
 * launch action). It also provides static helpers that find ACTION_SEND handlers and route a share
 * to one contact. AppChooserDialog lists contacts plus an "Open <app>" entry; ContactChooserDialog
 * lists apps for one contact. Both dialogs identify entries by a hashCode and match the selected
 * id back against their list. Picking a contact leads to shareToTarget. It records usage and logs
 * a start event, then takes the SMS route or the email route. Each route logs completion, starts
 * the activity and finishes the caller.
 */
package com.milelix.shoebox.share.contact;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.ReferralHelper;
import com.milelix.shoebox.provider.ContactSuggestions;
import com.milelix.shoebox.provider.ContactSuggestions.ContactInfo;
import com.milelix.shoebox.ui.common.SimpleListDialog;
import com.milelix.shoebox.ui.common.SimpleListDialog.ListEntry;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

public abstract class ShareTarget {

    /**
     * Builds an implicit ACTION_SEND intent of the given MIME type and returns every activity that
     * can take it.
     */
    public static List<ResolveInfo> queryTargetsByType(Context context, String mimeType) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(android.content.Intent.ACTION_SEND);
        sendIntent.setType(mimeType);
        return queryTargets(context, sendIntent);
    }

    public abstract String getKey();

    public abstract void launch(Activity activity, Intent intent);

    public abstract void bindLabel(TextView textView, boolean incomingMessages);

    public abstract void bindIcon(ImageView imageView, boolean incomingMessages);

    /**
     * No badge by default; subclasses may override.
     */
    public void bindBadge(ImageView imageView, boolean incomingMessages) {
    }

    public static List<ResolveInfo> queryTargets(Context context, Intent sendIntent) {
        PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities with CATEGORY_DEFAULT, the ones an implicit
        // startActivity could reach.
        return packageManager.queryIntentActivities(sendIntent, PackageManager.MATCH_DEFAULT_ONLY);
    }

    /**
     * Substring match; returns the first hit in list order, or null when none matches. Example:
     * ".android.mms" matches "com.android.mms".
     */
    public static ResolveInfo findTargetByPackage(List<ResolveInfo> targets, String packageId) {
        for (ResolveInfo target : targets) {
            if (target.activityInfo.packageName.contains(packageId)) {
                return target;
            }
        }
        return null;
    }

    /**
     * Returns the full default SMS package on KitKat and later, or the substring fallback when the
     * platform returns null, throws or predates KitKat. Callers compare with contains, so both
     * forms work.
     */
    @SuppressLint("NewApi")
    public static String getSmsPackage(Context context) {
        String defaultSmsPackage = ".android.mms";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                String smsPkg = Telephony.Sms.getDefaultSmsPackage(context);
                if (smsPkg != null) defaultSmsPackage = smsPkg;
            } catch (RuntimeException e) {
                AppUtils.logException(e);
            }
        }
        return defaultSmsPackage;
    }

    public static boolean isSmsOrContact(Context context, String packageName) {
        // True for the app's own contact key or for any package containing the SMS package string.
        return packageName.equals("com.milelix.shoebox/contact") || packageName.contains(getSmsPackage(context));
    }

    public static boolean isEmailPackage(String packageName) {
        // Substring checks, so any package containing one of these fragments counts as email.
        return packageName.contains(".android.gm") || packageName.contains(".android.apps.inbox")
                || packageName.contains(".microsoft.office.outlook") || packageName.contains(".android.email");
    }

    /**
     * Turns the intent into an SMS compose to every recipient. Numbers are joined with the list
     * separator and no trailing separator. Example: two contacts p1 and p2 give "sms:p1" +
     * separator + "p2".
     */
    public static void fillSmsIntent(Intent smsIntent, String packageName, Collection<ContactInfo> tos, String smsBody) {
        char separator = ReferralHelper.getListSeparator();

        StringBuilder sb = new StringBuilder();
        int numRecepients = tos.size();
        String[] phoneNos = new String[numRecepients];

        int i = 0;
        for (ContactInfo rec : tos) {
            phoneNos[i] = rec.getPhone();
            sb.append(phoneNos[i]);
            // The separator goes only between numbers, never after the last one.
            if (i < numRecepients - 1) sb.append(separator);
            i++;
        }
        String commaPhones = sb.toString();

        smsIntent.setData(Uri.parse("sms:" + commaPhones));
        // Replaces the original action with SENDTO and sets an sms: URI, so the target must handle
        // SENDTO.
        smsIntent.setAction(Intent.ACTION_SENDTO);
        smsIntent.setPackage(packageName);
        // The same numbers are also supplied as an array extra and as a joined "address" extra.
        smsIntent.putExtra("android.intent.extra.PHONE_NUMBER", phoneNos);
        smsIntent.putExtra("address", commaPhones);
        smsIntent.putExtra("sms_body", smsBody);
    }

    public static boolean matchesTarget(Object tagged, ListEntry entry) {
        // entry.getId() is autoboxed to Integer, so only an Integer tag with the same value
        // matches.
        return tagged != null && tagged.equals(entry.getId());
    }

    static void launchResolved(Activity context, Intent intent, ResolveInfo target) {
        String targetPackage = target.activityInfo.packageName;
        String targetClass = target.activityInfo.name;
        // An explicit component sends the intent straight to this activity, bypassing any chooser.
        intent.setComponent(new ComponentName(targetPackage, targetClass));
        context.startActivity(intent);
        // Finishing ends the share screen once the target has started.
        context.finish();
    }

    static void shareByEmail(Activity context, Intent intent, ContactInfo tracker, ResolveInfo target) {
        String analyticsName = AppUtils.getAnalyticsName(intent, "Sharing");
        ShareTarget.logShareComplete(context, analyticsName, "email");

        // The chosen contact's email becomes the only recipient.
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{tracker.getEmail()});
        ShareTarget.launchResolved(context, intent, target);
    }

    static void shareBySms(Activity context, Intent intent, ContactInfo tracker, ResolveInfo target) {
        // Send as SMS
        String analyticsName = AppUtils.getAnalyticsName(intent, "Sharing");
        ShareTarget.logShareComplete(context, analyticsName, "sms");

        // fillSmsIntent takes a collection; this share has a single recipient.
        List<ContactInfo> selectedTrackers = new LinkedList<>();
        selectedTrackers.add(tracker);

        // The SMS body is the EXTRA_TEXT of the original share intent.
        String text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);

        String targetPackage = target.activityInfo.packageName;
        fillSmsIntent(intent, targetPackage, selectedTrackers, text);
        intent.setPackage(targetPackage);

        // Starts by package and data only, unlike launchResolved, which sets an explicit
        // component.
        context.startActivity(intent);
        context.finish();
    }

    /**
     * Example: a contact with both email and phone logs "share-contact:started:email:sms". Nothing
     * is logged unless the activity is a ShoeboxBaseActivity.
     */
    static void logShareStart(Activity context, String analyticsName, boolean isEmail, boolean isPhone) {
        // Log sharing in analytics.
        if (!(context instanceof ShoeboxBaseActivity)) {
            return;
        }

        String actionName = "share-contact:started";
        if (isEmail) actionName += ":email";
        if (isPhone) actionName += ":sms";

        ((ShoeboxBaseActivity) context).logAnalyticsEvent(
                analyticsName, actionName, null, 0);
    }

    private static void logShareComplete(Activity context, String analyticsName, String channel) {
        // Log sharing in analytics.
        if (!(context instanceof ShoeboxBaseActivity)) {
            return;
        }

        // Example: channel "sms" gives "share-contact:complete:sms".
        String actionName = "share-contact:complete:" + channel;

        ((ShoeboxBaseActivity) context).logAnalyticsEvent(
                analyticsName, actionName, null, 0);
    }

    static void shareToTarget(Activity context, Intent intent, ContactInfo tracker, ResolveInfo target) {
        String targetPackage = target.activityInfo.packageName;

        // Usage is recorded before any launch, so it is stored even if startActivity then throws.
        ContactSuggestions.recordUsage(context, tracker, targetPackage);

        // Log sharing in analytics.
        boolean hasEmailAddress = tracker.getEmail() != null;
        // The phone check picks the route below; the email check only feeds the analytics label.
        boolean hasPhoneNumber = tracker.getPhone() != null;
        String analyticsName = AppUtils.getAnalyticsName(intent, "Sharing");
        ShareTarget.logShareStart(context, analyticsName, hasEmailAddress, hasPhoneNumber);

        // Launch sharing
        if (hasPhoneNumber && ShareTarget.isSmsOrContact(context, targetPackage)) {
            // Anything that is not SMS or the contact key, or a contact without a phone, takes the
            // email route, which adds the contact's email as recipient.
            ShareTarget.shareBySms(context, intent, tracker, target);
        } else {
            // The email route puts tracker.getEmail() in EXTRA_EMAIL even when it is null.
            ShareTarget.shareByEmail(context, intent, tracker, target);
        }
    }

    // Dialog for choosing the app to share with a single contact
    static final class ContactChooserDialog extends SimpleListDialog {

        /**
         * Kept for onItemSelected, which shares to this contact through the selected app.
         */
        private ContactInfo contact;
        private Intent intent;
        private Activity activity;
        private List<ResolveInfo> resolveInfos;

        public ContactChooserDialog(Activity activity, Intent intent, ContactInfo contact, List<ResolveInfo> resolveInfos) {
            // The title is built once from the display name.
            super(activity, "Share to " + contact.getDisplayName() + " with");
            this.intent = intent;
            this.contact = contact;
            this.activity = activity;
            this.resolveInfos = resolveInfos;

            // Populating the entries
            List<ListEntry> entries = new LinkedList<>();
            final PackageManager packageManager = this.activity.getPackageManager();
            for (final ResolveInfo info : resolveInfos) {
                ListEntry entry = new ListEntry() {
                    @Override
                    public int getId() {
                        // Ids are ResolveInfo hash codes; onItemSelected scans the same list and
                        // takes the first equal hash.
                        return info.hashCode();
                    }

                    @Override
                    public String getTitle() {
                        return info.loadLabel(packageManager).toString();
                    }

                    @Override
                    public String getSubtitle() {
                        return null;
                    }

                    @Override
                    public boolean hasRoundIcon() {
                        return false;
                    }

                    @Override
                    public boolean bindIcon(ImageView icon) {
                        try {
                            // Sets the icon only when the view is tagged with this entry's id.
                            // Returns false only when loading throws.
                            if (matchesTarget(icon.getTag(), this)) {
                                icon.setImageDrawable(info.loadIcon(getContext().getPackageManager()));
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e);
                            return false;
                        }
                        return true;
                    }
                };
                entries.add(entry);
            }
            super.setEntries(entries);
        }

        @Override
        public void onItemSelected(int itemId) {
            for (ResolveInfo info : resolveInfos) {
                // No match does nothing, and the dialog stays as it was.
                if (itemId == info.hashCode()) {
                    shareToTarget(activity, intent, contact, info);
                    return;
                }
            }
        }
    }

    static final class AppChooserDialog extends SimpleListDialog {

        /**
         * A fixed id for the "Open" entry; onItemSelected checks it before contacts, so a contact
         * with the same hashCode would open the app instead.
         */
        public final static int launchAppId = "LaunchApp".hashCode();

        private Intent intent;
        private Activity activity;
        private ResolveInfo resolveInfo;
        private List<ContactInfo> targets;
        /**
         * 0 shows each contact's email as subtitle (used by ContactShareTarget); any other value
         * shows none.
         */
        private int channel;

        public AppChooserDialog(Activity activity, Intent intent, ResolveInfo resolveInfo, List<ContactInfo> targets, int channel) {
            super(activity, "Share with");

            this.activity = activity;
            this.intent = intent;
            this.resolveInfo = resolveInfo;
            this.targets = targets;
            this.channel = channel;

            // Populate the entries
            List<ListEntry> entries = new LinkedList<>();
            for (final ContactInfo contact : targets) {
                ListEntry contactInfoEntry = new ListEntry() {
                    @Override
                    public int getId() {
                        // Contact ids are ContactInfo hash codes, matched back in onItemSelected
                        // against the same list.
                        return contact.hashCode();
                    }

                    @Override
                    public String getTitle() {
                        return contact.getFullName();
                    }

                    @Override
                    public String getSubtitle() {
                        if (channel == 0) {
                            return contact.getEmail();
                        }
                        return null;
                    }

                    @Override
                    public boolean hasRoundIcon() {
                        return true;
                    }

                    @Override
                    public boolean bindIcon(ImageView icon) {
                        try {
                            if (matchesTarget(icon.getTag(), this)) {
                                // The photo is loaded only while the view's tag still equals this
                                // entry's id.
                                contact.loadPhotoInto(icon);
                            }
                        } catch (Exception e) {
                            AppUtils.logException(e);
                            return false;
                        }
                        return true;
                    }
                };
                entries.add(contactInfoEntry);
            }
            final ResolveInfo appInfo = this.resolveInfo;
            // The app label is loaded once at construction, not on each bind.
            final String label = "Open " + this.resolveInfo.loadLabel(activity.getPackageManager()).toString();
            ListEntry entry = new ListEntry() {
                @Override
                public int getId() {
                    return launchAppId;
                }

                @Override
                public String getTitle() {
                    return label;
                }

                @Override
                public boolean hasRoundIcon() {
                    return false;
                }

                @Override
                public boolean bindIcon(ImageView icon) {
                    try {
                        if (matchesTarget(icon.getTag(), this)) {
                            icon.setImageDrawable(appInfo.loadIcon(getContext().getPackageManager()));
                        }
                    } catch (Exception e) {
                        AppUtils.logException(e);
                        return false;
                    }
                    return true;
                }

                @Override
                public String getSubtitle() {
                    return null;
                }
            };
            // The "Open <app>" entry always comes last, after every contact.
            entries.add(entry);
            super.setEntries(entries);
        }

        @Override
        public void onItemSelected(int itemId) {
            // "Open" launches the app with the intent unchanged; a contact goes through
            // shareToTarget to the SMS or email route.
            if (itemId == launchAppId) {
                launchResolved(activity, intent, resolveInfo);
            } else {
                for (ContactInfo tracker : targets) {
                    if (itemId == tracker.hashCode()) {
                        shareToTarget(activity, intent, tracker, resolveInfo);
                        return;
                    }
                }
            }
        }
    }
}
