package com.milelix.shoebox.ui.component.story.grid.card;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.story.Gallery;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.component.TileStyle;
import com.milelix.shoebox.ui.component.story.grid.base.BaseGridItem;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Full-width grid card whose button opens the gallery screen on a copy of sourceGallery's
 * photos, stored under a separate view-all key.
 */
public final class ViewAllComponent extends BaseGridItem {
   // collection view all this one is going to display
   public Gallery sourceGallery;
   // start index
   public int startIndex;
   // end index
   public int endIndex;
   // the view-all button
   public View viewAllButton;

   public ViewAllComponent(final View containerView, ViewGroup groupView, PhotoCache imageLoader, ImageLoader imageCallback,
           int columnSpan, int rowSpan) {
      super(containerView, groupView, imageLoader, imageCallback, TileStyle.DEFAULT, columnSpan, rowSpan);
      final View button = groupView.findViewById(R.id.viewAllPhotosBtn);
      this.viewAllButton = button;
      TouchFeedback.setOnClickWithFeedback(this.viewAllButton, R.color.touch_feedback_dark, new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // Build a separate view-all collection keyed off the original gallery
            PhotoSet gallery = ViewAllComponent.this.photoCollection;
            // The title and key come from the inherited photoCollection, while the metadata, the
            // total and the photos below come from sourceGallery.
            String collectionName = gallery.getTitle();
            // The prefix keeps the copy apart from the source gallery, so a gallery keyed "abc" is
            // copied under "view-all-abc".
            String fakeGalleryKey = "view-all-" + gallery.key;

            // Derive metadata based on the original
            List<NameValuePair> fakeMetadata = new LinkedList<NameValuePair>();
            Map<String, String> galleryMetadata = ViewAllComponent.this.sourceGallery.metadata;
            for (Map.Entry<String, String> entry : galleryMetadata.entrySet()) {
               fakeMetadata.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
            }

            int totalPhotos = ViewAllComponent.this.sourceGallery.photoCount;
            PhotoSet photoCollection = ShoeboxData.newPhotoSet(fakeGalleryKey, collectionName, null,
                  null, fakeMetadata, totalPhotos);

            // Then, copy the photos of the original gallery under the view-all key
            int numPhotos = ViewAllComponent.this.sourceGallery.getPhotoCount();
            for (int ii = 0; ii < numPhotos; ii++) {
               // The photos are stored through the source gallery under the view-all key, at the
               // same indices 0 to numPhotos-1. With zero photos nothing is copied, but the screen
               // still opens.
               gallery.putPhoto(fakeGalleryKey, ii, ViewAllComponent.this.sourceGallery.getPhoto(ii));
            }

            // Fire up the gallery screen with the new gallery for view all
            Context context = containerView.getContext();
            AppUtils.openGalleryCollection(context, photoCollection, null, null, null, false);
         }
      });
   }

   @Override
   public void addGridView(View gridView) {
      ViewGroup galleryMediaContainer = (ViewGroup)this.itemView.findViewById(R.id.galleryMediaContainer);
      galleryMediaContainer.addView(gridView);
   }

   // key of the last bind, to skip binding the same key again
   private String lastBoundKey;

   /**
    * Skips the work when the key matches the last bound key, even if the gallery differs. The key
    * must be non-null. The first call always binds because lastBoundKey starts null.
    */
   public void bind(String key, PhotoSet gallery, PhotoCache imageLoader, PhotoSelection selection, TaggedRunnable clickCallback, TaggedRunnable zoomCallback) {
      // avoid re-binding the same key
      if (key.equals(lastBoundKey)) {
         return;
      }
      // The key is recorded before bindCollection runs, so a bind that throws is not retried for
      // the same key.
      lastBoundKey = key;
      this.bindCollection(key, gallery, imageLoader, selection, clickCallback, zoomCallback, true);
   }

   @Override
   public boolean isFullWidth() {
      return true;
   }
}
