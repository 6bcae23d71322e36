/*
 * A vertical story list that stays in sync with story updates from the shared DataManager and
 * fades the overlay of a leading jumbotron card as the list scrolls. The constructor registers an
 * update listener and reads its dimensions. setup must then create the adapter and callbacks
 * before loadStory asks the manager to refresh a story id. Each update arrives through
 * StoryUpdateListener and is posted to the view's queue, where it fills the adapter or runs the
 * empty or failed callback. Heading queries combine the visible children with the base adapter's
 * heading map to report the heading now under the title bar.
 */
package com.milelix.shoebox.ui.story;

import android.content.Context;
import android.support.v7.widget.CustomLinearLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;
import android.view.View;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.story.HeadingSection;
import com.milelix.shoebox.story.Section;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.component.story.StoryRecyclerBase;
import com.milelix.shoebox.ui.component.story.grid.card.JumbotronComponent;

/**
 * @class StoryScreenRecyclerView
 *
 */
public class StoryScreenRecyclerView extends StoryRecyclerBase {
    //
    // Constants
    //
    private static final String TAG = StoryScreenRecyclerView.class.getSimpleName();

    //
    // Private Members
    //
    boolean detached;

    /**
     * Created only in setup, so setSelectMediaRunnable and the update listener do nothing until
     * setup has run.
     */
    StoryAdapter adapter;
    LinearLayoutManager layoutManager;

    private DataManager.DataListener storyListener;
    private DataManager  storyManager;

    /**
     * Id last passed to loadStory; a non-null update for any other story is ignored.
     */
    private String storyId;

    private Runnable onFailed;
    private Runnable onEmpty;
    private Runnable onLoaded;

    int statusBarHeight;
    int     actionBarSize;
    private int headerButtonPadding;
    private int headerButtonTextSize;
    private int headerTitleTextSize;
    private int headerMarginTop;

    //
    // Constructors
    //
    public StoryScreenRecyclerView(final Context context) {
        this(context, null);
    }

    public StoryScreenRecyclerView(final Context context, final AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public StoryScreenRecyclerView(final Context context, final AttributeSet attributeSet, final int defStyle) {
        super(context, attributeSet, defStyle);

        layoutManager = new CustomLinearLayoutManager(context, TAG);
        // The listener is registered for the life of the view and removed only in onDetached,
        // which also stops runnables that were already posted.
        storyListener = new StoryUpdateListener();
        storyManager = DataManager.getInstance(context);
        storyManager.addListener(storyListener);

        actionBarSize = AppUtils.getDimensionPx(context, R.dimen.action_bar_size);
        statusBarHeight = AppUtils.getStatusBarHeight(context);

        headerTitleTextSize = AppUtils.getDimensionPx(context, R.dimen.storyelement_header_title_text_size);
        headerMarginTop = AppUtils.getDimensionPx(context, R.dimen.storyelement_header_margin_top);
        headerButtonPadding = AppUtils.getDimensionPx(context, R.dimen.storyelement_header_button_padding);
        headerButtonTextSize = AppUtils.getDimensionPx(context, R.dimen.storyelement_header_button_text_size);

        setItemAnimator(null);
        setHasFixedSize(true);
        setLayoutManager(layoutManager);
    }

    //
    // Public Methods
    //
    public void setSelectMediaRunnable(TaggedRunnable runnable) {
        // A runnable set before setup is dropped, because there is no adapter to hold it yet.
        if (adapter != null) {
            adapter.selectMediaRunnable = runnable;
        }
    }

    public String getHeadingText() {
        String text = null;

        // The heading comes from the first visible position, shifted by one when the next row has
        // already passed the title offset.
        HeadingSection section = getCurrentHeading();

        if (section != null) {
            text = section.getText();
        }

        return text;
    }

    public String getHeadingSectionId() {
        String id = null;

        HeadingSection section = getCurrentHeading();

        if (section != null) {
            id = section.getDescribedSectionId();
        }

        return id;
    }

    @Override
    public final void onScrolled(final int dx, final int dy) {
        super.onScrolled(dx, dy);
        updateJumbotron(dx);
    }

    @Override
    public final void onScrollStateChanged(final int newState, final int oldState) {
        super.onScrollStateChanged(newState, oldState);
        updateJumbotron(newState);
    }

    /**
     * Work happens only when the given state equals SCROLL_STATE_IDLE and the adapter's first
     * section is a jumbotron.
     */
    private void updateJumbotron(final int scrollState) {
        if (scrollState != SCROLL_STATE_IDLE) {
            // Don't need to update during actual scroll
            return;
        }

        Section jSection = null;

        if (adapter != null) {
            // Peek what we hold in first position
            jSection = adapter.getSection(0);
        }

        if ((jSection == null) || !Story.JUMBOTRON.equals(jSection.type)) {
            // Nothing to update for here
            return;
        }

        JumbotronComponent jView = (JumbotronComponent) findViewHolderForAdapterPosition(scrollState);
        if (jView == null) {
            return;
        }

        int top = getFirstVisibleItemBottom();
        int height = getFirstVisibleItemHeight();

        // Example with an action bar of 56, a status bar of 24, a first-item bottom of 200 and a
        // height of 300: range is max(200 - 80, 0) = 120, delta is 220, range becomes 54, and the
        // alpha is (100 - 54) * 255 / 100 = 117. A bottom at or above 80, or -1 when nothing is
        // visible, gives an alpha of 255.
        int range = Math.max(top - actionBarSize - statusBarHeight, 0);
        int delta = height - (actionBarSize + statusBarHeight);
        range = range * 100 / delta;
        range = (100 - range) * 255 / 100;
        jView.setOverlayAlpha(range);
    }

    /**
     * Returns the bottom of first visible cell, or -1 if no cells are visible
     */
    int getFirstVisibleItemBottom() {
        // This relies on getFirstVisibleItemTop returning -1 when no cells are visible, which this
        // method passes on unchanged.
        int top = getFirstVisibleItemTop();
        if (top == -1) {
            return -1;
        }

        return top + getFirstVisibleItemHeight();
    }


    //
    // Overriden Methods
    //
    @Override
    public final void onDetached() {
        super.onDetached();
        // Posted update runnables check this flag, so none of them touches the adapter after
        // detach.
        detached = true;
        if (storyManager != null) {
            storyManager.removeListener(storyListener);
        }
    }

    //
    // Public Methods
    //
    public final void setup(Context context, PhotoCache cache, ImageLoader loader, Runnable onLoaded, Runnable onEmpty, Runnable onFailed) {
        // The callbacks are stored before the adapter exists, so any update that arrives later can
        // run them.
        this.onLoaded = onLoaded;
        this.onEmpty = onEmpty;
        this.onFailed = onFailed;

        adapter = new StoryAdapter(context, this, cache, loader);
        super.setupView(adapter);
    }

    public final void loadStory(String title) {
        storyId = title;
        // No result is returned here; the story arrives later through
        // StoryUpdateListener.onStoryUpdate and is matched against storyId.
        storyManager.refreshStory(storyId);
    }

    private HeadingSection getCurrentHeading() {
        int firstPos = getFirstVisibleItem();

        // If the second child's top is above the title offset, that row already sits under the
        // title, so its position is used instead.
        int itemCount = layoutManager.getChildCount();
        if (itemCount > 1) {
            final View view = layoutManager.getChildAt(1);
            final int space = view != null ? view.getTop() : -1;
            if (view != null && space < getStoryHeadingTitleOffset()) {
                firstPos++;
            }
        }

        if (storyAdapter != null) {
            StoryRecyclerBase.StoryAdapter headingAdapter = storyAdapter;
            // Closest heading at or before the position
            Integer key = headingAdapter.headings.floorKey(firstPos);
            // floorKey gives the closest heading at or before the position; with headings at 0 and
            // 7, position 5 maps to 0 and position 7 maps to 7. With no heading at or before the
            // position, the result is null.
            if (key != null) {
                return headingAdapter.headings.get(key);
            }
            return null;
        }
        return null;
    }

    /**
     * Example with a button padding of 8, a button text of 14, a title text of 20, an action bar
     * of 56, a status bar of 24 and a top margin of 16: h1 = (22 - 20) / 2 = 1, h2 = 7 + 1 = 8, h3
     * = (56 - 20) / 2 = 18, and the result is 24 + 18 - 16 - 8 = 18.
     */
    private int getStoryHeadingTitleOffset() {
        int h1 = headerButtonPadding + headerButtonTextSize;
        if (h1 > headerTitleTextSize) {
            h1 = (h1 - headerTitleTextSize) / 2;
        } else {
            h1 = 0;
        }
        int h2 = headerButtonTextSize / 2 + h1;
        int h3 = (actionBarSize - headerTitleTextSize  )/2;
        h1 = statusBarHeight + h3 - headerMarginTop - h2;
        return h1;
    }

    //
    // Classes
    //

    final class StoryUpdateListener extends DataManager.EmptyDataListener {

        @Override
        public final void onStoryUpdate(final Story story) {
            // View.post runs the block on the UI thread, so the adapter and the callbacks are
            // never touched from the listener's calling thread.
            post(new Runnable() {
                @Override
                public final void run() {
                    if (detached) {
                        return;
                    }

                    if (adapter == null) {
                        return;
                    }

                    // A matching story loads the adapter. A null story goes to onEmpty while
                    // nothing is loaded yet and to onFailed afterwards. A non-null story for
                    // another id does nothing.
                    if (story != null && story.storyId.equals(storyId)) {
                        adapter.setStory(story);
                        onLoaded.run();
                    } else if (story == null && !adapter.loaded) {
                        if (onEmpty != null) {
                            onEmpty.run();
                        }
                    } else if (story == null) {
                        if (onFailed != null) {
                            onFailed.run();
                        }
                    }
                }
            });
        }

    }

    //
    // Story Adapter
    //
    public static final class StoryAdapter extends StoryRecyclerBase.StoryAdapter {

        //
        // Public Members
        //
        TaggedRunnable selectMediaRunnable;

        //
        // Constructors
        //
        public StoryAdapter(Context context, View recyclerView, PhotoCache cache, ImageLoader loader) {
            super(context, recyclerView, cache, loader);
        }

        //
        // Overriden Methods
        //
        @Override
        public final void bindItem(final Section section, final String key) {
            // With a selection runnable installed, binding only hands the item key to that
            // runnable, and the base binding is skipped.
            if (selectMediaRunnable != null) {
                selectMediaRunnable.setPayloadAndTag(null, key);
                selectMediaRunnable.run();
            } else {
                super.bindItem(section, key);
            }
        }

        @Override
        public final void release() {
            // The shared featured set is cleared before the base release and then removed from
            // ShoeboxData.
            PhotoSet reel = ShoeboxData.getFeaturedSet();
            if (reel != null) {
                reel.clear();
            }
            super.release();
            ShoeboxData.setFeaturedSet(null);
        }

    }

} // StoryScreenRecyclerView
