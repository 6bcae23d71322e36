package com.milelix.shoebox.share.contact;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.milelix.shoebox.provider.ContactSuggestions;
import com.milelix.shoebox.provider.ContactSuggestions.ContactInfo;

import java.util.List;

public final class ContactShareTarget extends AppShareTarget {

    private ResolveInfo resolveInfo;

    public ContactShareTarget(PackageManager packageManager, ResolveInfo resolveInfo) {
        super(packageManager, resolveInfo);
        this.resolveInfo = resolveInfo;
    }

    /**
     * With top contacts that have an email, asks which contact to share with (channel 0, email
     * under each name). With none, launches the app directly.
     */
    @Override
    public void launch(Activity context, Intent intent) {
        List<ContactInfo> topContacts = ContactSuggestions.getTopEmailContacts(context);

        if (topContacts == null || topContacts.size() == 0) {
            super.launch(context, intent);
        } else {
            AppChooserDialog dialog = new AppChooserDialog(context, intent, resolveInfo, topContacts, 0);
            dialog.show();
        }
    }
}
