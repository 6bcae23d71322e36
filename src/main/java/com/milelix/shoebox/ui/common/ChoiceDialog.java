/*
 * Builds a modal dialog that shows a square backdrop image, a title line, a separator and a list
 * of labels, and reports the integer paired with the label the user taps. The constructor builds
 * the whole view tree once. The row click listener dismisses the dialog and passes the chosen
 * value to the abstract onItemSelected. Pressing back runs the default handling and then calls the
 * abstract onCancelled, so subclasses supply both callbacks.
 */
package com.milelix.shoebox.ui.common;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;

public abstract class ChoiceDialog extends Dialog {

    /**
     * Labels shown in the list; index i pairs with values[i].
     */
    private String[] items;
    /**
     * Result codes reported for each label, parallel to items.
     */
    private int[] values;

    public ChoiceDialog(Context context, String dialogMsg, Bitmap backdropImage,
            String title, String[] choiceTitles, int[] choiceValues) {
        super(context);
        items = choiceTitles;
        values = choiceValues;
        // The arrays must match in length so every list position has a value; a mismatch fails
        // here before any view is built, and a null array fails on its length read.
        if (items.length != values.length) {
            throw new IllegalStateException();
        }

        // The window title uses dialogMsg, while the title argument goes into the text row under
        // the image.
        this.setTitle(dialogMsg);

        LinearLayout layout = new LinearLayout(context);
        layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        layout.setOrientation(LinearLayout.VERTICAL);

        int margin = AppUtils.getDimensionPx(context, R.dimen.video_dialog_status_hmargin);
        int vmargin = AppUtils.getDimensionPx(context, R.dimen.video_dialog_status_vmargin);
        int textSize = AppUtils.getDimensionPx(context, R.dimen.video_dialog_status_text_size);
        CustomTextView titleText = new CustomTextView(context);
        titleText.setText(title);
        titleText.setTextColor(AppUtils.getColor(context, R.color.video_dialog_status));
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        LinearLayout.LayoutParams textLayoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        titleText.setPadding(margin, vmargin, margin, vmargin);
        titleText.setLayoutParams(textLayoutParams);

        // Construct the backdrop preview layout.
        ImageView backdropPreview = new ImageView(context);
        backdropPreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        backdropPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdropPreview.setImageBitmap(backdropImage);
        LinearLayout backdropContainer = new LinearLayout(context);
        backdropContainer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        backdropContainer.setOrientation(LinearLayout.VERTICAL);
        backdropContainer.addView(backdropPreview);
        backdropContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // These square params replace the wrap-content params set above, so the preview is
        // thumbnailSize by thumbnailSize, centre-cropped to fill it.
        int thumbnailSize = AppUtils.getThumbnailSize(context);
        backdropPreview.setLayoutParams(new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize));
        backdropPreview.setPadding(margin, vmargin, margin, vmargin);

        final CustomListView listView = new CustomListView(context);
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.item_simple_list_entry,
                R.id.list_content, items);
        listView.setDivider(new ColorDrawable(AppUtils.getColor(context, R.color.simple_list_separator)));
        listView.setDividerHeight(1);
        listView.setFadingEdgeLength(0);
        listView.setDrawSelectorOnTop(false);
        // A cache color hint of 0 is fully transparent.
        listView.setCacheColorHint(0);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is closed before the subclass handles the choice.
                ChoiceDialog.this.dismiss();
                // The tapped row position indexes the parallel values array; with items
                // {"Low","High"} and values {10,20}, tapping the second row reports 20.
                int chosen = ChoiceDialog.this.values[position];
                onItemSelected(chosen);
            }
        });

        listView.setAdapter(adapter);
        View separator = new View(context);
        separator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        separator.setBackgroundColor(AppUtils.getColor(context, R.color.simple_list_separator));

        // Children stack vertically in add order: image, title, one-pixel separator, then the
        // list.
        layout.addView(backdropContainer);
        layout.addView(titleText);
        layout.addView(separator);
        layout.addView(listView);
        this.setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        onCancelled();
    }

    /**
     * The user made a selection.
     */
    public abstract void onItemSelected(int which);

    /**
     * The user cancelled the dialog.
     */
    public abstract void onCancelled();

}
