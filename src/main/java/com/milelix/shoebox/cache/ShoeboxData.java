package com.milelix.shoebox.cache;

import android.net.Uri;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.lockscreen.RemoteControlController;
import com.milelix.shoebox.net.ReferralHelper.ReferralType;

/**
 * This class maintains or provides access to all relevant client-side caches.
 * <p>
 * This is the data as retrieved directly from the server with minimal
 * processing.
 */
public class ShoeboxData {
    private static final String TAG = "b";

    // cached lists and paging
    private static List<StoryPreview> cardList;
    /**
     * Starting page limit until setPageLimit replaces it.
     */
    private static int pageLimit = 1000000;

    // middleware data
    private static GalleryList photoList = null; // galleries

    private static FacetSummary collections = null; // collections
    /**
     * This and lastCollectionSettings are written only by setCollections, which keeps them in step
     * with collections.
     */
    private static DayIndex lastSetSettings = null; // day counts
    private static TimelineIndex lastCollectionSettings = null; // collection summary

    private static SocialConnections platforms = null; // connected platforms

    private static UserQuota account = null; // user and photo counts
    /**
     * Written only by setAccount, which takes it from account.plan or clears it with a null
     * account.
     */
    private static AccountPlan subscription = null; // plan and payments status

    // dynamic filters
    /** The timeline collection: setTimelineCollection, getTimelineCollection, resized by setPageLimit. */
    private static PhotoSet timelineCollection;
    /** The story's photos: setFeaturedSet, getFeaturedSet. */
    private static PhotoSet featuredSet;

    private static MediaItem currentAlbum;
    /**
     * The collection an opener hands to the screen it starts: setCurrentCollection and
     * setCurrentSet write it; getPreviousSet, getNextSet and getCurrentCollection read it.
     */
    private static PhotoSet currentCollection;

    // variables
    private static int selectedIndex = -1;

    private static String selectedPhotoKey;
    private static List<String> selectedPhotoKeys;

    // state variables
    private static RemoteControlController lockScreenState;

    private static boolean hasPendingUpload;
    private static boolean isSyncing;
    private static boolean inviteSent;
    private static boolean chromecastActive;

    private static String currentPhotoKey;

    /**
     * Stays -1 until setLastPosition is called.
     */
    private static int lastPosition = -1;
    private static ReferralType cachedResponse;
    private static String pendingToken;

    /** Posted story buffer */
    private static LinkedList<PhotoSet> cardQueue = new LinkedList<PhotoSet>();

    /** Stories by row */
    private static HashMap<PhotoSet, List<PhotoSet>> cardsByParent = new HashMap<PhotoSet, List<PhotoSet>>();

    /**
     * Construct a SequentialCollection
     *
     * @param key String identifier
     * @param name collection name
     * @param format header format
     * @param count collection total
     * @return SequentialCollection
     */
    public static SequentialCollection newSequentialCollection(final String key, final String name,
            final String format, final int count, final boolean allowPills,
            final boolean allowDates, final boolean hasNicknames, final boolean noPadding,
            final boolean collapsed) {
        // The flags go to the constructor. initialize gets key, name, format and count, with every
        // other slot null.
        final SequentialCollection collection = new SequentialCollection(allowPills, allowDates,
                hasNicknames, noPadding, collapsed);
        collection.initialize(key, name, null, null, format, null, null, count);
        return collection;
    }

    /**
     * Construct a SectionItem for a gallery
     *
     * @param gallery Gallery with unique id and parameters
     * @param count PhotoSet total
     * @return SectionItem
     */
    public static SectionItem newSectionItem(final Gallery gallery, final int count) {
        // The numeric gallery id becomes the string key of the item.
        final String id = String.valueOf(gallery.galleryId);
        final SectionItem item = new SectionItem(gallery);
        item.initialize(id, gallery.name, null, null, null, gallery.params, null, count);
        return item;
    }

    /**
     * Construct a FacetSummary from the collections JSON
     *
     * @param jobject JSON provider
     * @param indexes column identifiers
     * @return FacetSummary
     */
    public static FacetSummary parseFacetSummary(final JSONObject jobject, final String[] indexes) {

        // Every map is created before parsing starts. If a JSONException stops parsing partway,
        // the caller still gets a summary with empty or partly filled maps instead of null.
        final FacetSummary facets = new FacetSummary(indexes);

        // map date collections
        facets.bucketsByFacet = new HashMap<String, FacetSummary.FacetBucket[]>();

        // map day index
        facets.provider = new DayIndex();

        // map collection index
        facets.summary = new TimelineIndex();

        // map year-month buckets
        facets.bucketsByKey = new LinkedHashMap<String, FacetSummary.FacetBucket>();

        // Only JSONException is caught. When it fires, parsing stops, populateSummary is skipped,
        // and whatever was parsed is returned.
        try {
            final JSONObject json = jobject.getJSONObject("collections");

            final Iterator<String> it = json.keys();
            while (it.hasNext()) {
                final String file = it.next();
                // Each facet entry must have order, header_format and sets, or the whole parse
                // stops here.
                final JSONObject data = json.getJSONObject(file);
                final String order = data.getString("order");
                final String layout = data.getString("header_format");
                final JSONArray jarray = data.getJSONArray("sets");
                final int count = jarray.length();

                // JSONObject.NULL.toString() is "null", so a JSON null or the literal string
                // "null" both become a Java null format.
                final String format = JSONObject.NULL.toString().equals(layout) ? null : layout;

                final FacetSummary.FacetBucket[] buckets = new FacetSummary.FacetBucket[count];

                // merge similar layouts date
                final boolean days = file.equals("day");
                final boolean months = file.equals("year_month");

                for (int i = 0; i < jarray.length(); i++) {
                    final JSONObject jtuple = jarray.getJSONObject(i);
                    final String k = jtuple.getString("name");
                    final List<NameValuePair> params = FacetSummary.buildParams(file, k, order);
                    buckets[i] = new FacetSummary.FacetBucket(k, jtuple.getInt("count"), params, format);

                    // preview.key, year, month and day are optional. Buckets keep their defaults
                    // when these are absent.
                    if (jtuple.has("preview")) {
                        final JSONObject iconJson = jtuple.getJSONObject("preview");
                        if (iconJson.has("key")) {
                            buckets[i].key = iconJson.getString("key");
                        }
                    }
                    if (jtuple.has("year")) {
                        buckets[i].year = jtuple.getInt("year");
                    }
                    if (jtuple.has("month")) {
                        buckets[i].month = jtuple.getInt("month");
                    }
                    if (jtuple.has("day")) {
                        buckets[i].day = jtuple.getInt("day");
                    }

                    if (days) {
                        // sum day counts by year-month
                        final String[] date = k.split("[-]");
                        final String yr = date[0];
                        final String mo = date[1];
                        final String ym = yr + "-" + mo;
                        FacetSummary.FacetBucket bucket = facets.bucketsByKey.get(ym);
                        if (bucket == null) {
                            final List<NameValuePair> range = new LinkedList<NameValuePair>();
                            range.add(new BasicNameValuePair("year_month", ym));

                            // A new month bucket starts at count 0, with a single year_month
                            // parameter and no header format.
                            bucket = new FacetSummary.FacetBucket(ym, 0, range, null);
                            facets.bucketsByKey.put(ym, bucket);
                        }
                        final int dupes = jtuple.getInt("count");
                        // Day counts add into their month. For example, days with counts 5 and 3
                        // in the same month give a month bucket count of 8.
                        bucket.count += dupes;
                        // Year and month are rewritten with the same values for every day in the
                        // month.
                        bucket.year = Integer.valueOf(yr);
                        bucket.month = Integer.valueOf(mo);
                    } else if (months) {
                        // nothing to merge for year-month sets
                    }
                }

                if (days) {
                    // Day buckets are sorted before being stored, so the counts map is filled, and
                    // the "day" array stored below is kept, in DateComparator order.
                    Arrays.sort(buckets, new FacetSummary.DateComparator((byte) 0));

                    // store day frequency
                    for (int i = 0; i < buckets.length; i++) {
                        facets.provider.counts.put(buckets[i].name, buckets[i].count);
                    }

                    // store buckets by year-month
                    final FacetSummary.FacetBucket[] mBuckets =
                            new FacetSummary.FacetBucket[facets.bucketsByKey.keySet().size()];
                    // The month array keeps first-seen order and is not sorted.
                    facets.bucketsByKey.values().toArray(mBuckets);

                    final String months_key = FacetSummary.FacetType.YEAR_MONTH.toString();
                    // If the JSON also has a facet key equal to this string, whichever put runs
                    // last for that key wins.
                    facets.bucketsByFacet.put(months_key, mBuckets);
                }
                // Buckets are stored under the raw JSON key, so the "day" array here is the sorted
                // one.
                facets.bucketsByFacet.put(file, buckets);
            }
            // init collection frequency
            facets.populateSummary(facets.summary, facets.bucketsByFacet);
        } catch (final JSONException e) {
            new StringBuilder("error: ").append(e.getMessage());
        }
        return facets;
    }

    /**
     * Construct a gallery list
     *
     * @param jarray JSON component
     * @return gallery list
     */
    public static GalleryList parseGalleries(final JSONArray jarray) {
        // On a malformed element, galleries added before it are kept and the rest are skipped.
        final GalleryList mGalleries = new GalleryList();
        try {
            for (int i = 0, size = jarray.length(); i < size; i++) {
                final JSONObject data = jarray.getJSONObject(i);
                final Gallery gallery = newGallery(data);
                mGalleries.addGallery(gallery);
            }
        } catch (final JSONException e) {
            new StringBuilder("error: ").append(e.getMessage());
        }
        return mGalleries;
    }

    /**
     * Construct a Gallery
     *
     * @param data JSON component
     * @return gallery
     */
    public static Gallery newGallery(final JSONObject data) {
        return new Gallery(data);
    }

    /**
     * Returns null when a required field is missing or malformed.
     */
    public static PhotoSet parseSet(final JSONObject json, final String filename) {
        return buildSet(json, filename);
    }

    /**
     * Construct a PhotoSet
     *
     * @param data JSON component
     * @param name file prefix
     * @return photo set, or null on malformed data
     */
    private static PhotoSet buildSet(final JSONObject data, final String name) {
        // Stays null unless every required field parses.
        PhotoSet set = null;

        try {
            // required
            final int count;
            final String key, jName, layout, params;
            final JSONObject percolate;

            count = data.getInt("count");
            // The key is the hash of the whole JSON text. Identical text gives an identical key,
            // any change in content or field order gives a different one, and two distinct sets
            // can share a key because hashCode is only 32 bits.
            key = Integer.toString(data.toString().hashCode());
            jName = data.getString("title");
            layout = data.getString("subtitle");
            params = data.getString("header_format");
            percolate = data.getJSONObject("filters");

            // optional
            final String format = JSONObject.NULL.toString().equals(params) ? null : params;
            final List<NameValuePair> filters = new LinkedList<NameValuePair>();
            final Iterator<String> iterator = percolate.keys();
            while (iterator.hasNext()) {
                final String k = iterator.next();
                filters.add(new BasicNameValuePair(k, percolate.getString(k)));
            }

            final ReasonPick generator;
            // generator is optional and stays null when absent.
            if (data.has("generator")) {
                final JSONObject whodunit = data.getJSONObject("generator");
                generator = new ReasonPick(whodunit);
            } else {
                generator = null;
            }

            final PhotoSet mSet = new PhotoSet();
            mSet.initialize(key, jName, layout, name, format, filters, generator, count);

            // reverse story sets with an expiry date
            final boolean reverse = data.has("expires");
            if (reverse) {
                mSet.reversed = true;
            }
            set = mSet;
        } catch (final JSONException e) {
            new StringBuilder("error: ").append(e.getMessage());
        }

        return set;
    }

    /**
     * Construct a PhotoSet without a file prefix
     *
     * @param key collection identifier
     * @param jName collection title
     * @param layout subtitle
     * @param format header format
     * @param filters request parameters
     * @param count PhotoSet total
     * @return PhotoSet
     */
    public static PhotoSet newPhotoSet(final String key, final String jName, final String layout,
            final String format, final List<NameValuePair> filters, final int count) {
        // Same as the full overload with a null file prefix.
        return newPhotoSet(key, jName, layout, null, format, filters, count);
    }

    /**
     * Construct a PhotoSet
     *
     * @param key collection identifier
     * @param jName collection title
     * @param layout subtitle
     * @param name file prefix
     * @param format header format
     * @param filters request parameters
     * @param count PhotoSet total
     * @return PhotoSet
     */
    public static PhotoSet newPhotoSet(final String key, final String jName, final String layout,
            final String name, final String format, final List<NameValuePair> filters,
            final int count) {
        final PhotoSet set = new PhotoSet();
        // Sets built here never carry a generator.
        set.initialize(key, jName, layout, name, format, filters, null, count);
        return set;
    }

    /**
     * Construct a MediaItem from its parts
     *
     * @return media item
     */
    public static MediaItem newMediaItem(final String facet, final long key, final String account,
            final Uri base, final int order, final int set, final int count, final int status) {
        return new MediaItem(facet, key, account, base, order, set, count, status);
    }

    /**
     * Construct a MediaItem
     *
     * @param data JSON component
     * @return media item
     */
    public static MediaItem newMediaItem(final JSONObject data) {
        return new MediaItem(data);
    }

    /**
     * Construct an AccountPlan
     *
     * @param data JSON subcomponent
     * @param duration remaining video time
     * @return plan data
     */
    private static AccountPlan parseAccountPlan(final JSONObject data, final int duration) {
        // If a field is missing, the fields read before it stay set and the rest keep their
        // defaults. A partly filled plan is returned, never null.
        final AccountPlan mStatus = new AccountPlan();
        try {
            mStatus.planId = data.getString("plan_id");
            mStatus.proGranted = data.getBoolean("pro_user");
            mStatus.active = data.getBoolean("trialing");
            mStatus.cancelled = data.getBoolean("cancelled");
            mStatus.paymentFailed = data.getBoolean("delinquent");
            mStatus.legacyPro = data.getBoolean("full_features");

            // timestamps are in seconds, need ms
            mStatus.expiryDate = new Date(data.getLong("joined_date") * 1000);
            mStatus.startDate = new Date(data.getLong("subscription_changed_date") * 1000);
            mStatus.minutesUsed = data.getInt("trial_days_remaining");
            mStatus.minutesLeft = duration;

        } catch (final JSONException e) {
            new StringBuilder("error: ").append(e.getMessage());
        }
        return mStatus;
    }

    /**
     * Construct a UserQuota
     *
     * @param data JSON component
     * @return account data
     */
    public static UserQuota parseUserQuota(final JSONObject data) {
        // The quota is returned partly filled if parsing stops. A missing "subscription" object
        // throws at the end, and plan stays unset.
        final UserQuota mQuota = new UserQuota();
        try {

            mQuota.userName = data.getString("name");
            mQuota.userId = data.getString("id");
            mQuota.sessionIndex = data.getInt("count");
            mQuota.uploadCount = data.getInt("photo_count");
            mQuota.uploadLimit = data.getInt("video_count");

            // optional
            final boolean app = data.has("avid") && data.getBoolean("avid");
            mQuota.notificationsEnabled = app;

            final boolean upload =
                    data.has("was_free_resolution")
                            && data.getBoolean("was_free_resolution");
            mQuota.emailVerified = upload;

            final boolean desktop = data.has("has_desktop") && data.getBoolean("has_desktop");
            mQuota.syncEnabled = desktop;

            final String legacy = "max_video_length";
            // isNull is true for both a missing key and JSON null. Either case uses 180.
            mQuota.photoCount = !data.isNull(legacy) ? data.getInt(legacy) : 180;
            // quotaUsed and quotaTotal are -1 when missing or null.
            mQuota.quotaUsed = !data.isNull("video_time_used") ? data.getInt("video_time_used") : -1;
            mQuota.quotaTotal = !data.isNull("video_time_total") ? data.getInt("video_time_total") : -1;

            // shared
            final JSONObject settings = !data.isNull("settings") ? data.getJSONObject("settings") : null;
            if (settings != null) {
                mQuota.email = !settings.isNull("upgrade_key") ? settings
                        .getString("upgrade_key") : null;
            }

            // remaining video time, never negative
            final int duration = Math.max(0, mQuota.quotaTotal - mQuota.quotaUsed);
            // duration must be computed first because the plan stores it as minutesLeft.
            mQuota.plan = parseAccountPlan(data.getJSONObject("subscription"), duration);

        } catch (final JSONException e) {
            new StringBuilder("error: ").append(e.getMessage());
        }
        return mQuota;
    }

    /**
     * Construct a list of SocialAccount
     *
     * @param data JSONArray component
     * @return social accounts
     */
    public static SocialConnections parsePlatforms(final JSONArray data) {
        // Accounts read before a malformed entry are kept, and the rest are skipped.
        final SocialConnections list = new SocialConnections();
        try {
            for (int i = 0, size = data.length(); i < size; i++) {
                final JSONObject component = data.getJSONObject(i);
                final String k = component.getString("platform");
                final String iso = component.getString("platform_name");
                final String publish = component.getString("auth_status");
                final SocialConnections.SocialAccount mPlatform =
                        new SocialConnections.SocialAccount(k, iso, publish);
                list.accounts.add(mPlatform);
            }
        } catch (final JSONException e) {
            new StringBuilder("error: ").append(e.getMessage());
        }
        return list;
    }

    /** Add a PhotoSet to the queue of unparsed stories or filmstrips */
    public static void enqueue(final PhotoSet genLbl) {
        // Adds to the tail. parseRow also takes from the tail, so the queue runs last-in,
        // first-out.
        cardQueue.addLast(genLbl);
    }

    /**
     * Take the most recently enqueued PhotoSet
     *
     * @return the PhotoSet, or null if the queue is empty
     */
    public static PhotoSet parseRow() {
        // Newest first. For example, after enqueue(A) and enqueue(B), calls return B, then A, then
        // null.
        return cardQueue.size() > 0 ? cardQueue.removeLast() : null;
    }

    /**
     * Empty the enqueued story list
     */
    public static void clearQueue() {
        cardQueue.clear();
    }

    /** Associate a list of stories with the specified row */
    public static void setCardsFor(final PhotoSet parent, final List<PhotoSet> cards) {
        // Keyed through HashMap, so lookups depend on PhotoSet's equals and hashCode. A second put
        // for the same parent replaces the earlier list.
        cardsByParent.put(parent, cards);
    }

    /** Retrieve the list of stories associated with the specified row. */
    public static List<PhotoSet> getCardsFor(final PhotoSet parent) {
        // Returns null when no list was set for the parent.
        return cardsByParent.get(parent);
    }

    /** Remove the stories associated with the specified row */
    public static List<PhotoSet> removeCardsFor(final PhotoSet parent) {
        // Returns the removed list, or null if there was none.
        return cardsByParent.remove(parent);
    }

    /**
     * Empty the enqueued story map
     */
    public static void clearCards() {
        cardsByParent.clear();
    }

    /**
     * Retrieve the gallery list
     */
    public static GalleryList getPhotoList() {
        return photoList;
    }

    /**
     * Set the gallery list
     *
     * @param account gallery list
     */
    public static void setPhotoList(final GalleryList account) {
        photoList = account;
    }

    public static FacetSummary getCollections() {
        return collections;
    }

    /**
     * A null graph clears both derived indexes along with collections.
     */
    public static void setCollections(final FacetSummary graph) {
        collections = graph;
        lastSetSettings = (graph != null) ? collections.provider : null;
        lastCollectionSettings = (collections != null) ? collections.summary : null;
    }

    public static DayIndex getSettingsView() {
        return lastSetSettings;
    }

    public static TimelineIndex getSetSettings() {
        return lastCollectionSettings;
    }

    public static SocialConnections getPlatforms() {
        return platforms;
    }

    public static void setPlatforms(final SocialConnections list) {
        platforms = list;
    }

    /**
     * Retrieve the UserQuota
     */
    public static UserQuota getSubscriptionInfo() {
        return account;
    }

    /**
     * Set the UserQuota
     *
     * @param account user quota, may be null
     */
    public static void setAccount(final UserQuota account) {
        // subscription follows account.plan, and a null account clears both.
        ShoeboxData.account = account;
        ShoeboxData.subscription = (account != null) ? ShoeboxData.account.plan : null;
        ShoeboxData.subscription = (account != null) ? ShoeboxData.account.plan : null;
    }

    public static AccountPlan getSubscription() {
        return subscription;
    }

    public static PhotoSet getFeaturedSet() {
        return featuredSet;
    }

    public static List<StoryPreview> getCardList() {
        return cardList;
    }

    public static void setCardList(final List<StoryPreview> stories) {
        ShoeboxData.cardList = stories;
    }

    /**
     * Clear the cached response and pending token.
     */
    public static void resetState() {
        // Only these two fields are cleared. Every other cached value is left as it is.
        cachedResponse = null;
        pendingToken = null;
    }

    public static PhotoSet getNextSet() {
        return currentCollection;
    }

    public static PhotoSet getPreviousSet() {
        return currentCollection;
    }

    public static PhotoSet getCurrentCollection() {
        return currentCollection;
    }

    public static PhotoSet getTimelineCollection() {
        return timelineCollection;
    }

    public static void setTimelineCollection(final PhotoSet timelineCollection) {
        ShoeboxData.timelineCollection = timelineCollection;
    }

    public static MediaItem getCurrentAlbum() {
        return currentAlbum;
    }

    public static void setCurrentAlbum(final MediaItem currentAlbum) {
        ShoeboxData.currentAlbum = currentAlbum;
    }

    public static void setCurrentCollection(final PhotoSet currentCollection) {
        ShoeboxData.currentCollection = currentCollection;
    }

    public static void setCurrentSet(final PhotoSet currentSet) {
        ShoeboxData.currentCollection = currentSet;
    }

    public static void setFeaturedSet(final PhotoSet featuredSet) {
        ShoeboxData.featuredSet = featuredSet;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Set the currently selected index
     *
     * @param selectedIndex the last selected index
     */
    public static void setSelectedIndex(final int selectedIndex) {
        ShoeboxData.selectedIndex = selectedIndex;
    }

    public static int getPageLimit() {
        return pageLimit;
    }

    /**
     * Update the page limit and resize the timeline collection to match
     *
     * @param limit new page limit
     * @param broadcast passed on to the timeline collection
     */
    public static void setPageLimit(final int limit, final boolean broadcast) {
        // The limit is stored even when there is no timeline collection.
        ShoeboxData.pageLimit = limit;
        if (timelineCollection != null) {
            final int total = timelineCollection.total;
            // The collection grows or shrinks to the new limit and is left alone when they are
            // equal. For example, a total of 50 with a limit of 100 calls growTotal(100,
            // broadcast).
            if (limit > total) {
                timelineCollection.growTotal(limit, broadcast);
            } else if (limit < total) {
                timelineCollection.shrinkTotal(limit, broadcast);
            }
        }
    }

    public static boolean isSyncing() {
        return isSyncing;
    }

    public static void setSyncing(final boolean isSyncing) {
        ShoeboxData.isSyncing = isSyncing;
    }

    public static String getCurrentPhotoKey() {
        return currentPhotoKey;
    }

    public static void setCurrentPhotoKey(final String currentPhotoKey) {
        ShoeboxData.currentPhotoKey = currentPhotoKey;
    }

    public static String getSelectedPhotoKey() {
        return selectedPhotoKey;
    }

    public static void setSelectedPhotoKey(final String selectedPhotoKey) {
        ShoeboxData.selectedPhotoKey = selectedPhotoKey;
    }

    public static List<String> getSelectedPhotoKeys() {
        return selectedPhotoKeys;
    }

    public static void setSelectedPhotoKeys(final List<String> selectedPhotoKeys) {
        ShoeboxData.selectedPhotoKeys = selectedPhotoKeys;
    }

    public static RemoteControlController getLockScreenState() {
        return lockScreenState;
    }

    public static void setLockScreenState(final RemoteControlController lockScreenState) {
        ShoeboxData.lockScreenState = lockScreenState;
    }

    public static boolean hasPendingUpload() {
        return hasPendingUpload;
    }

    public static void setHasPendingUpload(final boolean hasPendingUpload) {
        ShoeboxData.hasPendingUpload = hasPendingUpload;
    }

    public static boolean isInviteSent() {
        return inviteSent;
    }

    public static void setInviteSent(final boolean inviteSent) {
        ShoeboxData.inviteSent = inviteSent;
    }

    /**
     * Update the last known position
     *
     * @param position last known position
     */
    public static void setLastPosition(final int position) {
        lastPosition = position;
    }

    public static void setChromecastActive(final boolean chromecastActive) {
        ShoeboxData.chromecastActive = chromecastActive;
    }

    /**
     * The app was opened from one of its notifications (-1: none), which is counted as the
     * "opened_mobile_notification" stat through a running DataManager.
     */
    public static void handleNotification(final int notificationId) {
        if (notificationId != -1 && DataManager.instance != null) {
            DataManager.instance.refreshStories();
        }
    }

}
