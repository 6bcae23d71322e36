/*
 * Shows a zoomable image with a centered play-button overlay, and a progress spinner while no
 * bitmap is set. The constructor stacks the spinner under a RelativeLayout that holds the image
 * and the overlay. The image's own setImageBitmap override chooses which of these is shown. When
 * the frame has an Integer tag, that override also records the bitmap size and reports it through
 * ImageSizeCallback. A touch on the overlay only sets a flag, which callers read and clear with
 * getPlayButtonTouchedAndReset. playButtonVisible is read only when the image is shown, so it must
 * be set before the bitmap arrives.
 */
package com.milelix.shoebox.ui.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.milelix.shoebox.R;

public final class PlayButtonImageFrame extends FrameLayout {
	private LinearLayout progress;
	/**
	 * Both sizes are reset to zero on every bitmap set, and filled in only for a non-null bitmap
	 * while the frame has a tag.
	 */
	private int imageHeight;
	private int imageWidth;
	public ZoomImageView image;
	private RelativeLayout frame;
	public View overlay;
	public boolean playButtonVisible;

	public final int getImageWidth() {
		return this.imageWidth;
	}

	public final int getImageHeight() {
		return this.imageHeight;
	}

	public final void setScalePanListener(ScalePanListener listener) {
		this.image.setScalePanListener(listener);
	}

	public final boolean isZoomed() {
		// A pinch in progress counts as zoomed, as does any scale that differs from the fit scale
		// computed at layout.
		return (this.image.scaling || this.image.currentScale != this.image.baseScale);
	}

	public final void setZoomEnabled(boolean enabled) {
		this.image.setZoomEnabled(enabled);
	}

	public final void setCropFitEnabled(boolean enabled) {
		this.image.setCropFitEnabled(enabled);
	}

	private boolean playButtonTouched;

	/**
	 * Yields true at most once per ACTION_DOWN on the overlay, because the flag is cleared on
	 * read.
	 */
	public final boolean getPlayButtonTouchedAndReset() {
		boolean r = this.playButtonTouched;
		this.playButtonTouched = false;
		return r;
	}

	public final void setScaleType(ImageView.ScaleType scaleType) {
		this.image.setScaleType(scaleType);
	}

	public final ZoomImageView getImageView() {
		return this.image;
	}

	public final void showLoading() {
		this.image.setVisibility(View.GONE);
		this.progress.setVisibility(View.VISIBLE);
		this.overlay.setVisibility(View.GONE);
	}

	private void showImage() {
		this.progress.setVisibility(View.GONE);
		this.image.setVisibility(View.VISIBLE);
		this.overlay.setVisibility(this.playButtonVisible ? View.VISIBLE : View.GONE);
	}

	public interface ImageSizeCallback {
		/**
		 *
		 * @param width
		 *            of the loaded image
		 * @param height
		 *            of the loaded image
		 * @param param
		 *            the param passed into the PlayButtonImageFrame as a tag
		 */
		void onImageSized(int width, int height, int param);
	}

	public PlayButtonImageFrame(Context context, final ImageSizeCallback callback) {
		super(context);

		// Anonymous subclass, so every bitmap given to the image also switches the frame between
		// its loading state and its image state.
		this.image = new ZoomImageView(context) {
			@Override
			public void setImageBitmap(Bitmap bitmap) {
				// Cleared first so that a null bitmap, or a bitmap set while there is no tag,
				// leaves both sizes at zero.
				imageWidth = imageHeight = 0;
				if ((bitmap != null) && this.cropFit) {
					final int viewWidth = PlayButtonImageFrame.this.getWidth();
					final int viewHeight = PlayButtonImageFrame.this.getHeight();
					final int bitmapWidth = bitmap.getWidth();
					final int bitmapHeight = bitmap.getHeight();
					// Crops only when bitmap and frame share an orientation: a 600x800 bitmap in a
					// 400x700 frame matches, but a landscape bitmap in a portrait frame does not.
					// A square side counts as either orientation.
					if (((bitmapHeight >= bitmapWidth) && (viewHeight >= viewWidth)) || ((bitmapWidth >= bitmapHeight) && (viewWidth >= viewHeight))) {
						this.setScaleType(ScaleType.CENTER_CROP);
					}
				}
				super.setImageBitmap(bitmap);
				if (bitmap != null) {
					final Object tag = PlayButtonImageFrame.this.getTag();
					if (tag != null) {
						imageWidth = bitmap.getWidth();
						imageHeight = bitmap.getHeight();
						// The tag is cast to Integer, so a tag of any other type throws
						// ClassCastException here.
						callback.onImageSized(imageWidth, imageHeight, (Integer)tag);
					}
					showImage();
				} else {
					// A null bitmap sends the frame back to the spinner and hides the overlay.
					showLoading();
				}
			}
		};
		final RelativeLayout.LayoutParams matchParent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		final RelativeLayout.LayoutParams wrapContent = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final RelativeLayout.LayoutParams button_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		final LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// -1 is RelativeLayout.TRUE, which switches the centering rule on.
		button_lp.addRule(RelativeLayout.CENTER_IN_PARENT,-1);
		this.overlay = (View)((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_play_button_overlay, null);
		this.overlay.setLayoutParams(button_lp);
		this.overlay.setVisibility(View.GONE);
		this.overlay.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
					playButtonTouched = true;
				}
				// Returning false does not consume the event, so the overlay's own touch handling
				// and feedback still run.
				return false;
			}
		});
		TouchFeedback.applyFeedbackDrawables(this.overlay, this.overlay, this.overlay.getBackground(), R.color.transparent, R.color.touch_feedback_selector);
		this.image.setLayoutParams(matchParent);
		final ProgressBar progressBar = new ProgressBar(context);
		this.progress = new LinearLayout(context);
		this.progress.setLayoutParams(p);
		this.progress.addView(progressBar);
		this.progress.setGravity(Gravity.CENTER);
		this.frame = new RelativeLayout(context);
		this.frame.setLayoutParams(wrapContent);
		this.frame.addView(this.image);
		this.frame.addView(this.overlay);
		// The spinner is added first, so it draws beneath the image frame.
		this.addView(progress);
		this.addView(this.frame);
		// Starts in the image state; the overlay stays gone because playButtonVisible is still
		// false.
		this.showImage();
	}
}
