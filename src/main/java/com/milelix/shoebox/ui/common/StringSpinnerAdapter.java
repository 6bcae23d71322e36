/*
 * Spinner adapter backed by parallel title and subtitle arrays that same-package code assigns
 * directly. The closed spinner shows only the title, using itemLayoutId, whose root must be a
 * TextView. The drop-down list shows title and subtitle using a second layout. While titles is
 * null, the adapter reports no items.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.milelix.shoebox.R;

public class StringSpinnerAdapter extends BaseAdapter {
  public StringSpinnerAdapter(Context context) {
    // Delegates to a private constructor; the extra byte argument is unused.
    this(context, (byte) 0);
  }

  private StringSpinnerAdapter(Context context, byte bogus) {

    // Setup private properties
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    // Setup public properties
    this.itemLayoutId = R.layout.item_spinner_entry_title;
    dropDownLayoutId = R.layout.item_spinner_entry_title_subtitle;
  }

  public int itemLayoutId;
  private int dropDownLayoutId;
  private LayoutInflater inflater;
  String[] titles;
  /**
   * When set, it must have at least as many elements as titles, since each drop-down row indexes
   * it with the same position.
   */
  String[] subtitles;

  @Override
  public int getCount() {
    return titles != null ? titles.length : 0;
  }

  @Override
  public Object getItem(int i) {
    return titles != null ? titles[i] : null;
  }

  @Override
  public long getItemId(int i) {
    // Ids come from the title's hashCode, so two equal titles share an id.
    return titles != null ? titles[i].hashCode() : -1;
  }

  @Override
  public View getDropDownView(int i, View convertView, ViewGroup viewGroup) {

    // Reuses the given view without checking its layout; otherwise inflates the title-and-subtitle
    // layout.
    convertView = (convertView != null) ? convertView : inflater.inflate(dropDownLayoutId, null);
    if (titles != null) {
      ((TextView) convertView.findViewById(R.id.title)).setText(titles[i]);
    }
    if (subtitles != null) {
      ((TextView) convertView.findViewById(R.id.subtitle)).setText(subtitles[i]);
    }

    return convertView;
  }

  @Override
  public View getView(int i, View convertView, ViewGroup viewGroup) {

    // The cast assumes that convertView, and the root of itemLayoutId, is a TextView.
    TextView selected = (TextView) convertView;
    selected = (selected != null) ? selected : (TextView) inflater.inflate(itemLayoutId, null);

    if (titles != null) {
      selected.setText(titles[i]);
    }

    return selected;
  }
}
