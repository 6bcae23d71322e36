package com.milelix.shoebox.ui.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.milelix.shoebox.R;
import com.milelix.shoebox.util.DisplayUtils;

/**
 * Grid whose column count follows orientation and whose cell size is worked out from the view
 * width once per configuration.
 */
public class GalleryScreenGridView extends GridView { 
  
  private int firstVisiblePosition;
  
  private int cellSize;
  
  private int cellSpacing;
  
  private boolean columnsApplied;
  
  private int numCols;
  
  private int numColsLandscape;
  
  private int numColsPortrait;

  private Runnable relayoutTask;
  
  public GalleryScreenGridView(Context context, AttributeSet attrs) {
    super(context, attrs);
    
    setup(context);
  }
  
  public GalleryScreenGridView(Context context) {
    this(context, null);
    
    setup(context);
  }
  
  protected void setup(Context context) {
    // Portrait/Landscape
    numColsPortrait = DisplayUtils.getInteger(context, R.integer.galleryscreen_num_columns_portrait);
    numColsLandscape = DisplayUtils.getInteger(context, R.integer.galleryscreen_num_columns_landscape);
    
    // Cell spacing
    cellSpacing = DisplayUtils.getInteger(context, R.integer.galleryscreen_cell_spacing);
    
    // Setup tablet size if necessary
    if (DisplayUtils.isTablet(context)) { 
      // Portrait/Landscape
      numColsPortrait = 
          DisplayUtils.getInteger(context, R.integer.tablet_galleryscreen_num_columns_portrait);
      numColsLandscape = 
          DisplayUtils.getInteger(context, R.integer.tablet_galleryscreen_num_columns_landscape);
      
      // Cell spacing
      cellSpacing = DisplayUtils.getInteger(context, R.integer.tablet_galleryscreen_cell_spacing);
    }
    
    // Initial number of columns for the current orientation
    setNumColumns(
        context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 
        getNumColsPortrait() : getNumColsLandscape());
    
    setHorizontalSpacing(cellSpacing);
    setVerticalSpacing(cellSpacing);
    setStretchMode(STRETCH_COLUMN_WIDTH);
    setGravity(Gravity.CENTER);
    setDrawSelectorOnTop(true);
    setVerticalScrollBarEnabled(false);
    setOverScrollMode(OVER_SCROLL_NEVER);
    
    // Created once so removeCallbacks can match an earlier post of the same task.
    relayoutTask = new GridRelayoutTask(this);
  } 
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    final ListAdapter listAdapter = super.getAdapter();
    
    // Runs once per configuration. Without a BaseAdapter, columnsApplied stays false and the next
    // size change tries again.
    if (!columnsApplied && (listAdapter instanceof BaseAdapter)) {
      columnsApplied = true;
      final BaseAdapter baseAdapter = (BaseAdapter) listAdapter;

      // Get the number of columns according to the current configuration
      final int numColumns;
      if (getContext().getResources().getConfiguration().orientation == 
              Configuration.ORIENTATION_PORTRAIT) {
        numColumns = getNumColsPortrait();
      } else {
        numColumns = getNumColsLandscape();
      }
      
      // Set the cell size
      final int cellSize = w / numColumns;
      
      setNumCols(numColumns);
      setCellSize(cellSize);
      
      // Pass the new cell size to the adapter and reset it
      final int newCellSize = getCellSize();
      final ListAdapter adapter = super.getAdapter();
      if (adapter instanceof GalleryGridAdapter) {
        ((GalleryGridAdapter) adapter).cellSize = newCellSize;
      }
      
      // Setting the adapter again rebuilds every cell at the new size and resets the scroll, hence
      // the setSelection after it.
      setAdapter(baseAdapter);
      setSelection(firstVisiblePosition);
      
      // Schedule the relayout task after the new layout
      super.removeCallbacks(relayoutTask);
      // An earlier pending relayout is dropped so only one runs, 90 ms after this layout.
      super.postDelayed(relayoutTask, 90);
    }
  }
  
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    
    // Save the position the grid view is currently at, so it can properly be restored 
    // after we reshuffle the columns. 
    firstVisiblePosition = super.getFirstVisiblePosition();
    
    // This will force to redo the column layout computation on the next size change
    columnsApplied = false;
  }
  
  public int getCellSize() {
    return cellSize;
  }
  
  public int getCellSpacing() {
    return cellSpacing;
  }
  
  public int getNumCols() {
    return numCols;
  }
  
  protected int getNumColsPortrait() {
    return numColsPortrait;
  }
  
  protected int getNumColsLandscape() {
    return numColsLandscape;
  }  
  
  protected void setNumCols(int numCol) {
    numCols = numCol;
    setNumColumns(numCols);
  }
  
  protected void setCellSize(int cellSize) {
    this.cellSize = cellSize;
    // With STRETCH_COLUMN_WIDTH the columns are still stretched to fill the width.
    setColumnWidth(this.cellSize);
  }
}
