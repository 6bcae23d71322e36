package com.milelix.shoebox.ui.gallery;

import android.content.Context;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;

/**
 * Supplies the gallery screen's header, showing the collection title and a photo key chosen by the
 * collection.
 */
public final class GalleryHeaderAdapter implements PhotoCollectionLayout.HeaderContentProvider {
   // The inflater that is used to inflate the header content
   private LayoutInflater inflater;
   // The photo collection for the gallery screen
   PhotoSet photoCollection;
   // The holder for our header
   HeaderViewHolder headerHolder;
   // the photo cache
   PhotoCache imageLoader;
   // callback when image is loaded
   ImageLoader imageCallback;
   // callback when the headerView is clicked
   View.OnClickListener headerClickListener;
   // the screen that shows the header, and whether the screen has released it
   Context activity;
   boolean released;

   public GalleryHeaderAdapter(Context context, PhotoSet photoCollection, PhotoCache imageLoader, ImageLoader imageCallback, View.OnClickListener clickListener) {
      this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      this.activity = context;
      this.photoCollection = photoCollection;
      this.imageLoader = imageLoader;
      this.imageCallback = imageCallback;
      this.headerClickListener = clickListener;
   }

   // Header height, computed once from the parent width and the column count
   int headerHeight;

   /**
    * {@inheritDoc}
    */
   @Override
   public LoadingViewHolder createHolder(ViewGroup parentView) {
      // Inflated without a parent, which drops the root layout params, so they are set explicitly
      // below.
      View view = this.inflater.inflate(R.layout.item_gallery_header_photo, null);

      // We size the header relative to the width of a photo column
      if (headerHeight == 0) {
         Context context = parentView.getContext();
         int width = parentView.getWidth();

         int numColumns;
         boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
         if (isPortrait) {
            numColumns = AppUtils.getInteger(context, R.integer.galleryscreen_num_columns_portrait);
         } else {
            numColumns = AppUtils.getInteger(context, R.integer.galleryscreen_num_columns_landscape);
         }

         // On phones the header is two columns tall, e.g. a width of 1080 over 3 columns gives
         // 720. On tablets it is three, e.g. 1600 over 4 gives 1200.
         int headerMultiplier = 2;
         if (AppUtils.isTablet(context)) {
            if (isPortrait) {
               numColumns = AppUtils.getInteger(context, R.integer.tablet_galleryscreen_num_columns_portrait);
            } else {
               numColumns = AppUtils.getInteger(context, R.integer.tablet_galleryscreen_num_columns_landscape);
            }
            headerMultiplier = 3;
         }
         // Integer division, so the column resource must be non-zero.
         headerHeight = (width * headerMultiplier) / numColumns;
      }

      view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, headerHeight));

      String initialTitle = this.photoCollection != null ? this.photoCollection.getTitle() : null;
      // Without a collection there is no key and no title, and the holder loads nothing.
      String initialKey = this.photoCollection != null ? this.photoCollection.pickRandomPhoto() : null;
      HeaderViewHolder holder = new HeaderViewHolder(view, initialKey, initialTitle);
      // Only the most recently created holder is kept, and the refresh methods act on that one.
      this.headerHolder = holder;
      return holder;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void bindHolder(LoadingViewHolder holder) {
      // A null pick leaves the currently shown photo in place.
      String rand = this.photoCollection != null ? this.photoCollection.pickRandomPhoto() : null;
      if (rand != null) {
         ((HeaderViewHolder)holder).loadPhoto(rand, true);
      }
   }

   final class HeaderViewHolder extends LoadingViewHolder {
      public HeaderViewHolder(View view, String initialRand, String initialTitle) {
         super(view);
         this.photoKey = initialRand;
         // Text that displays the title
         this.titleView = (TextView)view.findViewById(R.id.headerTitle);
         // Photo that sets the background of our header
         this.photoView = (ImageView)view.findViewById(R.id.headerPhoto);
         // The tag records the key this view is meant to show, and loadPhoto keeps it in step.
         photoView.setTag(R.id.tag_photo_key, this.photoKey);
         if (GalleryHeaderAdapter.this.headerClickListener != null) {
            view.setOnClickListener(GalleryHeaderAdapter.this.headerClickListener);
         }
         if (initialTitle != null) {
            this.setTitle(initialTitle);
         }
         if (this.photoKey != null) {
            this.loadPhoto(initialRand, false);
         }
      }

      // update the displayed title
      public void setTitle(String title) {
         this.titleView.setText(title);
      }

      // update the displayed key
      final void loadPhoto(String key, boolean force) {
         // do not load if no image callback
         if (GalleryHeaderAdapter.this.imageCallback == null) {
            return;
         }
         this.photoKey = key;
         photoView.setTag(R.id.tag_photo_key, key);

         // Unforced loads go through the shared helper, forced ones request the fullscreen size directly
         if (!force) {
            AppUtils.loadPhotoWithSize(key, this.photoView, GalleryHeaderAdapter.this.imageLoader,
                  GalleryHeaderAdapter.this.imageCallback);
         } else {
            GalleryHeaderAdapter.this.imageCallback.loadImageOptions(key, this.photoView, PhotoSize.FULLSCREEN, true,
                  true);
         }
      }

      private ImageView photoView;
      TextView titleView;
      String photoKey;
   }

   boolean pendingRefresh;

   // Reloads the header photo when the collection's pick differs from the shown one
   public void refreshIfChanged() {
      if ((this.headerHolder == null) || (this.photoCollection == null)) {
         return;
      }

      String previousKey = this.headerHolder.photoKey;
      String candidate = this.photoCollection.pickRandomPhoto();

      // A missing previous key always triggers a load. loadHeaderPhoto picks again, so the loaded
      // key can differ from candidate.
      if ((previousKey == null) || (!previousKey.equals(candidate))) {
         this.loadHeaderPhoto();
      }
   }

   // Loads the current header photo from cache
   public void loadHeaderPhoto() {
      if ((this.headerHolder == null) || (this.photoCollection == null)) {
         return;
      }
      // If we have a collection, pick a random photo and load it
      String selected = this.photoCollection.pickRandomPhoto();
      if (selected == null) {
         return;
      }
      // The fullscreen size is queued only when it is not cached yet. Without an imageLoader the
      // holder still attempts the load.
      if ((this.imageLoader != null) && (!this.imageLoader.hasPhoto(selected, PhotoSize.FULLSCREEN))) {
         this.imageLoader.enqueuePhoto(this.photoCollection, selected, PhotoSize.FULLSCREEN, true);
      }
      this.headerHolder.loadPhoto(selected, true);
   }
}
