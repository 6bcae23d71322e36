package com.milelix.shoebox.share.contact;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.milelix.shoebox.provider.ContactSuggestions;
import com.milelix.shoebox.provider.ContactSuggestions.ContactInfo;

import java.util.List;

public final class SmsShareTarget extends AppShareTarget {

    private ResolveInfo resolveInfo;

    public SmsShareTarget(PackageManager packageManager, ResolveInfo resolveInfo) {
        super(packageManager, resolveInfo);
        this.resolveInfo = resolveInfo;
    }

    /**
     * With top contacts that have a phone, asks which contact to share with (channel 1, no
     * subtitle). With none, launches the app directly.
     */
    @Override
    public void launch(Activity context, Intent intent) {
        List<ContactInfo> topContacts = ContactSuggestions.getTopPhoneContacts(context);

        if (topContacts == null || topContacts.size() == 0) {
            super.launch(context, intent);
        } else {
            AppChooserDialog dialog = new AppChooserDialog(context, intent, resolveInfo, topContacts, 1);
            dialog.show();
        }
    }
}
