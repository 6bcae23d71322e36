/*
 * Dialog that shows a vertical list of entries with dividers, built in code, each entry with a
 * title, an optional subtitle and an optional icon. Subclasses supply onItemSelected. Tapping a
 * row dismisses the dialog and then passes that row's entry id to onItemSelected. setEntries
 * stores the list and installs a new EntryAdapter, which chooses one of two row layouts per entry
 * depending on whether it has a round icon.
 */
package com.milelix.shoebox.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;

import java.util.List;

public abstract class SimpleListDialog extends Dialog {

  public SimpleListDialog(Context context, String title) {
    // The public constructor passes through two private ones whose unused last argument only tells
    // the overloads apart, so this two-argument form is the only one subclasses can reach.
    this(context, title, (byte) 0);
  }

  // Hiding default constructors so that the listener can be set in single step.
  // The 2nd parameter bogus in these is to force the use of an overriding constructor
  private SimpleListDialog(Context context, String title, byte bogus) {
    this(context, title, '\0');
  }

  private SimpleListDialog(Context context, String title, char bogus) {

    super(context);

    setTitle(title);

    // UI Initialization
    LinearLayout mainLayout = new LinearLayout(context);
    mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                             LinearLayout.LayoutParams.MATCH_PARENT));
    mainLayout.setOrientation(LinearLayout.VERTICAL);

		/*
     * read resources value
		 */
    int dialogMsgHmargin = AppUtils.getDimensionPx(context, R.dimen.dialog_message_hmargin);
    int dialogMsgVmargin = AppUtils.getDimensionPx(context, R.dimen.dialog_message_vmargin);
    int dialogMsgTextSize = AppUtils.getDimensionPx(context, R.dimen.dialog_message_text_size);

    // Kept for EntryAdapter, which inflates each row with it.
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    listView = new CustomListView(context);
    listView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                                                             LinearLayout.LayoutParams.MATCH_PARENT));
    listView.setPadding(0, dialogMsgVmargin, 0, 0);
    listView.setDivider(new ColorDrawable(AppUtils.getColor(context, R.color.simple_list_separator)));
    // The separator is 1 pixel high, since setDividerHeight takes pixels.
    listView.setDividerHeight(1);
    listView.setFadingEdgeLength(0);
    listView.setDrawSelectorOnTop(false);
    // A transparent cache colour hint stops the list from painting a solid background behind rows
    // while scrolling.
    listView.setCacheColorHint(0);

    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Dismisses before calling the subclass, so onItemSelected runs with the dialog already
        // closing. The position indexes the current entries list, so that list must not change
        // while the dialog is shown.
        SimpleListDialog.this.dismiss();
        int itemId = entries.get(position).getId();
        SimpleListDialog.this.onItemSelected(itemId);

      }

    });

    // Add the list to the layout
    mainLayout.addView(listView);

    // Set the content view
    setContentView(mainLayout);

    if(entries != null) {
      this.setEntries(this.entries);
    }
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  private CustomListView listView;
  private List<ListEntry> entries;
  private LayoutInflater inflater;

  public abstract void onItemSelected(int itemId);


  public static interface ListEntry {

    int getId();

    String getTitle();
    String getSubtitle();
    boolean bindIcon(ImageView imageView);

    boolean hasRoundIcon();
  }

  public final void setEntries(List<ListEntry> entries) {

    // The list must be set before any rows appear. Each call replaces the adapter. The list is
    // held by reference, and changes made to it later are not announced to the ListView.
    this.entries = entries;

    // Setup the adapter
    EntryAdapter adapter = new EntryAdapter();
    listView.setAdapter(adapter);
  }

  final class EntryAdapter extends BaseAdapter {

    @Override
    public final int getCount() {
      return entries.size();
    }

    @Override
    public final Object getItem(int position) {
      return entries.get(position);
    }

    @Override
    public final long getItemId(int position) {
      return entries.get(position).getId();
    }

    @Override
    public final int getViewTypeCount() {
      // Two view types make sure recycled rows are only reused for entries with the same icon
      // style: type 0 for round icons, type 1 for the other layout.
      return 2;
    }

    @Override
    public final int getItemViewType(int position) {
      return entries.get(position).hasRoundIcon() ? 0 : 1;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

      ListEntry entry = entries.get(position);

      View root = convertView;
      if (root == null) {
        int layoutId;
        if (entry.hasRoundIcon()) {
          layoutId = R.layout.item_simple_list_entry_icon_round;
        } else {
          layoutId = R.layout.item_simple_list_entry_icon;
        }
        // convertView is only reused within the same view type, so a reused view already has the
        // layout that matches this entry's icon style.
        root = inflater.inflate(layoutId, null);
      }

      // Get the title on.
      final CustomTextView title = (CustomTextView) root.findViewById(R.id.list_entry_text);
      title.setText(entry.getTitle());

      final CustomTextView subtitle = (CustomTextView) root.findViewById(R.id.list_entry_subtitle);
      String subtitleText = entry.getSubtitle();
      // A null subtitle hides the view instead of clearing its text. Visibility is only changed
      // when it differs from the current value.
      if (subtitleText != null) {
        subtitle.setText(subtitleText);
      }

      int subtitleVisibility = (subtitleText != null) ? View.VISIBLE : View.GONE;
      if (subtitleVisibility != subtitle.getVisibility()) {
        subtitle.setVisibility(subtitleVisibility);
      }

      // Get the image on.
      final ImageView itemIcon = (ImageView) root.findViewById(R.id.list_entry_icon);
      // The icon view is tagged with the entry id before bindIcon runs, so the binding code can
      // read which entry the view currently belongs to.
      itemIcon.setTag(entry.getId());

      // The icon is hidden whenever bindIcon returns false.
      int iconVisibility = entry.bindIcon(itemIcon) ? View.VISIBLE : View.GONE;
      if (iconVisibility != itemIcon.getVisibility()) {
        itemIcon.setVisibility(iconVisibility);
      }

      return root;
    }

  }

}
