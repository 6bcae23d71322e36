/*
 * Turns a "gallery-notification" push into a system notification with up to three photo previews.
 * onHandleIntent checks the payload and copies its title, subtitle, link and preview count into
 * fields. If the link has a story_id, DataManager refreshes that story and StoryPreviewListener
 * picks its photo keys. Otherwise a PhotoSet built from the link loads metadata, and
 * PhotoLoadListener collects the keys. The chosen photos are queued on PhotoCache, and once every
 * slot is marked loaded, showNotification posts under id 3, tears down the loaders and listeners
 * and releases the wake lock. Because this state lives in instance fields, only one push can be
 * pending at a time.
 */
package com.milelix.shoebox.gcm;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.view.View;
import android.widget.RemoteViews;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxActivity;
import com.milelix.shoebox.ShoeboxOpenIntentActivity;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.StoryPreviewRefreshTask;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.sync.ShoeboxSyncService;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoeboxGcmService extends IntentService {
    private static final String TAG = ShoeboxGcmService.class.getSimpleName();

    private PhotoCache imageLoader;
    private StoryPreviewListener storyListener;
    private PhotoLoadListener loaderListener;
    private DataManager storyLoader;
    /**
     * Ordered, de-duplicated keys of the photos to preview; a key's index here is also its index
     * into bitmaps and loaded.
     */
    private List<String> photoKeys;
    private Bitmap[] bitmaps;
    /**
     * loaded[i] becomes true once decoding of slot i has been attempted, even if decoding failed
     * and bitmaps[i] stayed null.
     */
    private boolean[] loaded;
    private PhotoSet photoSet;
    /**
     * Non-null while a push is waiting on photos; the receiver's wake lock for it stays held until
     * showNotification completes it.
     */
    private Intent wakefulIntent;
    private String title;
    private String subtitle;
    private Uri uri;
    private int previewCount;

    public ShoeboxGcmService() {
        super("ShoeboxGcmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Every early return in this method completes the wakeful intent, so a dropped push does
        // not keep the device awake.
        if (!ShoeboxSyncService.hasAccount(this) || !ShoeboxSyncService.isNotificationsEnabled(this)) {
            ShoeboxGcmReceiver.completeWakefulIntent(intent);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null || extras.isEmpty()) {
            ShoeboxGcmReceiver.completeWakefulIntent(intent);
            return;
        }
        if (extras != null && !extras.isEmpty()) {
            String type = extras.getString("type");
            String payload = extras.getString("payload");
            if (type == null || payload == null) {
                ShoeboxGcmReceiver.completeWakefulIntent(intent);
                return;
            }

            if (!"gallery-notification".equals(type)) {
                new StringBuilder("gcm-service: unsupported mobile notification type [")
                        .append(type)
                        .append("] - skip notification");
                ShoeboxGcmReceiver.completeWakefulIntent(intent);
                return;
            }

            JSONObject json;
            String title;
            String subtitle;
            String url;
            int previewCount;

            try {
                json = new JSONObject(payload);
                title = json.getString("title");
                subtitle = json.getString("subtitle");
                url = json.getString("url");
                // preview_count is optional and defaults to 3; a missing title, subtitle or url
                // makes getString throw, and the push is dropped in the catch below.
                if (json.has("preview_count")) {
                    previewCount = json.getInt("preview_count");
                } else {
                    previewCount = 3;
                }
            } catch (JSONException e) {
                ShoeboxGcmReceiver.completeWakefulIntent(intent);
                return;
            }
            if (title == null || subtitle == null || url == null) {
                ShoeboxGcmReceiver.completeWakefulIntent(intent);
                return;
            }

            // A push still waiting on photos is posted as text only before this one starts.
            if (wakefulIntent != null) {
                showNotification(0);
            }
            // These fields are overwritten only after the older pending push has been posted,
            // because showNotification reads title, subtitle and uri from them.
            wakefulIntent = intent;
            this.title = title;
            this.subtitle = subtitle;
            uri = Uri.parse(url);
            // For example, preview_count 5 becomes 3, while 0 or a negative value posts text only
            // at once; showNotification then completes the wakeful intent.
            this.previewCount = Math.min(previewCount, 3);
            if (this.previewCount <= 0) {
                showNotification(0);
                return;
            }

            photoKeys = new LinkedList<String>();
            loaderListener = new PhotoLoadListener();
            imageLoader = PhotoCache.getInstance(this, 400, 128 << 10, 64 << 10, 192 << 10, 512 << 10);
            String storyId = uri.getQueryParameter("story_id");
            if (storyId == null) {
                photoSet = ShoeboxOpenIntentActivity.buildPageFromUri(uri);
                photoSet.setSource(imageLoader);
                photoSet.addListener(loaderListener);
                // Returning here leaves the wake lock held; it is released when a listener
                // callback eventually calls showNotification.
                imageLoader.enqueueMetadata(photoSet, 0, this.previewCount + 1, true);
                return;
            }

            storyLoader = DataManager.getInstance(this);
            storyListener = new StoryPreviewListener(storyId);
            storyLoader.addListener(storyListener);
            // The refresh runs in the background, and its result arrives through
            // onStoryPreviewUpdate, where the listener filters by storyId.
            storyLoader.runInBackground(new StoryPreviewRefreshTask(storyLoader, storyId));
        }
    }

    /**
     * previewCount picks the layout: 0 or less gives a plain text notification, 1 gives a big
     * picture and 2 or more gives the custom preview layout. Cancelling id 3 first removes any
     * earlier notification from this service.
     */
    private void showNotification(int previewCount) {
        try {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nm.cancel(3);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(getSmallIconRes())
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setOngoing(false)
                    .setWhen(System.currentTimeMillis());

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(ShoeboxActivity.class);
            Intent resultIntent = new Intent(this, ShoeboxOpenIntentActivity.class);
            // ShoeboxOpenIntentActivity receives the push link as intent data. Request code 0 with
            // FLAG_UPDATE_CURRENT makes a later push update the extras of the existing pending
            // intent.
            resultIntent.putExtra("pushNotification", true);
            resultIntent.setData(uri);
            stackBuilder.addNextIntent(resultIntent);
            notificationBuilder.setContentIntent(
                    PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            if (previewCount <= 0) {
                postNotification(nm, notificationBuilder);
            } else if (previewCount == 1) {
                postPhotoNotification(nm, notificationBuilder);
            } else {
                postPreviewNotification(nm, notificationBuilder, previewCount);
            }
        } catch (Exception e) {
            // errors while posting are ignored; cleanup happens below
        } finally {
            // The finally block runs whether or not posting threw. The photo set is detached from
            // the cache and the listener before the cache is shut down.
            if (photoSet != null) {
                photoSet.setSource((PhotoCache) null);
                photoSet.removeListener(loaderListener);
                photoSet = null;
            }
            if (loaderListener != null) {
                loaderListener = null;
            }
            if (storyListener != null) {
                storyListener = null;
            }
            if (imageLoader != null) {
                imageLoader.shutdown();
                imageLoader = null;
            }
            if (storyLoader != null) {
                storyLoader.release();
                storyLoader = null;
            }
            // Completing the intent releases the receiver's wake lock, and the null tells
            // onHandleIntent that no push is pending any more.
            if (wakefulIntent != null) {
                ShoeboxGcmReceiver.completeWakefulIntent(wakefulIntent);
                wakefulIntent = null;
            }
        }
    }

    /**
     * Uses the same id that showNotification cancels, so each post replaces the previous
     * notification from this service.
     */
    private static void postNotification(NotificationManager nm, NotificationCompat.Builder notifyBuilder) {
        int id = 3;
        Notification n = notifyBuilder.build();
        nm.notify(id, n);
    }

    private void postPhotoNotification(NotificationManager nm, NotificationCompat.Builder notifyBuilder) {
        // If the single photo failed to decode, the preview layout with zero slots is used
        // instead: the collapsed image is hidden because bitmaps[0] is null, and all three
        // expanded slots are set to GONE.
        if (bitmaps[0] == null) {
            postPreviewNotification(nm, notifyBuilder, 0);
            return;
        }

        NotificationCompat.BigPictureStyle photoStyle = new NotificationCompat.BigPictureStyle();
        photoStyle.bigPicture(bitmaps[0]);
        photoStyle.setBigContentTitle(title);
        photoStyle.setSummaryText(subtitle);
        notifyBuilder.setStyle(photoStyle);

        postNotification(nm, notifyBuilder);
    }

    private void postPreviewNotification(NotificationManager nm, NotificationCompat.Builder notifyBuilder,
            int previewCount) {
        // collapsed view shows the first photo, expanded view shows up to three photos
        final String pkgName = "com.milelix.shoebox";
        // Both views use the same layout; the collapsed one hides the icon, and the expanded one
        // hides the single image in favour of the photo row.
        final RemoteViews contentView = new RemoteViews(pkgName, R.layout.item_rediscovery_notification);
        contentView.setTextViewText(R.id.notificationTitle, title);
        contentView.setTextViewText(R.id.notificationText, subtitle);
        contentView.setViewVisibility(R.id.notificationIcon, View.INVISIBLE);
        RemoteViews panelView = new RemoteViews(pkgName, R.layout.item_rediscovery_notification);
        panelView.setTextViewText(R.id.notificationTitle, title);
        panelView.setTextViewText(R.id.notificationText, subtitle);
        panelView.setViewVisibility(R.id.notificationImage, View.INVISIBLE);
        // Maps bitmap indexes to layout slots, so previewCount must not exceed 3 or
        // bitmaps.length. For example, with 2 photos, slots 1 and 2 are filled or hidden and slot
        // 3 is GONE.
        final int IDS[] = {R.id.notificationPhoto1, R.id.notificationPhoto2, R.id.notificationPhoto3};
        setImageOrHide(contentView, R.id.notificationImage, bitmaps[0]);
        for (int i = 0; i < previewCount; ++i) {
            Bitmap bm = bitmaps[i];
            setImageOrHide(panelView, IDS[i], bm);
        }
        for (int i = previewCount; i < 3; ++i) {
            panelView.setViewVisibility(IDS[i], View.GONE);
        }

        // add notification
        notifyBuilder.setContent(contentView);
        Notification n = notifyBuilder.build();
        // The builder carries only the collapsed view, so the expanded view is set directly on the
        // built Notification.
        n.bigContentView = panelView;

        nm.notify(3, n);
    }

    /**
     * A missing bitmap is set to GONE rather than left empty, so the slot takes up no space in the
     * layout.
     */
    private static void setImageOrHide(RemoteViews parent, int resId, Bitmap bitmap) {
        if (bitmap != null) {
            parent.setImageViewBitmap(resId, bitmap);
        } else {
            parent.setViewVisibility(resId, View.GONE);
        }
    }

    private static int getSmallIconRes() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ?
                R.drawable.ic_notification_small_lollipop : R.drawable.ic_notification_small;
    }

    /**
     * Receives events from the shared PhotoCache for any set. On the link path it gathers keys
     * during a metadata transaction and then queues the photos. On both paths it decodes each
     * photo as it becomes ready.
     */
    final class PhotoLoadListener extends PhotoSet.PhotoSetListenerAdapter {
        @Override
        public final void onTransactionStarted(String setKey) {
            super.onTransactionStarted(setKey);
            if (!matchesStory(setKey)) {
                return;
            }

            // The list is cleared at the start of each transaction, so a repeated transaction
            // rebuilds it instead of appending to it.
            photoKeys.clear();
        }

        @Override
        public final void onTransactionEnded(String setKey) {
            super.onTransactionEnded(setKey);
            if (!matchesStory(setKey)) {
                return;
            }

            if (imageLoader != null && photoSet != null) {
                int count = photoKeys.size();
                if (count == 0) {
                    showNotification(0);
                    return;
                }
                bitmaps = new Bitmap[count];
                loaded = new boolean[count];
                // One photo is fetched FULLSCREEN for the big picture style and woken on
                // photoThread; several are fetched as TINY thumbnails on thumbThread. This matches
                // the layout choice in showNotification.
                final PhotoSize ps = (count == 1) ? PhotoSize.FULLSCREEN : PhotoSize.TINY;
                for (int i = 0; i < count; ++i) {
                    imageLoader.enqueuePhoto(photoSet, photoKeys.get(i), ps, false);
                }
                if (ps == PhotoSize.FULLSCREEN) {
                    imageLoader.photoThread.wake();
                } else {
                    imageLoader.thumbThread.wake();
                }
            }
        }

        @Override
        public final void onPhotoMetadataChanged(String setKey, int position, String photoKey) {
            super.onPhotoMetadataChanged(setKey, position, photoKey);
            if (!matchesStory(setKey)) {
                return;
            }
            // Only positions below previewCount can contribute. With previewCount 3, positions 0
            // to 2 are taken, and duplicate keys are skipped.
            if (position < previewCount) {
                new StringBuilder("gcm-service: metadata ").append(position).append("; ").append(photoKey);
                if (!photoKeys.contains(photoKey) && photoKeys.size() < previewCount) {
                    photoKeys.add(photoKey);
                }
            }
        }

        @Override
        public final void onPhotoReady(String setKey, String photoKey, PhotoSize photoSize) {
            if (!matchesStory(setKey)) {
                return;
            }

            // Ready photos from this set that were not chosen for the preview are ignored.
            int position = photoKeys.indexOf(photoKey);
            if (position == -1) {
                return;
            }

            // The guard makes each slot decode at most once, even if the photo is reported ready
            // again.
            if (!loaded[position]) {
                photoKey = photoKeys.get(position);
                if (photoKey != null) {
                    byte[] bytes = imageLoader.getPhotoBytes(photoKey, photoSize);
                    if (bytes != null) {
                        try {
                            bitmaps[position] = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        } catch (OutOfMemoryError e) {
                            new StringBuilder("gcm-service: out of memory ").append(e.getMessage());
                            e.printStackTrace();
                        } finally {
                            loaded[position] = true;
                        }
                    }
                }
            }

            // The notification is posted once every chosen slot is loaded, and the slot count
            // passed on decides the layout.
            int loadedCount = photoKeys.size();
            boolean notificationReady = true;
            for (int i = 0; i < loadedCount; ++i) {
                notificationReady &= loaded[i];
            }

            if (notificationReady) {
                showNotification(loadedCount);
            }
        }

        /**
         * Compares against the key of the set currently being loaded for this push.
         */
        private boolean matchesStory(String setKey) {
            return photoSet.key.equals(setKey);
        }
    }

    /**
     * Used on the story_id path. It builds the preview set from the refreshed story and queues
     * photos straight away, with no metadata transaction.
     */
    final class StoryPreviewListener extends DataManager.EmptyDataListener {
        private String storyId;

        public StoryPreviewListener(String storyId) {
            this.storyId = storyId;
        }

        @Override
        public final void onStoryPreviewUpdate(StoryPreview oldPreview, StoryPreview story) {
            super.onStoryPreviewUpdate(oldPreview, story);
            // Updates for other stories, or with no story, are ignored because DataManager
            // delivers every story preview change to every listener.
            if (story == null || !story.storyId.equals(this.storyId)) {
                return;
            }

            photoKeys.clear();

            int numActions = story.getActionCount();
            // For example, with previewCount 3 and a story of 2 actions, the preview set is built
            // with 2 cells.
            int cellCount = Math.min(previewCount, numActions);
            photoSet = StoryHelper.createSizedStoryPreview(story, numActions, cellCount);
            photoSet.setSource(imageLoader);
            photoSet.addListener(loaderListener);

            int total = photoSet.total;
            // Takes the first distinct keys in set order, stopping once previewCount keys are held
            // or every position has been visited.
            for (int i = 0; photoKeys.size() < total && i < total; ++i) {
                String key = photoSet.getPhotoKey(i);
                if (!photoKeys.contains(key) && photoKeys.size() < previewCount) {
                    photoKeys.add(key);
                }
            }
            // Same queueing rule as onTransactionEnded: no keys posts text only, one key loads
            // fullscreen and several load thumbnails.
            if (imageLoader != null && photoSet != null) {
                int count = photoKeys.size();
                if (count == 0) {
                    showNotification(0);
                    return;
                }
                bitmaps = new Bitmap[count];
                loaded = new boolean[count];
                final PhotoSize ps = (count == 1) ? PhotoSize.FULLSCREEN : PhotoSize.TINY;
                for (int i = 0; i < count; ++i) {
                    imageLoader.enqueuePhoto(photoSet, photoKeys.get(i), ps, false);
                }
                if (ps == PhotoSize.FULLSCREEN) {
                    imageLoader.photoThread.wake();
                } else {
                    imageLoader.thumbThread.wake();
                }
            }
        }
    }
}
