/*
 * Draws a single rounded, coloured text label that the search strips use as one tappable entry.
 * The constructor reads margins, padding, corner radius and text size from dimension resources,
 * using a different text size on tablets, and gives the inner text view a rounded background in
 * the default colour. setData stores the type, id and title that click handlers later read back.
 * It updates the views only when the title or colour has changed.
 */
package com.milelix.shoebox.ui.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.CustomTextView;

public final class EntryView extends LinearLayout {

	TextView textView;
	String type;
	String itemId;
	String title;
	int textColor;
	int radius;
	
	public EntryView(Context context) {
		super(context, null);
		
        // These helpers return pixel sizes, which is why the text size below is set in
        // COMPLEX_UNIT_PX.
        int itemPadding = AppUtils.getDimensionPx(context, R.dimen.searchscreen_entry_item_margin);
        int textSize = AppUtils.getDimensionPx(context, R.dimen.searchscreen_entry_text_size);
        int textMargins = AppUtils.getDimensionPx(context, R.dimen.searchscreen_entry_text_margin) ;
        int textPadding = AppUtils.getDimensionPx(context,R.dimen.searchscreen_entry_text_padding);
        int defaultColor = AppUtils.getColor(context, R.color.searchscreen_entry_button_background);
        radius = AppUtils.getDimensionPx(context, R.dimen.searchscreen_entry_item_radius);
        
        if (AppUtils.isTablet(context)) {
            textSize = AppUtils.getDimensionPx(context, R.dimen.tablet_searchscreen_entry_text_size);
        }
        
        // Both parameter sets are WRAP_CONTENT despite their names; the first gives this layout
        // its outer margins, the second gives the text view inner margins.
        LayoutParams matchParent = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        matchParent.setMargins(itemPadding, itemPadding, itemPadding, itemPadding);
        
        LayoutParams matchParentSpan = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        matchParentSpan.setMargins(textMargins, textMargins, textMargins, textMargins);
        
        setLayoutParams(matchParent);
        
        textView = new CustomTextView(context);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setLayoutParams(matchParentSpan);
        textView.setPadding(textPadding,textPadding,textPadding,textPadding);
        
        AppUtils.setBackgroundCompat(textView, createBackground(radius, defaultColor));
        
        addView(textView);
	}
	
	public void setData(String type, String itemId, String title, int textColor) {
        this.type = type;
        this.itemId = itemId;
        
        // A null stored title counts as a change, so the first call always sets the text.
        boolean titleChanged = (this.title == null) || !this.title.equals(title);
        
        if (titleChanged) {
            this.title = title;
            textView.setText(title);
        }
        
        // The textColor field starts at 0, so a first call that passes 0 skips this block. On a
        // change, the colour goes both to the text and to a new rounded background on this outer
        // layout, while the text view keeps its default-colour background from the constructor.
        if (this.textColor != textColor) {
            this.textColor = textColor;
            textView.setTextColor(this.textColor);
            AppUtils.setBackgroundCompat(this, createBackground(radius, this.textColor));
        }
	}
	
	public final String getType() {
		return type;
	}
	
	public final String getItemId() {
		return itemId;
	}
	
	public final String getTitle() {
		return title;
	}
	
	public final TextView getTextView() {
		return textView;
	}

	/**
	 * Builds a new drawable on each call, so no two views share a background instance.
	 */
	static Drawable createBackground(int radius, int color) {
		GradientDrawable d = new GradientDrawable();
		d.setCornerRadius(radius);
		d.setColor(color);
		return d;
	}
	
}
