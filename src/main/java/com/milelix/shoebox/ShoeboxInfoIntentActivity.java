/*
 * Routes an incoming link to an in-app announcement screen. buildInfoIntent accepts a Uri only
 * when its host is links.example and its first path segment is announcement, ignoring case, and
 * copies three query parameters into extras for InfoScreenActivity. launchNextScreen runs once per
 * activity. It picks that intent when ShoeboxSyncService reports an account and the launch screen
 * otherwise, starts whichever intent it has, and finishes.
 */
package com.milelix.shoebox;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.info.InfoScreenActivity;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;

import java.util.List;

public class ShoeboxInfoIntentActivity extends ShoeboxOpenIntentActivity {

    /**
     * Builds the Intent (if any) that corresponds with the Uri supplied.
     *
     * @param context
     *            The Context
     * @param openUri
     *            The Uri
     */
    public static Intent buildInfoIntent(Context context, Uri openUri) {
        List<String> pathSegments = openUri.getPathSegments();

        String domainComp = openUri.getHost();
        // An empty path gives null here, and the announcement check below then rejects it.
        String navComp = pathSegments.isEmpty() ? null : pathSegments.get(0);

        if (!"links.example".equalsIgnoreCase(domainComp)) {
            return null;

        }

        if (!"announcement".equalsIgnoreCase(navComp)) {
            return null;
        }

        Intent intent = new Intent(context, InfoScreenActivity.class);

        // A missing query parameter comes back as null and is stored as a null extra; for example,
        // links.example/announcement?url=X yields a null button and a null action.
        String infoUrl = openUri.getQueryParameter("url");
        String primaryButton = openUri.getQueryParameter("primary_button");
        String primaryAction = openUri.getQueryParameter("primary_button_action");

        Bundle bundle = new Bundle();
        bundle.putString("infoViewUrl", infoUrl);
        bundle.putString("infoViewButton", primaryButton);
        bundle.putString("infoViewAction", primaryAction);

        intent.putExtras(bundle);

        return intent;
    }

    @Override
    protected void launchNextScreen() {
        if (launched || finished) {
            return;
        }
        launched = true;

        Intent openIntent;

        Intent launchIntent = new Intent(this, LaunchScreenActivity.class);
        if (ShoeboxSyncService.hasAccount(this)) {
            Uri openUri = getIntent().getData();
            openIntent = buildInfoIntent(this, openUri);
        } else {
            openIntent = launchIntent;
        }

        // With an account but a non-matching link, openIntent is null, so nothing starts and this
        // screen simply finishes.
        if (openIntent != null) {
            startActivity(openIntent);
        }

        finish();
    }
}
