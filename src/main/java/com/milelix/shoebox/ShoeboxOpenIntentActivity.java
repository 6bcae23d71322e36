/*
 * Handles deep links into the app: launchNextScreen picks a screen from the account and sync
 * state, and only while sync is running does it route shoeboxapp.com URIs whose first path segment
 * is open, choosing by the third segment. For gallery and share_gallery links, buildPageFromUri
 * turns the query string into a photo set, which becomes the current collection before the gallery
 * or story screen starts. trackDeepLink then reports the link's query parameter names to
 * analytics. Both rely on getQueryParamNames, which yields each distinct name once, in order of
 * first appearance. Once a choice is made, the activity finishes whether or not it started
 * anything.
 */
package com.milelix.shoebox;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.gallery.GalleryScreenActivity;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import com.milelix.shoebox.ui.refer.ShoeboxReferralScreenActivity;
import com.milelix.shoebox.ui.setup.GetStartedScreenSetupActivity;
import com.milelix.shoebox.ui.story.StoryScreenActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ShoeboxOpenIntentActivity extends ShoeboxActivity {
    /**
     * Builds a photo set whose id is the decimal hash of the title, so links with the same title,
     * or both without one, share an id; with no title parameter the title is Shoebox and the uid
     * is String.valueOf("Shoebox".hashCode()).
     */
    public static PhotoSet buildPageFromUri(Uri uri) {
        String title = uri.getQueryParameter("title");
        if (title==null) {
            title = "Shoebox";
        }
        String uid = String.valueOf(title.hashCode());
        String headerFormat = uri.getQueryParameter("header_format");

        List<NameValuePair> baseParameters = new LinkedList<NameValuePair>();
        Set<String> paramNames = getQueryParamNames(uri);
        for (String name : paramNames) {
            // title and header_format are already used above, and names starting with x- are left
            // out; every other name becomes a base parameter with the first value
            // getQueryParameter finds, so a=1&a=2 contributes only a=1.
            if (!"title".equals(name) && !"header_format".equals(name) && !name.startsWith("x-")) {
                baseParameters.add(new BasicNameValuePair(name, uri.getQueryParameter(name)));
            }
        }

        PhotoSet set = ShoeboxData.newPhotoSet(uid,
                title,
                null,
                headerFormat,
                baseParameters,
                1000000);
        return set;

    }

    // Collects the decoded query parameter names in the order they appear
    private static Set<String> getQueryParamNames(Uri uri) {

        // Only hierarchical URIs have a query part to split, so an opaque one is rejected with an
        // exception rather than read as having no parameters.
        if (uri.isOpaque()) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        } else {
            String query = uri.getEncodedQuery();
            if (query == null) {
                return Collections.emptySet();
            } else {
                Set<String> names = new LinkedHashSet<String>();
                int start = 0;

                // Walks the encoded query one &-separated pair at a time, and a name ends at the
                // first = inside its pair or at the pair's end. For a=1&b&a=2, pair a=1 gives a.
                // In pair b the next = is at 7, past its end at 5, so the name is b. The second a
                // is dropped by the set, leaving [a, b].
                do {
                    int next = query.indexOf('&', start);
                    int end = next == -1?query.length():next;
                    int separator = query.indexOf('=', start);
                    if (separator > end || separator == -1) {
                        separator = end;
                    }

                    String name = query.substring(start, separator);
                    names.add(Uri.decode(name));

                    // Stepping past the & moves to the next pair; a trailing & makes start equal
                    // the length, so the loop ends without adding an empty name.
                    start = end + 1;
                } while(start < query.length());

                return Collections.unmodifiableSet(names);
            }
        }
    }

    @Override
    protected void launchNextScreen() {
        // As in the parent: at most once per instance (the timeout may still fire), and never after
        // onDestroy.
        if (launched || finished) {
            return;
        }
        launched = true;

        Intent intent = new Intent(this, LaunchScreenActivity.class);

        // With no account the launch screen chosen above stays; with an account but no running
        // sync the setup screen replaces it; only a running sync reaches deep-link routing.
        if ( ShoeboxSyncService.hasAccount(this) ) {
            if ( ShoeboxSyncService.isSyncRunning(this) ) {
                Intent i = getIntent();
                Uri uri = i.getData();

                List<String> pathList = uri.getPathSegments();
                String host = uri.getHost();
                String scheme = pathList.size() > 0 ? pathList.get(0) : null;

                String area = pathList.size() > 2 ? pathList.get(2) : null;
                boolean pushNotification = i.getBooleanExtra("pushNotification", false);

                // From here a URI that matches no route leaves intent null, so nothing is started
                // and the activity just finishes.
                intent = null;

                if( "shoeboxapp.com".equalsIgnoreCase( host ) &&
                        "open".equalsIgnoreCase( scheme ) &&
                        ("home".equalsIgnoreCase( area ) || "story".equalsIgnoreCase( area )
                                || "gallery".equalsIgnoreCase( area ) || "share_gallery".equalsIgnoreCase( area )
                                || "refer_friends".equalsIgnoreCase( area )) ) {
                    if( "home".equalsIgnoreCase( area )) {
                        sendAnalyticsEvent("Deeplink", "Home", null);
                        intent = new Intent(this, HomeScreenActivity.class);
                    } else if( "story".equalsIgnoreCase( area )) {
                        sendAnalyticsEvent("Deeplink", "Story", null);
                        String uid = uri.getQueryParameter("story_id");
                        intent = new Intent(this, StoryScreenActivity.class);

                        Bundle b = new Bundle();
                        b.putString("storyId", uid);	// load specific story id
                        b.putBoolean("defaultClose", true);
                        b.putBoolean("homeOnClose", true);

                        intent.putExtras(b);
                    } else if("refer_friends".equalsIgnoreCase( area )) {
                        sendAnalyticsEvent("Deeplink", "Referral", null);
                        String referFeature = uri.getQueryParameter("feature");
                        Bundle b = new Bundle();
                        b.putString("referFeature", referFeature);
                        intent = new Intent(this, ShoeboxReferralScreenActivity.class);
                        intent.putExtras(b);
                    } else { // create gallery or story
                        String uid;
                        // Both gallery and share_gallery arrive here. The set built from the query
                        // is stored as the current collection before the next screen starts. A
                        // story_id switches the target to the story screen while still using that
                        // collection.
                        PhotoSet set = buildPageFromUri(uri);

                        ShoeboxData.setCurrentCollection(set);
                        uid = uri.getQueryParameter("story_id");
                        if (uid != null) {
                            sendAnalyticsEvent("Deeplink", "Story", null);
                            intent = new Intent(this, StoryScreenActivity.class);
                        } else {
                            sendAnalyticsEvent("Deeplink", "Gallery", null);
                            intent = new Intent(this, GalleryScreenActivity.class);
                        }

                        Bundle b = new Bundle();
                        b.putInt("initialIndex", 0);	// start at the first photo
                        b.putBoolean("defaultClose", true);
                        b.putBoolean("homeOnClose", true);
                        b.putBoolean("persistContext", false);

                        if(uid != null) {
                            b.putString("storyId", uid);
                        }

                        if(pushNotification) {
                            b.putBoolean("pushNotification", true);
                        }

                        intent.putExtras(b);
                        // Only this branch reports its query parameter names to analytics.
                        trackDeepLink(uri, pushNotification);
                    }
                }
            } else {
                intent = new Intent(this, GetStartedScreenSetupActivity.class);
            }
        }

        if (intent != null) {
            startActivity(intent);
        }
        finish();

    }

    private void trackDeepLink(Uri uri, boolean pushNotification) {
        Set<String> queryParamNames = getQueryParamNames(uri);
        ArrayList<String> names = new ArrayList<String>();
        if (queryParamNames!=null) {
            for (String string : queryParamNames) {
                names.add(string);
            }
            // Sorting case-insensitively makes the label independent of parameter order, so
            // ?b=1&A=2 and ?A=2&b=1 both give [A, b].
            Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        }
        // A push notification changes both category and action, so notification opens are counted
        // apart from plain deep links.
        String category = pushNotification ? "Notifications" : "Deeplink";
        String action = pushNotification ? "opened-notification" : "Gallery";
        String label = names.toString()!=null ? names.toString() : "none";
        sendAnalyticsEvent(category, action, label);
    }

}
