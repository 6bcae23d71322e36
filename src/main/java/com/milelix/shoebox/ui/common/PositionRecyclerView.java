/*
 * RecyclerView that tracks which adapter positions are on screen by reading a position tag that
 * ScrollAwareAdapter.onBindViewHolder stores on each item view. Every setLayoutManager call
 * installs a new ScrollTracker scroll listener. On scroll and on settling, the tracker reads the
 * tags of the layout manager's first and last child views, stores the range, notifies an optional
 * ItemScrollListener and calls protected hooks for subclasses. Adapters extending
 * ScrollAwareAdapter also receive the visible range and orientation that this view forwards.
 * release() detaches the tracker and sets the released flag.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;

/**
 * Used by adapters that take situational decisions based on the view position in the RecyclerView
 */
public class PositionRecyclerView extends RecyclerView {

  private ScrollTracker scrollTracker;
  public boolean released; // a kind of destroyed field

  public PositionRecyclerView(Context context) {
    this(context, null);
  }

  public PositionRecyclerView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public PositionRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Returns -1 when the layout manager has no child at index 0. Otherwise it returns the child's
   * top in pixels relative to this view.
   */
  protected static int findFirstItemTop(RecyclerView.LayoutManager layoutManager) {
    View firstItemView = layoutManager.getChildAt(0);
    return firstItemView != null ? firstItemView.getTop() : -1;
  }

  protected static int findFirstItemHeight(RecyclerView.LayoutManager layoutManager) {
    View firstItemView = layoutManager.getChildAt(0);
    return firstItemView != null ? firstItemView.getHeight() : -1;
  }

  /**
   * The position comes from the R.id.tag_position tag, so it is only present on views bound by a
   * ScrollAwareAdapter. A missing view or a missing tag gives -1.
   */
  public static int findFirstPosition(RecyclerView.LayoutManager layoutManager) {
    View firstItemView = layoutManager.getChildAt(0);
    if (firstItemView != null) {
      Integer position = (Integer) firstItemView.getTag(R.id.tag_position);
      return position != null ? position : -1;
    } else {
      return -1;
    }
  }

  public static int findLastPosition(RecyclerView.LayoutManager layoutManager) {
    // Uses the child at the highest index and reads its tag the same way as findFirstPosition.
    View lastItemView = layoutManager.getChildAt(layoutManager.getChildCount() - 1);
    if (lastItemView != null) {
      Integer position = (Integer) lastItemView.getTag(R.id.tag_position);
      return position != null ? position : -1;
    } else {
      return -1;
    }
  }

  @Override
  public void setLayoutManager(RecyclerView.LayoutManager layoutManager) {

    super.setLayoutManager(layoutManager);

    // Create and set the scroll tracker
    if (scrollTracker != null) {
      removeOnScrollListener(scrollTracker);
    }

    // The old tracker was removed above, so two trackers never listen at once. The new tracker
    // starts with no ItemScrollListener and a range of -1, so setItemScrollListener must be called
    // after setLayoutManager.
    scrollTracker = new ScrollTracker(layoutManager);
    addOnScrollListener(scrollTracker);
  }

  public void setItemScrollListener(ItemScrollListener l) {
    // Has no effect before a layout manager is set or after release().
    if (scrollTracker != null) {
      scrollTracker.itemScrollListener = l;
    }
  }

  public void setVisibleRange(int first, int last) {

    Adapter adapter = getAdapter();
    // Adapters that do not extend ScrollAwareAdapter ignore the range; setOrientation below
    // forwards the same way.
    if (adapter instanceof ScrollAwareAdapter) {
      ((ScrollAwareAdapter) adapter).setVisibleRange(first, last);
    }

  }

  public void setOrientation(int orientation) {
    Adapter adapter = getAdapter();
    if (adapter instanceof ScrollAwareAdapter) {
      ((ScrollAwareAdapter) adapter).setOrientation(orientation);
    }
  }

  /**
   * Called on every scroll event in which both edge positions could be read, not only when the
   * range moved.
   */
  protected void onVisibleItemsScrolled(int firstVisible, int lastVisible) {
    // child hook
  }

  /**
   * Called when scrolling comes to rest and both edge positions could be read.
   */
  protected void onVisibleItemsSettled(int firstVisible, int lastVisible) {
    // child hook
  }

  public int getFirstVisibleItemTop() {
    return scrollTracker != null ? scrollTracker.getFirstItemTop() : -1;
  }

  public int getFirstVisibleItemHeight() {
    return scrollTracker != null ? scrollTracker.getFirstItemHeight() : -1;
  }

  public int getFirstVisibleItem() {
    // These return cached values from the last successful update, and -1 before any update. Unlike
    // getFirstVisibleItemTop, they are not read live from the layout manager.
    return scrollTracker != null ? scrollTracker.firstVisible : -1;
  }

  public int getLastVisibleItem() {
    return scrollTracker != null ? scrollTracker.lastVisible : -1;
  }

  public final void notifyAdapterChanged() {
    Adapter adapter = getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }

  public void release() {

    if (scrollTracker != null) {

      // Remove the scroll tracker
      removeOnScrollListener(scrollTracker);

      // Release the scroll tracker
      if (scrollTracker.itemScrollListener != null) {
        scrollTracker.itemScrollListener = null;
      }
      scrollTracker = null;
    }

    released = true;
  }

  public interface ItemScrollListener {

    void onFirstItemSettled(int firstVisible);

    void onVisibleItemChanged(int itemsChanged, boolean rangeChanged);

  }

  public final class ScrollTracker extends RecyclerView.OnScrollListener {

    private RecyclerView.LayoutManager layoutManager;
    /**
     * Stays -1 until the first update in which both positions resolve.
     */
    int firstVisible = -1;
    int lastVisible = -1;
    ItemScrollListener itemScrollListener;

    public ScrollTracker(RecyclerView.LayoutManager layoutManager) {
      this.layoutManager = layoutManager;
    }

    public final int getFirstItemTop() {
      return findFirstItemTop(layoutManager);
    }

    public final int getFirstItemHeight() {
      return findFirstItemHeight(layoutManager);
    }

    @Override
    public final void onScrolled(RecyclerView rv, int dx, int dy) {
      if (updateVisibleItems()) {
        onVisibleItemsScrolled(firstVisible, lastVisible);
      }

    }

    @Override
    public final void onScrollStateChanged(RecyclerView rv, int state) {
      switch (state) {
        case RecyclerView.SCROLL_STATE_IDLE:

          // updateVisibleItems returns true whenever both positions resolved, whether or not they
          // moved. Both callbacks below therefore fire on every settle while tagged views are
          // present.
          boolean rangeChanged = updateVisibleItems();
          if (rangeChanged && itemScrollListener != null) {
            itemScrollListener.onFirstItemSettled(firstVisible);
          }

          if (rangeChanged) {
            onVisibleItemsSettled(firstVisible, lastVisible);
          }

          break;

        case RecyclerView.SCROLL_STATE_SETTLING:
          // While settling, only the stored range and the ItemScrollListener are updated; the
          // subclass hooks are left for the idle state.
          updateVisibleItems();
          break;
      }
    }

    private boolean updateVisibleItems() {

      int firstVisibleNew = PositionRecyclerView.findFirstPosition(layoutManager);
      int lastVisibleNew = PositionRecyclerView.findLastPosition(layoutManager);

      // With no children or untagged views, the previous range is kept and nothing is reported.
      if (firstVisibleNew == -1 || lastVisibleNew == -1) {
        return false;
      }

      boolean rangeChanged = firstVisible != firstVisibleNew || lastVisible != lastVisibleNew;
      if (rangeChanged) {
        firstVisible = firstVisibleNew;
        lastVisible = lastVisibleNew;
      }

      // If we have an item scroll listener. then let it know
      if (itemScrollListener != null) {
        // Passes the current first visible position and whether the range moved. For example,
        // scrolling from items 3–9 to 4–10 passes 4 and true.
        itemScrollListener.onVisibleItemChanged(firstVisible, rangeChanged);
      }

      return true;
    }

  }

  public static final class LoadingAdapter extends ScrollAwareAdapter {

    public LoadingAdapter(Context context) {
      super(context);
    }

    @Override
    public final LoadingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      // The single item shows the loading header when loading is true at creation time, and the
      // not-connected header otherwise. A later setLoading change does not alter a view holder
      // that already exists, because binding only sets the position tag.
      return LoadingViewHolder.createLoadingView(parent.getContext(), this.loading);
    }

    @Override
    public final int getItemCount() {
      return 1;
    }
  }

  public static abstract class ScrollAwareAdapter extends RecyclerView.Adapter<LoadingViewHolder> {

    /**
     * Set through setVisibleRange; this class never reads them itself.
     */
    protected int visibleFirst;
    protected int visibleLast;

    protected int orientation;
    public boolean loading;

    public ScrollAwareAdapter(Context context) {
      // Both values are read once from the context here; setOrientation() and setLoading() change
      // them later.
      orientation = context.getResources().getConfiguration().orientation;
      loading = AppUtils.isOnline(context);
    }

    /**
     * Returns true only when the flag actually changed.
     */
    public boolean setLoading(boolean loading) {
      boolean orientationChanged = false;
      if (this.loading != loading) {
        this.loading = loading;
        orientationChanged = true;
      }
      return orientationChanged;
    }

    // For most of the cases, these should suffice, no other supplementary info required
    public void setVisibleRange(int first, int last) {
      this.visibleFirst = first;
      this.visibleLast = last;
    }

    public final int getOrientation() {
      return orientation;
    }

    public void setOrientation(int orientation) {
      this.orientation = orientation;
    }

    /**
     * Subclasses overriding this must keep setting the position tag. PositionRecyclerView reads
     * R.id.tag_position from item views to find the visible range, and untagged views make that
     * lookup return -1.
     */
    @Override
    public void onBindViewHolder(LoadingViewHolder viewHolder, int position) {
      // Set the position into the tag
      viewHolder.itemView.setTag(R.id.tag_position, position);
    }

    /**
     * Puts the position in the low 24 bits and the orientation above them. For example, pack(5, 2)
     * is 5 | (2 << 24) = 33554437, and unpackIndex(33554437) gives back 5. The position must fit
     * in 24 bits (at most 16777215), or it spills into the orientation bits.
     */
    public static int pack(int position, int orientation) {
      return position | (orientation << 24);
    }

    public static int unpackIndex(int position) {
      // Masks off everything above bit 23, which drops the orientation.
      return position & 0xFFFFFF;
    }

    public void release() {
    }

    public void clearState() {
    }
  }
}
