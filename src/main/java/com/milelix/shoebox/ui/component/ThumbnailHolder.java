/*
 * Holds the overlay views of one grid thumbnail and keeps them in step with the photo bound to it.
 * The constructor wires taps and long presses to the runnables it is given, starts with no photo
 * and sizes the video play icon from the grid's size. bindPhoto first records the key, position
 * and size through applyPhoto. It then changes the checkbox, broadcast, play and text-info views
 * only where their visibility must change, recolours the selection overlay, and asks the image
 * loader for the picture when the cache holds it at the wanted size. setTextInfo must run before
 * bindPhoto for a row's text to show, because bindPhoto compares its position with the row that
 * setTextInfo stored.
 */
package com.milelix.shoebox.ui.component;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;

/**
 * This class holds the views for a thumbnail within a grid view.
 */
public final class ThumbnailHolder extends LoadingViewHolder {
	private PhotoSize thumbnailSize;

	/**
	 * Grid position of the bound photo, -1 when none is bound; the click handlers read it when
	 * they fire.
	 */
	public int position;
	private String photoKey;

	// Views
	private View thumbnailOverlay;
	private View selectionOverlay;
	private View textInfoView;
	private ImageView checkbox;
	private ImageView thumbnailImage;
	private ImageView broadcastIcon;
	private ImageView videoPlayIcon;
	private TextView textLine1;
	private TextView textLine2;

	// State
	private TaggedRunnable clickAction;
	private TaggedRunnable longClickAction;
	/**
	 * Row last given to setTextInfo, -1 until the first call; bindPhoto shows text info only when
	 * this equals its position.
	 */
	private int lastRow;
	private boolean selectable;

	public ThumbnailHolder(final View gridView, final View itemView, final View overlayContainer, TaggedRunnable action, TaggedRunnable longAction, final boolean selectable) {
		super(itemView);

		clickAction = action;
		longClickAction = longAction;
		this.selectable = selectable;

		thumbnailSize = PhotoSize.TINY;
		lastRow = -1;

		thumbnailOverlay = overlayContainer.findViewById(R.id.thumbnailOverlay);
		selectionOverlay = overlayContainer.findViewById(R.id.selectionOverlay);
		textInfoView = overlayContainer.findViewById(R.id.thumbnailTextInfo);
		checkbox = (ImageView)overlayContainer.findViewById(R.id.thumbnailCheckbox);
		thumbnailImage = (ImageView)overlayContainer.findViewById(R.id.selectableThumbnail);
		broadcastIcon = (ImageView)overlayContainer.findViewById(R.id.thumbnailBroadcast);
		videoPlayIcon = (ImageView)overlayContainer.findViewById(R.id.thumbnailVideoPlay);
		textLine1 = (TextView)overlayContainer.findViewById(R.id.textInfoLine1);
		textLine2 = (TextView)overlayContainer.findViewById(R.id.textInfoLine2);

		// Both handlers read position and photoKey when they fire, so they report what was bound
		// last, not the values at construction.
		if (clickAction != null) {
			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clickAction.setPayloadAndTag(Integer.valueOf(position), photoKey);
					clickAction.run();
				}
			};

			// Selectable thumbnails get touch feedback with a transparent colour, and other
			// thumbnails get a plain listener.
			if (selectable) {
				TouchFeedback.setOnClickWithFeedback(thumbnailOverlay, R.color.transparent, clickListener);
			} else {
				thumbnailOverlay.setOnClickListener(clickListener);
			}
		}

		if (longClickAction != null) {
			thumbnailOverlay.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					longClickAction.setPayloadAndTag(Integer.valueOf(position), photoKey);
					longClickAction.run();
					// Returning true consumes the long press, so no ordinary click follows it.
					return true;
				}
			});
		}

		setPhoto(null, -1); // Start with no photo until one is bound

		Context context = gridView.getContext();
		// The larger of the two column counts gives the narrowest cell; e.g. a 1080-pixel-wide
		// grid with 4 columns gives 270 per cell. If the grid has no size yet, sizeVideoPlayIcon
		// leaves the icon as laid out.
		int maxColumns = Math.max(StoryHelper.getStoryColumns(context), StoryHelper.getStoryColumnsForDevice(context));
		sizeVideoPlayIcon(gridView.getWidth() / maxColumns, gridView.getHeight());
	}

	/**
	 * line1 and line2 must not be null, since equals is called on them.
	 */
	public void setTextInfo(int row, String line1, String line2) {
		// Only call TextView.setText() when something changed.
		if (lastRow != row || !line1.equals(textLine1.getText()) || !line2.equals(textLine2.getText())) {
			lastRow = row;

			textLine1.setText(line1);
			textLine2.setText(line2);
		}
	}

	/**
	 * Sizes the video play icon to 23/50 of the smaller thumbnail side.
	 * Does nothing unless both sides are positive.
	 */
	public void sizeVideoPlayIcon(int thumbnailWidth, int thumbnailHeight) {
		if (thumbnailWidth <= 0 || thumbnailHeight <= 0) {
			return;
		}

		// Example: 300 by 200 gives 200, so the icon becomes 23 * 200 / 50 = 92 pixels square,
		// with integer division rounding down.
		int thumbnailSize = Math.min(thumbnailWidth, thumbnailHeight);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)videoPlayIcon.getLayoutParams();
		int videoSize = (23 * thumbnailSize) / 50;
		lp.width = lp.height = videoSize;
		videoPlayIcon.setLayoutParams(lp);
	}

	/**
	 * Keeps the previous thumbnail size; the constructor calls it with a null key to clear the
	 * holder.
	 */
	public void setPhoto(String key, int position) {
		applyPhoto(key, position, thumbnailSize);
	}

	public void bindPhoto(PhotoCache map, ImageLoader il, PhotoSize size, String key,
	                      int position, boolean fadeIn, boolean showCheckbox, boolean selectable, boolean showBroadcastIcon) {
		applyPhoto(key, position, size);

		// Only toggle the views whose visibility changed.
		boolean setCheckboxVisibility = false;
		// Only VISIBLE and INVISIBLE are compared here and in the checks below, so a view set to
		// GONE is left unchanged.
		boolean hasCheckboxStateChanged = ((checkbox.getVisibility() == View.INVISIBLE) && showCheckbox) || ((checkbox.getVisibility() == View.VISIBLE) && !showCheckbox);

		if (hasCheckboxStateChanged) {
			setCheckboxVisibility = true;
		}

		boolean setBroadcastVisibility = false;
		boolean hasBroadcastStateChanged = ((broadcastIcon.getVisibility() == View.INVISIBLE) && showBroadcastIcon) || ((broadcastIcon.getVisibility() == View.VISIBLE) && !showBroadcastIcon);

		if (hasBroadcastStateChanged) {
			setBroadcastVisibility = true;
		}

		MediaItem cachedMediaItem = null;

		// With no key there is no cache lookup, so the play icon ends up hidden.
		if (key != null) {
			cachedMediaItem = map.getPhoto(key);
		}

		boolean isVideo = (cachedMediaItem != null && cachedMediaItem.isVideo());
		boolean setPlayVisibility = false;
		boolean hasVideoPlayStateChanged = ((videoPlayIcon.getVisibility() == View.INVISIBLE) && isVideo) || ((videoPlayIcon.getVisibility() == View.VISIBLE) && !isVideo);

		if (hasVideoPlayStateChanged) {
			setPlayVisibility = true;
		}

		boolean setTextInfoVisibility = false;
		// Text info is shown for the position last given to setTextInfo().
		boolean showTextInfo = (lastRow == position);
		boolean hasTextInfoStateChanged = ((textInfoView.getVisibility() == View.INVISIBLE) && showTextInfo) || ((textInfoView.getVisibility() == View.VISIBLE) && !showTextInfo);

		if (hasTextInfoStateChanged) {
			setTextInfoVisibility = true;
		}

		if (setBroadcastVisibility) {
			broadcastIcon.setVisibility((showBroadcastIcon ? View.VISIBLE : View.INVISIBLE));
		}

		if (setCheckboxVisibility) {
			checkbox.setVisibility((showCheckbox ? View.VISIBLE : View.INVISIBLE));
		}

		if (setPlayVisibility) {
			videoPlayIcon.setVisibility((isVideo ? View.VISIBLE : View.INVISIBLE));
		}

		if (setTextInfoVisibility) {
			textInfoView.setVisibility(showTextInfo ? View.VISIBLE : View.INVISIBLE);
		}

		// The overlay colour depends only on these three flags, so a change in the play icon alone
		// does not recolour it. Text info takes precedence: e.g. a checkbox shown together with
		// text info gives the text-info colour.
		if (hasBroadcastStateChanged || hasCheckboxStateChanged || hasTextInfoStateChanged) {
			int selectColorId;

			boolean overlaySelected = (showBroadcastIcon || showCheckbox || showTextInfo);

			if (overlaySelected && showTextInfo) {
				selectColorId = R.color.thumbnail_textinfo_overlay;
			} else if (overlaySelected) {
				selectColorId = R.color.overlay_selected;
			} else {
				selectColorId = R.color.overlay_default;
			}
			selectionOverlay.setBackgroundColor(AppUtils.getColor(itemView.getContext(), selectColorId));
		}

		// The image is requested only when the cache already has this key at this size; otherwise
		// it stays as applyPhoto left it.
		if (key != null && map.hasPhoto(key, size)) {
			il.loadImageOptions(key, thumbnailImage, size, !selectable, fadeIn);
		}
	}

	private void applyPhoto(String key, int position, PhotoSize size) {
		// Position and size are updated even when the key is unchanged; only a new key hides the
		// image and retags it.
		final String lastPhotoKey = photoKey;
		this.position = position;
		thumbnailSize = size;

		// Rebinding the same key returns early, so the shown image is not hidden; a null previous
		// key always falls through.
		if (lastPhotoKey != null && lastPhotoKey.equals(key)) {
			return;
		}

		photoKey = key;

		thumbnailImage.setVisibility(View.INVISIBLE);
		thumbnailImage.setTag(R.id.tag_photo_key, photoKey);
	}
}
