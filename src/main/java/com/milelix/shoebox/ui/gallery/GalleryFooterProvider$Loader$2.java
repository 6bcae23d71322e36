package com.milelix.shoebox.ui.gallery;

import android.view.View;

import java.util.List;

/**
 * Hands loaded photos to the footer list. It touches views, so it must run on the UI thread.
 */
final class GalleryFooterProvider$Loader$2 implements Runnable {
   final GalleryFooterProvider.Loader loader;
   final List photos;

   GalleryFooterProvider$Loader$2(GalleryFooterProvider.Loader loader, List photos) {
      this.loader = loader;
      this.photos = photos;
   }

   @Override
   public void run() {
      this.loader.loadingView.setVisibility(View.GONE);
      this.loader.photoListView.setPhotoCollectionList(this.photos);
      this.loader.photoListView.refresh();
      // Posted so the follow-up runs after the refresh has been handled.
      this.loader.groupView.post(new GalleryFooterProvider$Loader$2$1(this));
   }
}
