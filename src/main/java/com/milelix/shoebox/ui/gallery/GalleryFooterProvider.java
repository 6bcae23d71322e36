/*
 * Supplies the gallery's footer row, which lists the sets related to the shown collection.
 * createHolder builds a Loader that stacks a loading view above a card list, and bindHolder makes
 * it load. Sets that are already known show at once; otherwise a single background request fetches
 * them through the API client, keeps them in the provider and in ShoeboxData, and posts them to
 * the views. After the cards are shown, the loader keeps the first set and becomes nextCard for
 * the click handling.
 */
package com.milelix.shoebox.ui.gallery;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.LoadingViewHolder;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.component.PhotoCollectionListRecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the gallery screen's footer: the sets related to the shown collection
 * (GET /api/related_sets), shown as a list of cards. A tap on the list opens the first of them.
 */
public final class GalleryFooterProvider implements PhotoCollectionLayout.FooterContentProvider {
   // The screen and the sources; the screen clears them when it is destroyed
   Context activity;
   ShoeboxApiClient apiClient;
   PhotoSet collection;
   PhotoCache photoCache;
   ImageLoader imageLoader;
   View.OnClickListener clickListener;
   // The related sets of the collection once they are known, else null
   List<PhotoSet> footerData;
   // The footer whose first card a tap opens, set once its cards are shown
   Loader nextCard;
   /**
    * Checked by the request thread before it publishes anything, so once this is set no result is
    * stored or shown.
    */
   boolean released;
   /**
    * Set before the first request and never cleared here, so rebinding the footer while that
    * request runs, or after it returned nothing, starts no second request.
    */
   private boolean requested;

   public GalleryFooterProvider(Context activity, ShoeboxApiClient apiClient, PhotoSet collection, PhotoCache photoCache,
         ImageLoader imageLoader, View.OnClickListener clickListener, List<PhotoSet> footerData) {
      this.activity = activity;
      this.apiClient = apiClient;
      this.collection = collection;
      this.photoCache = photoCache;
      this.imageLoader = imageLoader;
      this.clickListener = clickListener;
      this.footerData = footerData;
   }

   @Override
   public LoadingViewHolder createHolder(ViewGroup parentView) {
      // Each holder gets its own views; all holders share the provider's footerData and request
      // flag.
      return new Loader(parentView.getContext());
   }

   @Override
   public void bindHolder(LoadingViewHolder holder) {
      ((Loader) holder).load();
   }

   /**
    * The footer row: a loading line until the related sets arrive, then their cards.
    */
   final class Loader extends LoadingViewHolder {
      final ViewGroup groupView;
      final View loadingView;
      final PhotoCollectionListRecyclerView photoListView;
      // The first related set, which a tap on the list opens
      PhotoSet collection;

      Loader(Context context) {
         super(new LinearLayout(context));
         LinearLayout group = (LinearLayout) itemView;
         group.setOrientation(LinearLayout.VERTICAL);
         group.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
               ViewGroup.LayoutParams.WRAP_CONTENT));
         this.groupView = group;
         this.loadingView = LoadingViewHolder.createLoadingView(context, true).itemView;
         this.photoListView = new PhotoCollectionListRecyclerView(context);
         this.photoListView.setUpAdapter(context, photoCache, imageLoader);
         this.photoListView.setOnClickListener(clickListener);
         // The loading view is added first, so it sits above the list until show hides it.
         group.addView(this.loadingView);
         group.addView(this.photoListView);
      }

      // Shows the known sets, or requests them once
      final void load() {
         if (footerData != null) {
            show(footerData);
            return;
         }
         // Without a client or a collection nothing can be requested, so the loading view stays.
         if (requested || apiClient == null || GalleryFooterProvider.this.collection == null) {
            return;
         }
         requested = true;
         // Copied into finals so the thread keeps the client and collection it started with, even
         // if the screen clears the fields meanwhile.
         final ShoeboxApiClient client = apiClient;
         final PhotoSet parent = GalleryFooterProvider.this.collection;
         new Thread(new Runnable() {
            @Override
            public void run() {
               // A null answer becomes an empty list and null entries are dropped, so show always
               // gets a non-null list.
               PhotoSet[] sets = client.getRelatedSets(parent);
               List<PhotoSet> list = new ArrayList<PhotoSet>();
               if (sets != null) {
                  for (PhotoSet set : sets) {
                     if (set != null) {
                        list.add(set);
                     }
                  }
               }
               // Example: if the screen is released while the request runs, the results are
               // discarded and the views are left untouched.
               if (released) {
                  return;
               }
               footerData = list;
               ShoeboxData.setCardsFor(parent, list);
               show(list);
            }
         }).start();
      }

      /**
       * Hands loaded photos to the footer list. It touches views, so it must run on the UI thread.
       */
      private void show(final List<PhotoSet> sets) {
         groupView.post(new Runnable() {
            // The loader and the list are captured as fields of the runnable; the list is held as
            // a raw List, which is why get(0) below needs a cast.
            final Loader loader = Loader.this;
            final List photos = sets;

            @Override
            public void run() {
               this.loader.loadingView.setVisibility(View.GONE);
               this.loader.photoListView.setPhotoCollectionList(this.photos);
               this.loader.photoListView.notifyAdapterChanged();
               // Posted so the follow-up runs after the refresh has been handled.
               this.loader.groupView.post(new Runnable() {
                  @Override
                  public void run() {
                     // The cards are laid out now: a tap on the list opens the first one.
                     loader.collection = photos.isEmpty() ? null : (PhotoSet) photos.get(0);
                     // An empty list leaves collection null, so no card is opened; nextCard points
                     // to the last loader that finished showing, so among several bound footers
                     // the most recent one wins.
                     nextCard = loader;
                  }
               });
            }
         });
      }
   }
}
