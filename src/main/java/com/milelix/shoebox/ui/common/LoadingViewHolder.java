/*
 * Builds a list header in code and wraps it in a RecyclerView view holder. The header is a row
 * with a title: the loading text when loading is true, and the not-connected error text otherwise.
 * When loading is true, the row also gets a progress bar aligned to the right. fromView wraps a
 * view that is already built instead.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;

public class LoadingViewHolder extends RecyclerView.ViewHolder {

  public LoadingViewHolder(View view) {
    super(view);
  }

  public static LoadingViewHolder createLoadingView(Context context, boolean loading) {

    String title = AppUtils.getStringRes(context,
                                         loading ? R.string.activity_title_content_loading : R.string.error_not_connected);
    int titleColor = AppUtils.getColor(context, R.color.activity_loading_text);
    int titleSize = AppUtils.getDimensionPx(context, R.dimen.content_loading_header_text_size);
    int headerPadTop = AppUtils.getDimensionPx(context, R.dimen.content_loading_padding_top);
    int headerPadLeft = AppUtils.getDimensionPx(context, R.dimen.content_loading_padding_left);
    int headerHeight = AppUtils.getDimensionPx(context, R.dimen.content_loading_header_height);
    // Used as the height of the row that holds the progress bar.
    int progressLeft = AppUtils.getDimensionPx(context, R.dimen.content_loading_header_progress_size);

    LinearLayout header = new LinearLayout(context);
    // noinspection WrongConstant
    header.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));
    // Only left and top padding are set; right and bottom stay 0.
    header.setPadding(headerPadLeft, headerPadTop, 0, 0);

    CustomTextView titleView = new CustomTextView(context);

    titleView.setTextColor(titleColor);
    // COMPLEX_UNIT_PX applies the value from getDimensionPx as raw pixels, without scaling it
    // again as sp.
    titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
    titleView.setText(title);
    header.addView(titleView);

    if (loading) {

      LinearLayout progressLayout = new LinearLayout(context);
      // noinspection WrongConstant
      progressLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, progressLeft));

      ProgressBar progressBar = new ProgressBar(context);
      LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                                                                               ViewGroup.LayoutParams.WRAP_CONTENT);
      progressBar.setLayoutParams(progressParams);

      progressLayout.addView(progressBar);
      // Pushes the progress bar to the right end of its full-width row.
      progressLayout.setGravity(Gravity.RIGHT);

      header.addView(progressLayout);
    }

    return new LoadingViewHolder(header);
  }

  public static LoadingViewHolder fromView(View headerView) {
    return new LoadingViewHolder(headerView);
  }
}
