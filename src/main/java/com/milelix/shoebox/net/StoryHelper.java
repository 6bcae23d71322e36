package com.milelix.shoebox.net;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.story.Gallery;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.component.TileStyle;
import com.milelix.shoebox.ui.timeline.TimelineScreenActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Helpers for building story photo sets and story screen views.
 */

public final class StoryHelper {

    private static final Random random = new Random();


    public static PhotoSet createPlaceholderStory(int itemCount) {
        // nextInt() may be negative or repeat, so ids like "placeholder--42" can occur and
        // uniqueness is not guaranteed.
        String storyId = "placeholder-" + random.nextInt();
        PhotoSet set = ShoeboxData.newPhotoSet(storyId, "", null, null, null, itemCount);
        return set;
    }


    public static PhotoSet createStoryPreview(StoryPreview preview, int itemCount) {
        return createSizedStoryPreview(preview, itemCount, itemCount);
    }

    public static PhotoSet createSizedStoryPreview(StoryPreview preview, int itemCount, int maxSize) {

        // create fake id
        String storyId = "story-preview-storyId-" + preview.storyId;
        PhotoSet set = ShoeboxData.newPhotoSet(storyId, preview.title, null, null, null, itemCount);
        List<String> photos = preview.getActions();
        int position = 0;

        if (preview.isEven()) {
            // distribute the photos more or less "evenly" across the set
            float increment = Math.max((float) itemCount / maxSize, 1);
            for (; position < maxSize; position++) {
                // maxSize must not exceed the number of preview actions, since index reaches
                // (maxSize − 1) × increment.
                int index = (int) Math.floor(position * increment);
                String photoId = preview.getAction(index);
                set.putPhoto(storyId, position, photoId);
                // Removing each picked id keeps the loop below from adding it again. Only the
                // first equal entry is removed.
                photos.remove(photoId);
            }
        }

        // The remaining photos continue from position, which is maxSize after the even pass, or 0
        // when it was skipped.
        for (String item : photos) {
            set.putPhoto(storyId, position, item);
            position++;
        }

        return set;
    }

    public static PhotoSet createStoryWithItem(String storyId, String photoKey) {

        // The "storyId-" prefix lets extractStoryId recover storyId from this key.
        String cacheKey = "storyId-" + storyId;
        PhotoSet container = ShoeboxData.newPhotoSet(cacheKey, "", null, null, null, 1);
        container.putPhoto(cacheKey, 0, photoKey);
        return container;
    }

    public static PhotoSet createStorySection(String storyId, String key, String title, Gallery gallery, int itemCount) {

        // There is no separator before "storyId-". Key "top" with id "42" gives
        // "story-section-topstoryId-42".
        String storyKey = "story-section-" + key + "storyId-" + storyId;
        int count = Math.min(gallery.getPhotoCount(), itemCount);
        List<NameValuePair> metaData = new LinkedList<NameValuePair>();
        for (Map.Entry entry : gallery.metadata.entrySet()) {
            // Metadata keys and values must be Strings, or these casts throw ClassCastException.
            metaData.add(new BasicNameValuePair((String) entry.getKey(), (String) entry.getValue()));
        }
        PhotoSet storySection = ShoeboxData.newPhotoSet(storyKey, title, null, null, metaData, count);

        for (int i=0; i < count; i++) {
            storySection.putPhoto(storyKey, i, gallery.getPhoto(i));
        }
        return storySection;
    }

    public static String extractStoryId(String storyKey) {
        final String prefix = "storyId-";
        // Finds the first "storyId-", so "story-preview-storyId-7" yields "7". A key part that
        // itself contains "storyId-" would cut the id short.
        int start = storyKey.indexOf(prefix);
        if (start >= 0) {
            String id = storyKey.substring(start + prefix.length());
            return id;
        }
            // Returns null when the key has no "storyId-" at all.
            return null;
    }

    public static boolean isStoryPreviewId(String storyId) {
        return storyId.startsWith("story-preview-");
    }

    public static boolean isStorySectionId(String storyId) {
        return storyId.startsWith("story-section-");
    }


    public static PhotoCollectionLayout createStoryCellView(View parentView, PhotoSet photoSet, PhotoCache photoCache, ImageLoader loader, TileStyle tileStyle, int columnCount, int position, final boolean selectable) {
        Context ctx = parentView.getContext();
        int width = parentView.getWidth();
        // columnCount of 0 throws ArithmeticException. base is the width of one column in pixels,
        // rounded down.
        int base = width / columnCount;
        int itemSpacing = AppUtils.getInteger(ctx, R.integer.storymedia_cell_spacing);
        int x = position * base;
        int y = position;
        return new PhotoCollectionLayout(ctx, photoCache, photoSet, loader, null, null, base, width, x, y, columnCount, itemSpacing, tileStyle) {

            @Override
            public boolean isSelectable() {
                return selectable;
            }
        };
    }

    public static int getStoryColumns(Context ctx) {
        int orientation = ctx.getResources().getConfiguration().orientation;
        return getStoryColumnsForOrientation(ctx, orientation);
    }

    public static int getStoryColumnsForOrientation(Context ctx, int orientation) {
        boolean isPortrait = orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isTablet = AppUtils.isTablet(ctx);
        int columns;
        if (isTablet) {
            columns = AppUtils.getInteger(ctx, isPortrait
                ? R.integer.tablet_storymedia_max_columns
                : R.integer.tablet_storymedia_max_columns_landscape);
        } else {
            columns = AppUtils.getInteger(ctx, isPortrait
                ? R.integer.storymedia_max_columns
                : R.integer.storymedia_max_columns_landscape);
        }
        return columns;
    }

    public static int getStoryColumnsForDevice(Context ctx) {
        return getStoryColumns(ctx);
    }

    public static int getStoryColumnsForOrientationCompat(Context ctx, int orientation) {
        return getStoryColumnsForOrientation(ctx, orientation);
    }

    public static int getStoryRows(Context ctx) {
        boolean isTablet = AppUtils.isTablet(ctx);
        return AppUtils.getInteger(ctx, isTablet
            ? R.integer.tablet_storymedia_max_rows
            : R.integer.storymedia_max_rows);
    }

    public static int getStoryMaxItems(Context ctx) {
        // One more than the row count, e.g. 3 rows allow 4 items.
        return getStoryRows(ctx) + 1;
    }

    public static PhotoSize getStoryCellSize(TileStyle tileStyle, int index) {
        switch (tileStyle) {

            case JUMBOTRON:
                return PhotoSize.LARGE;
            case HIGHLIGHT:
                // HIGHLIGHT enlarges only the first tile.
                return index == 0 ? PhotoSize.LARGE : PhotoSize.TINY;

        }
        // All other styles, including regular ones, use tiny cells.
        return PhotoSize.TINY;
    }

    public static boolean isRegularSize(TileStyle tileStyle) {
        return tileStyle != TileStyle.JUMBOTRON && tileStyle != TileStyle.HIGHLIGHT;
    }

    public static void loadStory(Story story, PhotoSet.PhotoSetListener photoSetListener) {

        PhotoSet currentSet = ShoeboxData.getFeaturedSet();
        if (currentSet != null) {
            // The previous featured set is cleared before the new story is queued.
            currentSet.clear();
        }

        final String cacheKey = "storyId-" + story.storyId;
        final List<String> photos = new ArrayList<String>();
        story.addGalleryPhotos(photos);
        PhotoSet container = ShoeboxData.newPhotoSet(cacheKey, "", null, null, null, photos.size());
        int index = 0;
        for (String photoKey : photos) {
            container.putPhoto(cacheKey, index++, photoKey);
        }
        container.addListener(photoSetListener);
        ShoeboxData.setFeaturedSet(container);
    }

    public static int getRequestCode() {
        return 238;
    }




    public static void openQuickShare(ShoeboxBaseActivity activity, PhotoSelection selection, View toolbarContainer, String screen) {

        // An empty selection shows an error and logs no analytics event.
        if (selection.selectedCount() == 0) {
            PhotoSelection.showNothingSelectedError(activity);
            return;
        }
        activity.logAnalyticsEvent(screen, "share-view-launched", "quick share gallery", 0);
        selection.shareSelection(activity, toolbarContainer, screen);
    }


    public static View createErrorView(LayoutInflater inflater, final Runnable onRetry, String errorMessage, String buttonText, boolean showTimelineLink) {
        View errorView = inflater.inflate(R.layout.item_homefeed_error, null);
        errorView.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView titleText = (TextView) errorView.findViewById(R.id.errorTitleText);
        titleText.setText(errorMessage);

        TextView reloadBtnText = (TextView) errorView.findViewById(R.id.reloadBtnText);
        reloadBtnText.setText(buttonText);
        TouchFeedback.setOnClickWithFeedback(errorView.findViewById(R.id.reloadBtn), R.color.button_green_background, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRetry.run();
            }
        });

        View timelineLink = errorView.findViewById(R.id.viewTimelineBtn);
        TouchFeedback.setOnClickWithFeedback(timelineLink, R.color.touch_feedback_dark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = v.getContext();
                AppUtils.findBaseActivity(ctx).startActivityWithNoAnimation(new Intent(ctx, TimelineScreenActivity.class));
            }

        });

        // INVISIBLE keeps the link's space in the layout; GONE would collapse it.
        timelineLink.setVisibility(showTimelineLink ? View.VISIBLE : View.INVISIBLE);

        return errorView;
    }


    /**
     * Gets a string from a JSON Object and will return the default value if the key is unknown or the value is null.
     */
    public static String optStringOrDefault(JSONObject json, String key, String defaultValue) {
        // isNull is true for a missing key and for JSON null. Without it, optString would turn a
        // JSON null into the text "null".
        return json.isNull(key) ? defaultValue : json.optString(key, defaultValue);
    }

}
