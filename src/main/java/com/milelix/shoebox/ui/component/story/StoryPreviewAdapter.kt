/*
 * Adapts a mutable list of StoryPreview objects into RecyclerView items, picking a holder type
 * from each preview's layout string and packing it with the orientation into the view type.
 * getItemViewType builds the type code, createHolder unpacks it into a holder, and bindHolder
 * fills the holder and picks one of three shared open actions. A PhotoCache listener registered at
 * construction strips deleted photo keys from previews on the main thread. Previews left with no
 * actions are removed, and the rest are marked for a one-time highlight on their next bind.
 * release must be called to unregister that listener.
 */
package com.milelix.shoebox.ui.component.story

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.milelix.shoebox.R
import com.milelix.shoebox.cache.PhotoCache
import com.milelix.shoebox.story.StoryPreview
import com.milelix.shoebox.net.AppUtils
import com.milelix.shoebox.net.StoryHelper
import com.milelix.shoebox.ui.common.ImageLoader
import com.milelix.shoebox.ui.common.LoadingViewHolder
import com.milelix.shoebox.ui.common.PositionRecyclerView
import com.milelix.shoebox.ui.common.TaggedRunnable
import com.milelix.shoebox.ui.component.fullbleed.DefaultGridItem
import com.milelix.shoebox.ui.component.fullbleed.FullBleedViewHolder
import com.milelix.shoebox.ui.component.fullbleed.HighlightGridItem
import com.milelix.shoebox.ui.component.fullbleed.JumbotronGridItem
import com.milelix.shoebox.ui.component.fullbleed.RowGridItem
import com.milelix.shoebox.ui.component.fullbleed.StoryGridItem

open class StoryPreviewAdapter(_context: Context, _photoRequestManager: PhotoCache,
                               _bitmapManager: ImageLoader, _storyPreviewList: MutableList<StoryPreview>)
    : PositionRecyclerView.ScrollAwareAdapter(_context) {
    private val context: Context
    private val photoRequestManager: PhotoCache
    private val bitmapManager: ImageLoader
    private val storyPreviews: MutableList<StoryPreview>
    private val layoutInflater: LayoutInflater
    /**
     * Previews flagged by a deletion; bindHolder removes each one as it binds it, so the highlight
     * applies to a single bind.
     */
    private val highlightedPreviews: HashSet<StoryPreview>
    private val deleteListener: DeleteListener
    private val mainHandler: Handler
    /**
     * Most recent deletion runnable posted to mainHandler, kept so release can cancel it.
     */
    private var pendingRunnable: Runnable? = null
    private val screenWidth: Int
    /**
     * Column count for the current orientation; it divides the action count in getItemViewType and
     * is passed to DefaultGridItem.
     */
    private var currentSpan: Int
    private val spanOne: Int
    private val spanTwo: Int
    private val defaultAction: TaggedRunnable
    private val fullscreenGalleryAction: TaggedRunnable
    private val timelineAction: TaggedRunnable

    init {
        context = _context
        photoRequestManager = _photoRequestManager
        bitmapManager = _bitmapManager
        storyPreviews = _storyPreviewList
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        highlightedPreviews = HashSet()
        deleteListener = DeleteListener()
        mainHandler = Handler(Looper.getMainLooper())
        // Registered here and removed only in release, so each adapter must be released or the
        // cache keeps calling into it.
        photoRequestManager.addListener(deleteListener)
        // Used as the default row_count in getItemViewType when a preview has no such extra.
        screenWidth = StoryHelper.getStoryColumns(context)
        currentSpan = StoryHelper.getStoryColumnsForOrientation(context, getOrientation())
        spanOne = StoryHelper.getStoryColumnsForOrientation(context, 1)
        spanTwo = StoryHelper.getStoryColumnsForOrientation(context, 2)
        // One instance of each action is shared by every bound item; bindHolder picks between them
        // per preview.
        defaultAction = object : TaggedRunnable() {
            override fun run() {
                AppUtils.openStory(context, payload!!.toString())
            }
        }
        fullscreenGalleryAction = object : TaggedRunnable() {
            override fun run() {
                val taggedPhotoKey: String? = payload!!.toString()
                AppUtils.openSinglePhotoFromStory(context, taggedPhotoKey, tag)
            }
        }
        timelineAction = object : TaggedRunnable() {
            override fun run() {
                AppUtils.openTimeline(context)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LoadingViewHolder {
        // The base createHolder assigns a holder in every branch, so this assertion fails only if
        // a subclass override returns null.
        return createHolder(parent, viewType)!!
    }

    override fun release() {
        super.release()
        photoRequestManager.removeListener(deleteListener)
        // Only the last posted runnable is tracked, so this cancels that one if it has not run
        // yet.
        pendingRunnable?.let { mainHandler.removeCallbacks(it) }
    }

    private inner class DeleteListener internal constructor() : PhotoCache.NoOpListener() {
        override fun onMultiDelete(_photoKeys: Array<String>?, status: Boolean) {
            if (status && _photoKeys != null) {
                // The work is posted to the main looper because it changes storyPreviews and sends
                // adapter notifications, whichever thread the cache calls back on.
                pendingRunnable = object : Runnable {
                    override fun run() {
                        // Collected first so the list is not changed while it is iterated; the set
                        // also keeps a preview that held several deleted keys from being removed
                        // twice, and it keeps list order.
                        val toRemove = LinkedHashSet<StoryPreview>()
                        for (preview: StoryPreview in storyPreviews) {
                            for (s: String in _photoKeys) {
                                if (preview.getActions().contains(s)) {
                                    preview.removeAction(s)
                                    toRemove.add(preview)
                                }
                            }
                        }
                        for (preview: StoryPreview in toRemove) {
                            // Previews with no actions left are dropped; the others are rebound
                            // with a highlight.
                            removeStoryPreview(preview)
                        }
                    }
                }
                mainHandler.post(pendingRunnable!!)
            }
        }

        override fun onPhotoDelete(_photoKey: String?, status: Boolean) {
            if (status && _photoKey != null) {
                // A single delete is handled as a one-element multi-delete.
                onMultiDelete(arrayOf(_photoKey), status)
            }
        }
    }

    protected fun hasItemAt(position: Int): Boolean {
        val storyPreview: StoryPreview? = getStoryPreview(position)
        // True only for positions 0 through size minus one, since getStoryPreview returns null
        // elsewhere.
        return if (storyPreview != null) true else false
    }

    fun replaceStoryPreview(oldStoryPreview: StoryPreview, newStoryPreview: StoryPreview, andNotify: Boolean) {
        // The identity search gives the adapter position to notify, while indexOf uses equals to
        // find the slot for the new item; if no equal item exists, nothing changes.
        val oldIndex: Int = indexOfStoryPreview(oldStoryPreview)
        val newIndex: Int = storyPreviews.indexOf(oldStoryPreview)
        if (newIndex == -1) {
            return
        }
        storyPreviews.remove(oldStoryPreview)
        // Inserting at the old slot keeps the replacement in the same position.
        storyPreviews.add(newIndex, newStoryPreview)
        if (andNotify && oldIndex >= 0) {
            notifyItemChanged(oldIndex)
        }
    }

    fun addStoryPreviews(newStoryPreviews: List<StoryPreview>) {
        // Scanning down from the end finds the last position holding a preview. Since getItemCount
        // equals the list size, this is size minus one: 5 previews give 4, and the insertion is
        // reported at 5. An empty list gives -1, so insertion starts at 0.
        var firstValidItem: Int
        if (storyPreviews.size > 0) {
            firstValidItem = -1
            for (i: Int in itemCount - 1 downTo 0) {
                if (hasItemAt(i) == true) {
                    firstValidItem = i
                    break
                }
            }
        } else {
            firstValidItem = itemCount - 1
        }
        storyPreviews.addAll(newStoryPreviews)
        notifyItemRangeInserted(firstValidItem + 1, newStoryPreviews.size)
    }

    final override fun setOrientation(orientation: Int) {
        super.setOrientation(orientation)
        // Orientation 1 selects spanOne and any other value selects spanTwo, both computed once in
        // init.
        currentSpan = if (orientation == 1) spanOne else spanTwo
    }

    open fun createHolder(parent: ViewGroup, viewType: Int): LoadingViewHolder? {
        // Removes the orientation packed in by getItemViewType, leaving the type code.
        val childType: Int = unpackIndex(viewType)
        // Only the full-bleed type uses its own layout; every other type shares the story preview
        // layout.
        val layout: Int = if (childType == TYPE_FULL_BLEED) R.layout.item_story_full_bleed_preview else R.layout.item_storypreview_layout
        val v: ViewGroup = layoutInflater.inflate(layout, parent, false) as ViewGroup
        v.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        var result: LoadingViewHolder? = null
        when (childType) {
            TYPE_ROWS_PREVIEW -> result = RowGridItem(parent, v, photoRequestManager, bitmapManager)
            TYPE_JUMBOTRON_PREVIEW -> result = JumbotronGridItem(parent, v, photoRequestManager, bitmapManager)
            TYPE_HIGHLIGHT_STORY_PREVIEW -> result = HighlightGridItem(parent, v, photoRequestManager, bitmapManager)
            TYPE_FULL_BLEED -> result = FullBleedViewHolder(context, v, photoRequestManager)
            else -> {
                // Row previews with a row count carry that count in the low nibble.
                if ((childType and 0xF0) == 0x10) {
                    // For example, type 0x13 gives DefaultGridItem three images per row.
                    result = DefaultGridItem(parent, v, photoRequestManager, bitmapManager, currentSpan, childType and 0xF)
                } else {
                    // Codes whose high nibble is not 1, such as 0x20 from 16 or more images, fall
                    // back to RowGridItem.
                    result = RowGridItem(parent, v, photoRequestManager, bitmapManager)
                }
            }
        }
        return result
    }

    final override fun onBindViewHolder(holder: LoadingViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        bindHolder(holder, position)
    }

    protected open fun bindHolder(holder: LoadingViewHolder, position: Int) {
        val storyPreview: StoryPreview? = getStoryPreview(position)
        val view: View? = holder.itemView
        // The item view is tagged with the story id, written only when it differs.
        val tag: Any? = view?.tag
        val storyId: String? = storyPreview!!.getStoryId()
        if (storyId != tag) {
            view!!.tag = storyId
        }
        // Removing the mark consumes it, so a deletion highlight shows on one bind only; featured
        // previews highlight on every bind.
        var shouldHighlight: Boolean = highlightedPreviews.remove(storyPreview)
        shouldHighlight = shouldHighlight || storyPreview.isFeatured()
        var openAction: TaggedRunnable = defaultAction
        val link: String? = storyPreview.getAction()
        // Any other action string, or null, keeps the default action that opens the story.
        when (link) {
            "open-fullscreen-gallery" -> openAction = fullscreenGalleryAction
            "timeline" -> openAction = timelineAction
        }
        if (holder is FullBleedViewHolder) {
            val metrics: DisplayMetrics = DisplayMetrics()
            holder.windowManager.defaultDisplay.getMetrics(metrics)
            // Height available to the item: the display height minus the holder's system bar
            // inset.
            val actionBarInset: Int = metrics.heightPixels - holder.systemBarInset
            val actionBarWidth: Int = metrics.widthPixels
            val holderStoryId: String? = if (holder.currentPhoto != null) holder.currentPhoto!!.getStoryId() else null
            // The image reloads only when the story changed, the available size changed (for
            // example after rotation) or a highlight is due; otherwise the current image is kept.
            val holderNeedsReset: Boolean = holderStoryId != storyPreview.getStoryId() || actionBarInset != holder.containerHeight || actionBarWidth != holder.containerWidth
            // Stored after the comparison so the next bind compares against these sizes.
            holder.containerHeight = actionBarInset
            holder.containerWidth = actionBarWidth
            if (shouldHighlight || holderNeedsReset) {
                if (holder.loadTask != null) {
                    // A load still running for the previous story is cancelled before the holder
                    // is pointed at the new one.
                    holder.loadTask!!.cancel(true)
                }
                holder.currentPhoto = storyPreview
                holder.openAction = openAction
                holder.title.text = storyPreview.getTitle()
                holder.loadImage()
            }
        } else if (holder is StoryGridItem) {
            // Grid items receive the preview, the cache, the chosen action and the highlight flag,
            // and do their own binding.
            holder.setStory(storyPreview, photoRequestManager, openAction, shouldHighlight)
        }
    }

    protected open fun getStoryPreview(position: Int): StoryPreview? {
        var storyPreview: StoryPreview? = null
        // Out-of-range positions, including negative ones, give null instead of throwing.
        if (position >= 0 && position < storyPreviews.size) {
            storyPreview = storyPreviews[position]
        }
        return storyPreview
    }

    private fun indexOfStoryPreview(storyPreview: StoryPreview): Int {
        // Matches by identity and searches from the end, so the last occurrence wins; returns -1
        // when absent.
        for (i: Int in itemCount - 1 downTo 0) {
            if (hasItemAt(i) && storyPreview === getStoryPreview(i)) {
                return i
            }
        }
        return -1
    }

    protected open fun removeStoryPreview(storyPreview: StoryPreview) {
        // A preview with no actions left is removed and its removal is notified.
        if (storyPreview.getActionCount() == 0) {
            val itemIndex: Int = indexOfStoryPreview(storyPreview)
            if (itemIndex != -1) {
                storyPreviews.remove(storyPreview)
                notifyItemRemoved(itemIndex)
            }
        }
        // Searched again after a possible removal, so a removed preview is not found; one still
        // present is marked for highlight and rebound.
        val itemIndex: Int = indexOfStoryPreview(storyPreview)
        if (itemIndex != -1) {
            highlightedPreviews.add(storyPreview)
            notifyItemChanged(itemIndex)
        }
    }

    override fun getItemViewType(position: Int): Int {
        var returnIndex: Int
        val storyPreview: StoryPreview? = getStoryPreview(position)
        // Positions without a preview fall back to the rows type.
        if (storyPreview == null) {
            return pack(TYPE_ROWS_PREVIEW, getOrientation())
        }

        returnIndex = TYPE_ROWS_PREVIEW
        val storyType: String? = storyPreview.getLayout()
        when (storyType) {
            "jumbotron_preview" -> return pack(TYPE_JUMBOTRON_PREVIEW, getOrientation())
            "highlight_story_preview" -> return pack(TYPE_HIGHLIGHT_STORY_PREVIEW, getOrientation())
            "full_bleed_preview" -> return pack(TYPE_FULL_BLEED, getOrientation())
            "rows_preview" -> {
                returnIndex = TYPE_ROWS_PREVIEW
                // Images per row is the action count divided by the span, capped by the row_count
                // extra and raised to at least 1. For example, 7 actions with span 2 give 3, and
                // row_count 2 lowers that to 2. One action with span 2 gives 0, which is raised to
                // 1.
                val imagesPerRow: Int = maxOf(minOf(storyPreview.getActionCount() / currentSpan, storyPreview.getIntExtra("row_count", screenWidth)), 1)
                // Adding 0x10 puts the count in the low nibble, which keeps these codes apart from
                // the plain type codes 1 to 4.
                return pack(0x10 + imagesPerRow, getOrientation())
            }
        }
        return pack(returnIndex, getOrientation())
    }

    override fun getItemCount(): Int {
        return storyPreviews.size
    }

    companion object {
        /**
         * Plain type codes; createHolder reads codes whose high nibble is 1 as row counts instead.
         */
        private val TYPE_ROWS_PREVIEW: Int = 1

        private val TYPE_JUMBOTRON_PREVIEW: Int = 2

        private val TYPE_HIGHLIGHT_STORY_PREVIEW: Int = 3

        private val TYPE_FULL_BLEED: Int = 4

        /**
         * Returns the type code from a packed view type by passing it to unpackIndex.
         */
        fun encodeViewType(index: Int): Int {
            return unpackIndex(index)
        }
    }
}
