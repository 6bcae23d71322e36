/*
 * Full-width story grid card that puts a grid view at the back of its jumbotron container, with a
 * tinted overlay and a caption above it. Where CompatColorDrawable reports alpha support, the
 * constructor installs a transparent color drawable on the content overlay, and setOverlayAlpha
 * later changes its alpha. addGridView sizes both overlays to the grid view after layout. bind
 * sets the caption and passes the gallery to the inherited bindCollection.
 */
package com.milelix.shoebox.ui.component.story.grid.card;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.story.GallerySection;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;
import com.milelix.shoebox.ui.common.CompatColorDrawable;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.component.TileStyle;
import com.milelix.shoebox.ui.component.story.grid.base.BaseGridItem;

public final class JumbotronComponent extends BaseGridItem {
   public JumbotronComponent(View containerView, ViewGroup groupView, PhotoCache imageLoader, ImageLoader imageCallback) {
      // The grid spans the device's story column count and one less than the story max item count.
      super(containerView, groupView, imageLoader, imageCallback, TileStyle.JUMBOTRON, StoryHelper.getStoryColumnsForDevice(containerView.getContext()), StoryHelper.getStoryMaxItems(containerView.getContext()) - 1);
      this.contentOverlay = groupView.findViewById(R.id.contentOverlay);
      this.jumbotronOverlay = groupView.findViewById(R.id.jumbotronOverlay);
      this.captionView = (TextView)groupView.findViewById(R.id.jumbotronCaption);

      // We initialize the overlay with the jumbotron color first
      int overlayColor = AppUtils.getColor(containerView.getContext(), R.color.storyelement_jumbotron_content_overlay);
      // Without alpha support, overlayEffect stays null, so setOverlayAlpha does nothing.
      if (CompatColorDrawable.isAlphaSupported()) {
         this.contentOverlay.setVisibility(View.VISIBLE);
         this.overlayEffect = new CompatColorDrawable(overlayColor);
         // Starts at alpha 0, so the overlay stays invisible until setOverlayAlpha raises it.
         this.overlayEffect.setAlphaSafe(0);
         AppUtils.setBackgroundCompat(this.contentOverlay, this.overlayEffect);
      }
   }

   @Override
   public void addGridView(View gridView) {
      ViewGroup jumbotronContainer = (ViewGroup)this.itemView.findViewById(R.id.jumbotronContainer);
      this.jumbotronView = gridView;
      // Index 0 places the grid view beneath the container's later children in drawing order.
      jumbotronContainer.addView(this.jumbotronView, 0);
      // Posting defers the sizing until after layout, because the measured size read before the
      // first measure pass would be 0.
      this.jumbotronView.post(new Runnable() {
         @Override
         public void run() {
            // Re-layout our content to match the image size
            RelativeLayout.LayoutParams relativeOverlayLp = new RelativeLayout.LayoutParams(
                  JumbotronComponent.this.jumbotronView.getMeasuredWidth(), JumbotronComponent.this.jumbotronView.getMeasuredHeight());
            // Both overlays share one LayoutParams sized to the grid view, so they cover exactly
            // the image area before the caption is shown.
            JumbotronComponent.this.jumbotronOverlay.setLayoutParams(relativeOverlayLp);
            JumbotronComponent.this.contentOverlay.setLayoutParams(relativeOverlayLp);
            JumbotronComponent.this.captionView.setVisibility(View.VISIBLE);
         }
      });
   }

   // The entire overlay view
   View jumbotronOverlay;
   // The underlying content overlay
   View contentOverlay;
   // The manipulatable overlay effect layer
   private CompatColorDrawable overlayEffect;
   // The jumbotron view
   View jumbotronView;
   // The caption associated with this jumbotron
   TextView captionView;

   // key of the last bind, to skip binding the same key again
   private String currentText;

   public void bind(String key, GallerySection section, PhotoSet gallery, PhotoCache imageLoader, TaggedRunnable clickCallback) {
      // avoid re-binding the same key
      if (key.equals(currentText)) {
         return;
      }
      currentText = key;
      this.captionView.setText(section.getCaption());
      this.bindCollection(key, gallery, imageLoader, null, clickCallback, null, true);
   }

   @Override
   public boolean isFullWidth() {
      return true;
   }

   public void setOverlayAlpha(int overlayAlpha) {
      if (this.overlayEffect != null) {
         this.overlayEffect.setAlphaSafe(overlayAlpha);
      }
   }
}
