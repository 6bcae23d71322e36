/*
 * Shows one story as a vertical list of section rows and keeps the adapter's per-row data in step
 * with the story. setupView must run before the selection and long-press setters, which do nothing
 * without an adapter. setStory fills sections, the heading map and the per-section share actions,
 * then starts or defers the photo load. Binding turns each section's gallery into a PhotoSet and
 * hands it to a heading, jumbotron or view-all holder, while photoListener strips deleted photos
 * on the view's thread. onDetached releases every grid holder the adapter created and clears its
 * maps.
 */
package com.milelix.shoebox.ui.component.story;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.story.Gallery;
import com.milelix.shoebox.story.GallerySection;
import com.milelix.shoebox.story.HeadingSection;
import com.milelix.shoebox.story.Section;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.PositionRecyclerView;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.component.story.grid.base.BaseGridItem;
import com.milelix.shoebox.ui.component.story.grid.card.JumbotronComponent;
import com.milelix.shoebox.ui.component.story.grid.card.ShareComponent;
import com.milelix.shoebox.ui.component.story.grid.card.TimelineComponent;
import com.milelix.shoebox.ui.component.story.grid.card.ViewAllComponent;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * List of the sections of one story, one row per section.
 */
public class StoryRecyclerBase extends PositionRecyclerView {

    /**
     * Set only by setupView and null until then; the setters and onDetached below check for that.
     */
    public StoryAdapter storyAdapter;

    /** Height of the status bar the list scrolls under. */
    public int topPadding;
    /** Height of the toolbar over the list. */
    public int toolbarHeight;

    /**
     * Holds the last state seen, so the two-argument hook can be given the previous one. It starts
     * idle.
     */
    private int scrollState = SCROLL_STATE_IDLE;

    /**
     * Both heights are measured in pixels from the context when the view is constructed.
     */
    public StoryRecyclerBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        topPadding = AppUtils.getStatusBarHeight(context);
        toolbarHeight = AppUtils.getDimensionPx(context, R.dimen.action_bar_size);
    }

    /**
     * Keeps a typed reference next to the one RecyclerView holds, for the release and setter calls
     * below.
     */
    public void setupView(StoryAdapter adapter) {
        storyAdapter = adapter;
        setAdapter(adapter);
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);

        // The old state is read before scrollState is overwritten. For example, a fling reports
        // (SCROLL_STATE_SETTLING, SCROLL_STATE_DRAGGING) to the hook.
        int oldState = scrollState;
        scrollState = state;
        onScrollStateChanged(state, oldState);
    }

    /** Called on every scroll state change with the state before it. */
    public void onScrollStateChanged(int newState, int oldState) {
    }

    /** Releases the adapter and the list; nothing is shown afterwards. */
    public void onDetached() {
        // The adapter frees its grid holders before the list itself is released. With no adapter
        // set, only the list is released.
        if (storyAdapter != null) {
            storyAdapter.release();
        }
        release();
    }

    /**
     * The adapter reads this when rows bind and when a share runs. Rows bound earlier keep the
     * object they were given until they bind again.
     */
    public void setGridViewSelector(PhotoSelection selection) {
        if (storyAdapter != null) {
            storyAdapter.selection = selection;
        }
    }

    /**
     * Read only when a view-all row binds, so it should be set before those rows bind.
     */
    public void setLongPressRunnable(TaggedRunnable runnable) {
        if (storyAdapter != null) {
            storyAdapter.longPressRunnable = runnable;
        }
    }

    /** Redraws the selection state of every grid on screen. */
    public void refreshSelection() {
        // Only the children currently attached are visited; holders that are off screen are left
        // as they are.
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder instanceof BaseGridItem) {
                ((BaseGridItem) holder).gridView.refreshLabels();
            }
        }
    }

    /**
     * Rows: headings (with the share action of the section they describe), the jumbotron, photo
     * grids with a view-all button (view types with bits in 0x0F00) and the timeline link.
     */
    public static class StoryAdapter extends ScrollAwareAdapter {

        /**
         * Any section type other than heading, jumbotron or timeline link falls to TYPE_GALLERY.
         * Each value is passed to pack with the orientation, and onCreateViewHolder recovers it
         * with unpackIndex.
         */
        static final int TYPE_HEADING = 0x001;
        static final int TYPE_JUMBOTRON = 0x002;
        static final int TYPE_TIMELINE = 0x003;
        static final int TYPE_GALLERY = 0x100;

        public Context context;
        /**
         * This is the list the adapter fills. updateCameraRollView casts it to RecyclerView, and
         * delayed and deferred work is posted through it.
         */
        public View view;
        public PhotoSelection selection;
        TaggedRunnable longPressRunnable;

        private PhotoCache cache;
        private ImageLoader loader;
        private LayoutInflater inflater;

        /**
         * Kept for its storyId, which names each row's PhotoSet at bind time.
         */
        private Story story;
        public List<Section> sections;
        /** Heading sections by their row. */
        public NavigableMap<Integer, HeadingSection> headings = new TreeMap<>();
        /** Share action of each section with photos, by section id (its row). */
        public Map<String, Runnable> headerActions = new HashMap<>();
        /**
         * Holds every jumbotron and view-all holder created, so release can free all of them.
         * Holders are only added here and only removed by release.
         */
        private List<BaseGridItem> gridItems = new LinkedList<>();

        /**
         * Set by setStory; release leaves it unchanged.
         */
        public boolean loaded;

        /** A story whose photos wait for the device to come online. */
        public boolean pendingLoad;
        /**
         * Together with pendingItems, these are the arguments for a deferred StoryHelper.loadStory
         * call. They are filled only when setStory runs while loading is false.
         */
        public Story pendingTarget;
        public PhotoSet.PhotoSetListener pendingItems;

        /**
         * context must lead to a ShoeboxBaseActivity for share taps to act, and view must be the
         * RecyclerView this adapter fills.
         */
        public StoryAdapter(Context context, View view, PhotoCache cache, ImageLoader loader) {
            super(context);
            this.context = context;
            this.view = view;
            this.cache = cache;
            this.loader = loader;
            this.inflater = LayoutInflater.from(context);
        }

        /** The share action of a section; its payload is the list of the section's photo keys. */
        private TaggedRunnable createShareAction(final Section section) {
            return new TaggedRunnable() {
                // The adapter is captured once, and its selection and view are read when the tap
                // runs, not when the action is created.
                final StoryAdapter adapter = StoryAdapter.this;

                @Override
                public final void run() {
                    // Without a base activity the tap is ignored.
                    ShoeboxBaseActivity sba = AppUtils.findBaseActivity(adapter.context);
                    if (sba == null) {
                        return;
                    }

                    // While selecting, the share uses the user's current selection and the payload
                    // is never read.
                    if (adapter.selection.selecting) {
                        StoryHelper.openQuickShare(sba, adapter.selection, adapter.view, "Sharing-Story");
                    } else {
                        // Outside selection mode the payload must be a List<String> of photo keys. Any other
                        // type throws ClassCastException.
                        List<String> keys = (List<String>) payload;
                        // The array is sized exactly to the list, so toArray fills it rather than
                        // allocating another.
                        String[] keyArray = new String[keys.size()];
                        keys.toArray(keyArray);

                        // Send analytics for the quick share gallery
                        sba.logAnalyticsEvent("Sharing-Story", "share-view-launched", "quick share gallery", 0L);

                        adapter.selection.startSharing(sba, adapter.view, keyArray, "Sharing-Story");
                        // The camera roll view for this section updates 1950 ms later, on the view's thread.
                        adapter.view.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The section is found again by indexOf at that later time. If the
                                // story was released or replaced in the meantime, the refresh does
                                // nothing.
                                adapter.updateCameraRollView(section);
                            }
                        }, 1950);
                    }
                }
            };
        }

        /** The tap on a photo of a section; the tag is the photo key. */
        private TaggedRunnable createItemAction(final Section section) {
            return new TaggedRunnable() {
                @Override
                public final void run() {
                    // tag is read only when the action runs, so whoever runs it sets the photo key
                    // first.
                    bindItem(section, tag);
                }
            };
        }

        /** Drops deleted photos from the sections. */
        private final PhotoSet.PhotoSetListener photoListener = new PhotoSet.PhotoSetListenerAdapter() {
            @Override
            public void onPhotoRemoved(String setKey, int position, String key) {
                // A single removal becomes the batch case, so both callbacks share one update
                // path.
                onPhotosRemoved(setKey, new String[] { key });
            }

            @Override
            public void onPhotosRemoved(String setKey, final String[] keys) {
                // The pruning and notifyDataSetChanged always happen later on the view's thread,
                // whatever thread calls this.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter may be released between the callback and the post running;
                        // then there is nothing to prune.
                        if (sections == null) {
                            return;
                        }
                        for (Section section : sections) {
                            if (section.gallery != null) {
                                // Every key is tried on every gallery, so a photo shown in several
                                // sections is removed from all of them.
                                for (String key : keys) {
                                    section.gallery.removePhoto(key);
                                }
                            }
                        }
                        // The section count does not change, so rows keep their positions; the
                        // full refresh rebinds each grid against its pruned gallery.
                        notifyDataSetChanged();
                    }
                });
            }
        };

        /** A tap on a photo toggles it while selecting, otherwise opens it among the story's photos. */
        public void bindItem(Section section, String key) {
            // selection stays null until setGridViewSelector runs with an adapter present; until
            // then a tap always opens the photo.
            if (selection != null && selection.selecting) {
                selection.toggleSelection(view, key);
                return;
            }

            // The photo is looked up in the featured set, not in the section's own set. When there
            // is no featured set, the tap does nothing.
            PhotoSet featured = ShoeboxData.getFeaturedSet();
            if (featured != null) {
                AppUtils.openSinglePhotoAt(context, "Sharing-Story", featured, featured.indexOf(key));
            }
        }

        /**
         * story must not be null. Both maps are rebuilt from scratch and keyed by row index: a
         * gallery at row 4 gets headerActions key "4", which a heading's getDescribedSectionId
         * must equal for that heading to show the share action.
         */
        public void setStory(Story story) {
            this.story = story;
            this.sections = story.sections;

            headings.clear();
            headerActions.clear();
            for (int i = 0; i < sections.size(); i++) {
                Section section = sections.get(i);
                // A heading section may also have a gallery, so both checks run for every section.
                if (section instanceof HeadingSection) {
                    headings.put(i, (HeadingSection) section);
                }
                if (section.gallery != null) {
                    TaggedRunnable action = createShareAction(section);
                    // The payload is the gallery's photoUrls, which the share action later reads
                    // as a List<String>; no tag is needed.
                    action.setPayloadAndTag(section.gallery.photoUrls, null);
                    headerActions.put(String.valueOf(i), action);
                }
            }
            loaded = true;

            // The story's photos load now when online; otherwise the screen loads them on resume.
            if (loading) {
                StoryHelper.loadStory(story, photoListener);
            } else {
                // All three fields are set together, so the load can later be replayed with the
                // same story and listener.
                pendingLoad = true;
                pendingTarget = story;
                pendingItems = photoListener;
            }

            notifyDataSetChanged();
        }

        /**
         * Returns null for positions outside the list, and for any position after release, instead
         * of throwing.
         */
        public Section getSection(int position) {
            return (sections != null && position >= 0 && position < sections.size())
                    ? sections.get(position) : null;
        }

        /** Redraws the grid of the section, e.g. after its photos were shared. */
        public void updateCameraRollView(Section section) {
            // The section is matched with indexOf, which uses equals. A released adapter also
            // gives -1.
            int position = sections != null ? sections.indexOf(section) : -1;
            if (position == -1) {
                return;
            }
            // Only a holder currently laid out at that position is found; any other row is left
            // for its next bind.
            RecyclerView.ViewHolder holder = ((RecyclerView) view).findViewHolderForAdapterPosition(position);
            if (holder instanceof BaseGridItem) {
                ((BaseGridItem) holder).refresh();
            }
        }

        @Override
        public void release() {
            // The inherited state is released first, then every grid holder. After that,
            // getItemCount returns 0 until setStory runs again.
            super.release();

            for (BaseGridItem item : gridItems) {
                item.release();
            }
            gridItems.clear();
            headings.clear();
            headerActions.clear();
            sections = null;
            story = null;
        }

        @Override
        public int getItemCount() {
            return sections != null ? sections.size() : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // getSection must not return null here, which holds for any position below
            // getItemCount.
            String type = getSection(position).type;
            int rowType;
            if (Story.HEADING.equals(type)) {
                rowType = TYPE_HEADING;
            } else if (Story.JUMBOTRON.equals(type)) {
                rowType = TYPE_JUMBOTRON;
            } else if (Story.TIMELINE_LINK.equals(type)) {
                rowType = TYPE_TIMELINE;
            } else {
                rowType = TYPE_GALLERY;
            }
            return pack(rowType, orientation);
        }

        @Override
        public LoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only the row kind that unpackIndex returns selects the layout; any value not listed
            // builds a gallery row.
            switch (unpackIndex(viewType)) {
                case TYPE_HEADING:
                    return new ShareComponent(inflater.inflate(R.layout.item_storyelement_heading, parent, false));
                case TYPE_TIMELINE:
                    return new TimelineComponent(inflater.inflate(R.layout.item_storyelement_timeline, parent, false));
                case TYPE_JUMBOTRON: {
                    ViewGroup group = (ViewGroup) inflater.inflate(R.layout.item_storyelement_jumbotron, parent, false);
                    JumbotronComponent item = new JumbotronComponent(parent, group, cache, loader);
                    // Grid holders are recorded so release can free them; heading and timeline
                    // holders are not recorded.
                    gridItems.add(item);
                    return item;
                }
                default: {
                    ViewGroup group = (ViewGroup) inflater.inflate(R.layout.item_storyelement_gallery, parent, false);
                    ViewAllComponent item = new ViewAllComponent(parent, group, cache, loader,
                            StoryHelper.getStoryColumns(context), StoryHelper.getStoryRows(context));
                    gridItems.add(item);
                    return item;
                }
            }
        }

        @Override
        public void onBindViewHolder(LoadingViewHolder holder, int position) {
            // The base class binds first, so its work also happens for rows that return early
            // below.
            super.onBindViewHolder(holder, position);

            Section section = getSection(position);
            if (holder instanceof ShareComponent) {
                ShareComponent heading = (ShareComponent) holder;
                // A heading row assumes its section is a HeadingSection. If its described section
                // id has no entry in headerActions, onShareClick becomes null.
                heading.titleView.setText(((HeadingSection) section).getText());
                heading.onShareClick = headerActions.get(((HeadingSection) section).getDescribedSectionId());
            } else if (holder instanceof BaseGridItem) {
                BaseGridItem item = (BaseGridItem) holder;
                // A GallerySection supplies its merged gallery, and any other grid row uses the
                // section's own gallery. A row without a gallery stays as it was last bound.
                Gallery gallery = (section instanceof GallerySection)
                        ? ((GallerySection) section).getMergedGallery() : section.gallery;
                if (gallery == null) {
                    return;
                }

                // The set is built from the story id, the row index as a string (row 2 gives "2"),
                // the caption or "" for a non-gallery section, and the holder's cell count.
                PhotoSet set = StoryHelper.createStorySection(story.storyId, String.valueOf(position),
                        (section instanceof GallerySection) ? ((GallerySection) section).getCaption() : "",
                        gallery, item.getCellCount());
                TaggedRunnable itemAction = createItemAction(section);
                // View-all rows receive the selection and the long-press handler, and a jumbotron
                // receives its GallerySection. Any other grid row is bound with neither.
                if (item instanceof ViewAllComponent) {
                    ((ViewAllComponent) item).sourceGallery = gallery;
                    ((ViewAllComponent) item).bind(set.key, set, cache, selection, itemAction, longPressRunnable);
                } else if (section instanceof GallerySection) {
                    ((JumbotronComponent) item).bind(set.key, (GallerySection) section, set, cache, itemAction);
                } else {
                    item.bindCollection(set.key, set, cache, null, itemAction, null, true);
                }
            }
        }
    }
}
