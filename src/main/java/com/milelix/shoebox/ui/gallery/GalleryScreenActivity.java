/*
 * Shows one photo set as a scrolling grid with a header and footer, and lets the user open, pick,
 * select, share or delete photos and rename or delete an album. onCreate reads the set from
 * ShoeboxData and finishes when it is missing or empty. It then registers for DataManager and
 * PhotoCache callbacks and prepares the runnables and the header and footer providers. The grid
 * itself is built on the first onResume, posted to galleryView so that the laid-out width and
 * height are known. Scroll callbacks, selection updates and rotations all go through
 * updateScrollState, which picks the title, fades the action bar and header title, and swaps the
 * two toolbars. GallerySelectionHelper holds the selection state that menu handling, grid clicks
 * and long presses read, and onDestroy detaches listeners and releases the header, footer and
 * grid.
 */
package com.milelix.shoebox.ui.gallery;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.ShoeboxShareActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.GalleryDeleteTask;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.GalleryRenameTask;
import com.milelix.shoebox.cache.SectionItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.CompatColorDrawable;
import com.milelix.shoebox.ui.common.CustomEditText;
import com.milelix.shoebox.ui.common.HideSelectionRunnable;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.PhotoCollectionLayout;
import com.milelix.shoebox.ui.common.PhotoSelection;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.component.PhotoCollectionListRecyclerView;
import com.milelix.shoebox.ui.home.HomeScreenActivity;
import com.milelix.shoebox.ui.singlephoto.SinglePhotoScreenActivity;

import java.util.List;

/**
 * Grid of all the photos in a gallery. In this screen, photos can be selected,
 * shared and deleted.
 */
public class GalleryScreenActivity extends ShoeboxBaseActivity {

  private static final String logTag = "GalleryScreenActivity";

  /**
   * Rechecks connectivity every 4000 ms while offline. onConnectionError posts it to galleryView,
   * and onDestroy removes it.
   */
  private Runnable connectionRetryRunnable;
  /**
   * Posted to actionBarProgress by updateTitle; it copies titleText into the selection toolbar's
   * title view, so the text applied is the latest value when the post runs.
   */
  private Runnable titleUpdater;
  /**
   * Shows or hides the progress view from loadingVisible, and is posted the same way as
   * titleUpdater.
   */
  private Runnable loadingUpdater;
  private GalleryHeaderAdapter headerProvider;
  private GalleryFooterProvider footerProvider;
  /**
   * When set from the intent extras, finish() starts HomeScreenActivity before closing.
   */
  private boolean homeOnClose;

  /**
   * Handed to the grid as its scroll and long-press callbacks. longPressAction treats its tag as a
   * photo key.
   */
  private TaggedRunnable scrollAction;
  private TaggedRunnable longPressAction;

  // Shared data (also used by the helper classes)
  ShoeboxApiClient pushNotifications;
  /**
   * The outcomes of the album delete and rename tasks it runs are handled by onGalleryDelete and
   * onGalleryRename, which filter on the album key.
   */
  DataManager analyticsTracker;
  /**
   * The set on screen. onCreate finishes early when it is null or has total 0, which is why most
   * later code reads it without a null check.
   */
  PhotoSet gallery;
  PhotoSelection selector;

  private PhotoCache photoLoader;
  private ImageLoader uiScheduler;
  /**
   * Reused by updateScrollState to build date-range titles without allocating a new builder on
   * each scroll.
   */
  private StringBuilder titleBuilder;

  // UI elements
  private Toolbar normalToolbar;
  /**
   * selectionToolbar is the titled toolbar that holds actionBarTitle and actionBarProgress;
   * normalToolbar is the dark one shown while the header is in view. Only one is visible and set
   * as the support action bar at a time.
   */
  private Toolbar selectionToolbar;
  private View galleryView;
  private LinearLayout gridContainer;
  private TextView actionBarTitle;
  private View actionBarProgress;
  private Menu optionsMenu;

  // View member attributes
  PhotoCollectionLayout gridView;
  private String titleText;
  private String galleryName;
  private int actionBarSize;
  private int headerTitleMarginBottom;
  private int statusBarHeight;
  /**
   * Position saved by scrollAction. It stays -1 until the first recorded scroll, which tells the
   * grid build whether to restore a position.
   */
  private int firstVisiblePosition;
  /**
   * Orientation last applied to the grid. onResume and onConfigurationChanged compare against it
   * to skip relayout when nothing changed.
   */
  private int orientation;
  /**
   * Set on long press for sets that are neither albums nor smart, and cleared when selection ends;
   * it gates the multi-delete menu item.
   */
  private boolean canShare;
  private boolean loadingVisible;
  /**
   * Despite its name, tracks whether the header has scrolled far enough for the selection toolbar
   * to replace the normal one. It also chooses the share icon and the cast icon shade.
   */
  private boolean selectionMode;
  /**
   * Set at the end of the posted grid build, so onResume builds the grid only once.
   */
  private boolean initialized;
  /**
   * Read by useCustomFinishTransition to fall back to the default close animation.
   */
  private boolean defaultClose;
  private CompatColorDrawable actionBarBackground;
  /**
   * Used only when CompatColorDrawable reports no alpha support. The action bar then switches
   * between these two fixed backgrounds instead of fading.
   */
  private CompatColorDrawable transparentBackground;
  private CompatColorDrawable opaqueBackground;
  /**
   * Created once by setSupportActionBar and shared by both toolbars, so their navigation button
   * acts like Back.
   */
  private View.OnClickListener navigationClickListener;

  /**
   * Reads the set and options, wires the listeners, and builds the toolbars, runnables and header
   * and footer providers. The grid waits for onResume because it needs the laid-out size of
   * galleryView.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Make sure we have some data!
    gallery = ShoeboxData.getPreviousSet();
    // A missing or empty set finishes and returns before any listener is registered; onDestroy's
    // null checks cover this path.
    if (gallery == null || gallery.total == 0) {
      finish();
      return;
    }

    // Get some options
    Bundle extras = getIntent().getExtras();
    // Extras are optional. Without them the three options keep their defaults of false, false and
    // null.
    if (extras != null) {
      defaultClose = extras.getBoolean("defaultClose", false);
      homeOnClose = extras.getBoolean("homeOnClose", false);
      galleryName = extras.getString("galleryName");
    }

    // Helpers
    pushNotifications = new ShoeboxApiClient(this);
    titleBuilder = new StringBuilder();
    selector = new GallerySelectionHelper();

    // Hook up the data store
    analyticsTracker = DataManager.getInstance(this);
    // The activity registers itself with both the data manager and the photo cache; onDestroy
    // removes both registrations.
    analyticsTracker.addListener(this);
    photoLoader = PhotoCache.getInstance(this);
    photoLoader.addListener(this);
    // Drops any queued thumbnail and photo requests before this screen enqueues its own during the
    // grid build.
    photoLoader.clearThumbnailQueue();
    photoLoader.clearPhotoQueue();

    // Other variables
    firstVisiblePosition = -1;
    // The saved orientation lets onConfigurationChanged and onResume detect a rotation.
    orientation = getResources().getConfiguration().orientation;
    // Runs on the main looper
    uiScheduler = new ImageLoader(Looper.getMainLooper(), photoLoader);

    // Prepare the UI
    setContentView(R.layout.view_galleryscreen);
    galleryView = findViewById(R.id.galleryView);
    gridContainer = (LinearLayout) findViewById(R.id.gridContainer);
    // Both toolbars are created. The dark one becomes the action bar with an empty title and no
    // elevation, and the titled one stays invisible until updateScrollState swaps them.
    selectionToolbar = (Toolbar) AppUtils.createDefaultToolbar(this,
        AppUtils.getStringRes(this, R.string.app_name));
    normalToolbar = (Toolbar) AppUtils.createDarkToolbar(this,
        AppUtils.getStringRes(this, R.string.empty));
    selectionToolbar.setVisibility(View.INVISIBLE);
    AppUtils.setElevationCompat(normalToolbar, 0.0F);
    setSupportActionBar(normalToolbar);
    // The title and progress views come from the selection toolbar, so updateTitle changes text
    // only on that toolbar.
    actionBarTitle = (TextView) selectionToolbar.findViewById(R.id.actionbarTitle);
    actionBarProgress = selectionToolbar.findViewById(R.id.actionbarProgress);

    // Various sizes used while scrolling
    actionBarSize = AppUtils.getDimensionPx(this, R.dimen.action_bar_size);
    // These sizes feed the header fade and toolbar-swap arithmetic in updateScrollState.
    statusBarHeight = AppUtils.getStatusBarHeight(this);
    headerTitleMarginBottom = AppUtils.getDimensionPx(this, R.dimen.galleryscreen_header_title_margin_bottom);

    // Tweaking action bar color
    actionBarBackground = new CompatColorDrawable(AppUtils.getColor(this, R.color.actionbar_background));
    // The background starts fully transparent so the header shows through. updateScrollState
    // raises its alpha as the header scrolls away.
    actionBarBackground.setAlphaSafe(0x00);
    getSupportActionBar().setBackgroundDrawable(actionBarBackground);
    if (!CompatColorDrawable.isAlphaSupported()) {
      transparentBackground = new CompatColorDrawable(AppUtils.getColor(this, R.color.transparent));
      opaqueBackground = new CompatColorDrawable(AppUtils.getColor(this, R.color.actionbar_background));
      getSupportActionBar().setBackgroundDrawable(transparentBackground);
    }

    // Update the default title
    if (isSelectSinglePhotoRequest()) {
      // Picker requests override the default title; refreshEmptyText uses the same strings while
      // selecting.
      setTitle("Select Photo");
    } else if (isSelectMultiPhotoRequest()) {
      setTitle("Select Photos");
    }

    // Prepare the action bar title runnable
    titleUpdater = new Runnable() {
      @Override
      public void run() {
        actionBarTitle.setText(titleText);
      }
    };

    // Prepare the action bar loading updater
    loadingUpdater = new Runnable() {
      @Override
      public void run() {
        actionBarProgress.setVisibility(loadingVisible ? View.VISIBLE : View.INVISIBLE);
      }
    };

    // Prepare connection retry
    connectionRetryRunnable = new Runnable() {
      // Asks the grid adapter to update its loading state from connectivity, and refreshes the
      // grid only when setLoading returns true. While offline it reposts itself after 4000 ms, so
      // it keeps polling until a check finds the device online.
      @Override
      public void run() {
        boolean isOnline = AppUtils.isOnline(GalleryScreenActivity.this);
        // Each link is checked because this can run before onResume has built the grid.
        boolean galleryShouldRefresh = gridView != null
            && gridView.gridView.adapter != null
            && gridView.gridView.adapter.setLoading(isOnline);
        if (galleryShouldRefresh) {
          gridView.gridView.refreshGrid();
        }
        if (!isOnline) {
          galleryView.postDelayed(this, 4000L);
        }
      }
    };

    // Prepare 'onScroll' update
    scrollAction = new TaggedRunnable() {
      // Records the first visible position after updating, so the saved value is the one the
      // scroll state was computed from.
      @Override
      public void run() {
        int firstVisible = gridView.getFirstVisiblePosition();
        int lastVisible = gridView.getLastVisiblePosition();
        updateScrollState(firstVisible, lastVisible);
        firstVisiblePosition = firstVisible;
      }
    };

    // Prepare post-long-press update
    longPressAction = new TaggedRunnable() {
      @Override
      public void run() {
        // Long-press selection is not used when picking photos
        if (isSelectPhotoRequest() || isFacebookMessengerRequest()) {
          return;
        }
        // A null tag ends the long press without any change.
        String key = tag;
        if (key == null) {
          return;
        }
        // Long press starts a selection only for sets that are neither albums nor smart. canShare
        // stays set afterwards and enables multi-delete in onPrepareOptionsMenu.
        canShare = gallery != null && !gallery.isAlbum() && !gallery.isSmart();
        if (canShare) {
          selector.reselect(gridView, key);
        }
      }
    };

    // Header handling: tapping it opens the header photo
    View.OnClickListener galleryHeaderAction = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Picks a random photo from the header's collection and opens it only if that key is found
        // in this gallery; otherwise the tap does nothing.
        String key = headerProvider.photoCollection != null ? headerProvider.photoCollection.pickRandomPhoto() : null;
        int index = key != null ? gallery.indexOf(key) : -1;
        if (index != -1) {
          openSinglePhoto(index, key);
        }
      }
    };
    headerProvider = new GalleryHeaderAdapter(this, gallery, photoLoader, uiScheduler, galleryHeaderAction);

    // Footer handling: tapping the next collection closes this screen and
    // opens that collection instead
    View.OnClickListener footerAction = new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Ignored while selecting, and ignored when the clicked view is not the collection list,
        // because the cast below needs that type.
        if (selector.selecting || !(view instanceof PhotoCollectionListRecyclerView)) {
          return;
        }
        // Finishes first, then marks this gallery as current and replays a click on the next
        // collection's cell, so that collection opens in place of this screen.
        finish();
        ShoeboxData.setCurrentCollection(gallery);
        // Lookup the associated card, and click it
        PhotoSet footerCard = footerProvider.nextCard != null ? footerProvider.nextCard.collection : null;
        if (footerCard != null) {
          // When findCellFor returns null, nothing is opened after finishing.
          PhotoCollectionLayout cellView = ((PhotoCollectionListRecyclerView) view).findCellFor(footerCard);
          if (cellView != null) {
            TouchFeedback.performClick(cellView.gridView, cellView, cellView.itemActionRunnable);
          }
        }
      }
    };
    // The footer is given the cards that ShoeboxData lists for this gallery.
    footerProvider = new GalleryFooterProvider(this, pushNotifications, gallery, photoLoader, uiScheduler, footerAction,
        ShoeboxData.getCardsFor(gallery));

    // Push notification handling
    try {
      // When the screen is launched from a push notification, a stat is reported on a
      // minimum-priority background thread so onCreate does not wait on it. Any exception from
      // reading the extra or starting the thread is swallowed.
      if (getIntent().getBooleanExtra("pushNotification", false)) {
        Thread thread = new Thread(new Runnable() {

          @Override
          public void run() {
            if (pushNotifications != null) {
              pushNotifications.trackStat(1);
            }
          }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
      }
    } catch (Exception e) {
      ;
    }

  }

  @Override
  public void onLowMemory() {
    super.onLowMemory();
    // Drops every cache the photo cache holds under memory pressure, so photos have to load again.
    if (photoLoader != null) {
      photoLoader.clearAllCaches();
    }
  }

  @Override
  public void onConnectionError(int error) {
    // Only codes 0, 2 and 3 schedule a retry, and other codes are ignored. Removing the pending
    // callback first keeps a single retry queued however often errors arrive.
    switch (error) {
    case 0:
    case 2:
    case 3:
      galleryView.removeCallbacks(connectionRetryRunnable);
      galleryView.postDelayed(connectionRetryRunnable, 4000L);
      break;
    }
  }

  /**
   * Authentication and upgrade errors both close the screen. Through the finish override, this
   * also opens the home screen when homeOnClose is set.
   */
  @Override
  public void onAuthenticationError() {
    finish();
  }

  @Override
  public void onUpgradeRequiredError() {
    finish();
  }

  @Override
  public void onCacheReady() {
    // Schedules a grid update only when the device is offline and the grid has been built.
    if (!AppUtils.isOnline(this) && gridView != null) {
      gridView.gridView.scheduleUpdate();
    }
  }

  @Override
  public void onBackPressed() {
    // Back first leaves selection mode, and a picker request is then cancelled entirely by
    // finishing. Outside selection, the sibling cards drop their photo cache source. After that,
    // either the row from ShoeboxData.parseRow opens in place of this screen, or normal Back
    // handling runs.
    if (selector != null && selector.selecting) {
      selector.endSelection(gridView);
      // If we're getting this to select, then cancel everything
      if (isSelectPhotoRequest()) {
        finish();
      }
    } else {
      // null out all the activity references
      List<PhotoSet> cards = ShoeboxData.getCardsFor(gallery);
      if (cards != null) {
        // Clean out the instances used for viewing timelines
        for (PhotoSet set : cards) {
          set.setSource((PhotoCache) null);
        }
      }
      PhotoSet album = ShoeboxData.parseRow();
      if (album != null) {
        finish();
        AppUtils.openGalleryCollection(this, album, null, null, null, true);
      } else {
        super.onBackPressed();
      }
    }
  }

  @Override
  public void finish() {
    // Every call to finish passes through here, so menu, delete, footer and back paths all open
    // the home screen first when homeOnClose is set. The early exit in onCreate runs before that
    // option is read.
    if (homeOnClose) {
      startActivity(new Intent(this, HomeScreenActivity.class));
    }
    super.finish();
  }

  @Override
  public void setSupportActionBar(Toolbar toolbar) {
    // Every toolbar set as the action bar, including the swaps in updateScrollState, gets the same
    // listener, which routes its navigation button to onBackPressed.
    super.setSupportActionBar(toolbar);
    if (navigationClickListener == null) {
      navigationClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          onBackPressed();
        }
      };
    }
    toolbar.setNavigationOnClickListener(navigationClickListener);
  }

  /** Action bar menu handling */

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // Setup initial options
    super.onCreateOptionsMenu(menu);
    // Inflates the menu and sets where each item shows: share when room allows, the two done items
    // always, and the rest in overflow. The share icon is dark while the selection toolbar is
    // shown. The menu is kept so that updateScrollState and the selection helper can rebuild it by
    // clearing it and rerunning both menu methods.
    getMenuInflater().inflate(R.menu.menu_gallery, menu);

    // Set how each item shows in the action bar
    int menuSize = menu.size();
    for (int n = 0; n < menuSize; n++) {
      MenuItem item = menu.getItem(n);
      int id = item.getItemId();
      if (id == R.id.menu_gallery_share) {
        item.setIcon(selectionMode ? R.drawable.ic_share_dark : R.drawable.ic_share_light);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_IF_ROOM);
      }
      if (id == R.id.menu_done_select || id == R.id.menu_done_share) {
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
      }
      if (id == R.id.menu_select_all || id == R.id.menu_cancel ||
          id == R.id.menu_clear || id == R.id.menu_multi_delete) {
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
      }
      if (id == R.id.menu_delete_album || id == R.id.menu_rename_album) {
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
      }
    }

    // Save for future use
    optionsMenu = menu;

    return true;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {

    // Decide what we're doing based on the current state
    boolean superMenu = super.onPrepareOptionsMenu(menu);
    // Visibility depends on selection state, picker mode and set type. Smart sets hide every
    // selection and share item, and picker requests hide them as well, except done-select for
    // multi-photo picks. Album rename and delete appear only for albums outside selection.
    // Example: a non-album, non-smart set in selection with two photos picked shows select all,
    // cancel, clear and done share, plus multi-delete when canShare is set.
    boolean selectMode = selector != null && selector.selecting;
    boolean canDeselect = selector != null && selector.selectedCount() > 0;
    boolean photoPicker = isSelectPhotoRequest() || isFacebookMessengerRequest();
    boolean isSmart = gallery.isSmart();
    boolean isAlbum = gallery.isAlbum();

    // Retrieve items
    MenuItem shareItem = menu.findItem(R.id.menu_gallery_share);
    MenuItem selectAll = menu.findItem(R.id.menu_select_all);
    MenuItem cancel = menu.findItem(R.id.menu_cancel);
    MenuItem clear = menu.findItem(R.id.menu_clear);
    MenuItem doneShare = menu.findItem(R.id.menu_done_share);
    MenuItem doneSelect = menu.findItem(R.id.menu_done_select);
    MenuItem multiDelete = menu.findItem(R.id.menu_multi_delete);
    MenuItem chromecast = menu.findItem(R.id.action_chromecast);
    MenuItem renameAlbum = menu.findItem(R.id.menu_rename_album);
    MenuItem deleteAlbum = menu.findItem(R.id.menu_delete_album);

    // Configure visibility
    shareItem.setVisible(!selectMode && !photoPicker && !isSmart);
    selectAll.setVisible(selectMode && !photoPicker && !isSmart);
    cancel.setVisible(selectMode && !photoPicker && !isSmart);
    clear.setVisible(selectMode && canDeselect && !photoPicker && !isSmart);
    doneShare.setVisible(selectMode && !photoPicker && !isSmart);
    doneSelect.setVisible(isSelectMultiPhotoRequest() && !isSmart);
    multiDelete.setVisible(selectMode && !photoPicker && canShare && !isSmart);
    renameAlbum.setVisible(!selectMode && !photoPicker && isAlbum);
    deleteAlbum.setVisible(!selectMode && !photoPicker && isAlbum);

    // If in select mode, then hide the chromecast icon
    if (chromecast != null) {
      // Only hidden here; outside selection its visibility stays as the base class set it.
      if (selectMode) {
        chromecast.setVisible(false);
      }
    }

    // Done
    return superMenu;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    // Each handled case clears this flag; ids with no case fall through to the base class.
    boolean allowParentHandling = true;

    // Handle custom events
    switch (id) {
    case R.id.menu_cancel:
      selector.endSelection(gridView);
      allowParentHandling = false;
      break;
    case R.id.menu_clear:
      selector.restartSelection(gridView);
      allowParentHandling = false;
      break;
    case R.id.menu_delete_album: {
      // Album deletion asks for confirmation in a dialog that cannot be cancelled by tapping
      // outside. Accepting runs GalleryDeleteTask with the album key in the background.
      final PhotoSet album = gallery;
      if (album.isAlbum()) {
        String msg = getResources().getString(R.string.delete_album_dialog_message, album.getTitle());
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(R.string.delete_album_dialog_title);
        alert.setMessage(msg);
        alert.setCancelable(false);
        alert.setPositiveButton(R.string.delete_dialog_accept, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int buttonId) {
            dialog.dismiss();
            analyticsTracker.runInBackground(new GalleryDeleteTask(analyticsTracker, album.key));
          }
        });
        alert.setNegativeButton(R.string.delete_dialog_decline, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int buttonId) {
            dialog.cancel();
          }
        });
        AlertDialog deleteDialog = alert.create();
        deleteDialog.show();
      }
      allowParentHandling = false;
      break;
    }
    // Picker result: the selected keys are stored in ShoeboxData, then the screen closes.
    case R.id.menu_done_select:
      // Choose these photos and we're done here!
      ShoeboxData.setSelectedPhotoKeys(selector.selectedKeys);
      finish();
      allowParentHandling = false;
      break;
    case R.id.menu_done_share:
      // Tracking: gallery share started
      sendAnalyticsEvent("Sharing-Gallery", "share-view-launched", "quick share gallery");
      // Story analytics
      analyticsTracker.trackEvent("sharing:opened:quick-share-gallery:android");
      // Start sharing the photos
      selector.shareSelection(this, gridView, "Sharing-Gallery");
      allowParentHandling = false;
      break;
    case R.id.menu_gallery_share: {
      boolean isAlbum = gallery.isAlbum();
      // A non-album set under 200 photos shares every key at once, and an album shares a link
      // built from its source2 through the share screen. Any larger non-album set starts a
      // selection instead. Example: a non-album set of 150 photos shares all 150; one of 250
      // enters selection mode.
      boolean smallGallery = !isAlbum && gallery.total < 200;
      if (smallGallery) {
        sendAnalyticsEvent("Sharing-Gallery", "share-view-launched", "quick share gallery");
        String[] keys = gallery.getPhotoKeys();
        selector.startSharing(this, gridView, keys, "Sharing-Gallery");
      } else if (isAlbum) {
        // Share a link to the whole album
        sendAnalyticsEvent("Sharing-Gallery", "share-view-launched", "gallery");
        PhotoSelection selection = selector;
        View view = gridView;
        // The album path reads the key, source2 and title from the collection as a SectionItem.
        // Hiding the selection is posted after the share screen starts.
        PhotoSet collection = selection.getCollection();
        if (collection != null && collection.isAlbum()) {
          Intent intent = new Intent(selection.getContext(), ShoeboxShareActivity.class);
          AppUtils.setAnalyticsName(intent, "Sharing-Gallery");
          SectionItem albumItem = (SectionItem) collection;
          intent.putExtra("galleryId", albumItem.key);
          intent.putExtra("galleryUrl", AppUtils.buildShareUrl(albumItem.source2));
          intent.putExtra("galleryName", albumItem.getTitle());
          PhotoSelection.startShareActivity(this, intent);
          view.post(new HideSelectionRunnable(selection, view));
        }
      } else {
        selector.startSelection(gridView);
      }
      allowParentHandling = false;
      break;
    }
    case R.id.menu_multi_delete:
      selector.deleteSelection(gridView, photoLoader);
      allowParentHandling = false;
      break;
    case R.id.menu_rename_album: {
      final PhotoSet album = gallery;
      // Only albums can be renamed; for other sets the item is consumed without any action.
      if (!album.isAlbum()) {
        allowParentHandling = false;
        break;
      }
      AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GalleryScreenActivity.this)
          .setTitle("Rename Album")
          .setMessage("Enter a new album name:");
      LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
      // The field is inflated without a parent, so its margins come from the LinearLayout params
      // set below. It is wrapped in a vertical LinearLayout so those margins take effect inside
      // the dialog.
      final CustomEditText text = (CustomEditText) inflater.inflate(R.layout.item_dialog_edittext, null);
      int margin = AppUtils.getDimensionPx(this, R.dimen.dialog_edittext_margin);
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.WRAP_CONTENT);
      params.setMargins(margin, 0, margin, 0);
      text.setLayoutParams(params);
      int padding = AppUtils.getDimensionPx(this, R.dimen.dialog_edittext_padding);
      text.setPadding(padding, padding, padding, padding);
      AppUtils.setBackgroundCompat(text, getResources().getDrawable(R.drawable.edittext));
      text.setInputType(InputType.TYPE_CLASS_TEXT);
      // append prefills the current title and leaves the cursor at its end.
      text.append(album.getTitle());
      LinearLayout layout = new LinearLayout(this);
      layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
          LinearLayout.LayoutParams.MATCH_PARENT));
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.addView(text);

      alertDialogBuilder.setView(layout);

      // The key is captured before the dialog opens. The rename task gets that key plus the text
      // present when Rename Album is tapped.
      final String galleryKey = album.key;
      alertDialogBuilder.setPositiveButton("Rename Album", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          dialog.dismiss();
          analyticsTracker.runInBackground(new GalleryRenameTask(analyticsTracker, galleryKey, text.getText().toString()));
        }
      });

      alertDialogBuilder.create().show();
      // The keyboard request is posted to the field so it runs after the dialog is shown.
      text.post(new Runnable() {
        @Override
        public void run() {
          InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          inputManager.showSoftInput(text, 0);
        }
      });
    }
      allowParentHandling = false;
      break;
    case R.id.menu_select_all:
      // Select all adds every key of the set to the current selection.
      String[] keys = gallery.getPhotoKeys();
      selector.addKeys(gridView, keys);
      allowParentHandling = false;
      break;
    }

    // Handled ids return true; others return whatever the base class returns.
    return !allowParentHandling || super.onOptionsItemSelected(item);
  }

  @Override
  public boolean useLightChromecastIcon() {
    // The light icon is used while the normal toolbar is shown, or whenever casting is connected.
    return !selectionMode || super.isChromecastConnected();
  }

  /** Functionality */

  @Override
  public void onPause() {
    // Saves the first visible position into ShoeboxData; a later onResume reads it back to decide
    // whether to scroll.
    super.onPause();
    if (gridView != null) {
      ShoeboxData.setSelectedIndex(gridView.getFirstVisiblePosition());
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    if (gallery == null) {
      return;
    }

    // If the gridView exists, then go ahead and clear selection
    if (gridView != null) {
      // Clears any visual selection left on the grid when returning to this screen.
      gridView.resetSelection();
    }

    // Start initial gallery load on the main thread
    if (!initialized) {
      // Schedule gallery creation a little later on
      galleryView.post(new Runnable() {

        // Runs after galleryView has been laid out, so width and height are real sizes rather than
        // zero.
        @Override
        public void run() {

          // firstVisiblePosition is -1 unless a scroll was recorded. This chooses between
          // scroll-and-update and a full refresh below.
          int position = firstVisiblePosition;
          final int width = galleryView.getWidth();
          final int height = galleryView.getHeight();

          // Connects the set to the photo cache before the grid reads from it.
          gallery.setSource(photoLoader);

          // Figure out number of columns
          boolean normalCols = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
          // Columns, rows per cell and spacing come from phone resources, or from tablet resources
          // on tablets, each picked by portrait or landscape.
          int numColumns = AppUtils.getInteger(GalleryScreenActivity.this,
              normalCols ? R.integer.timelinescreen_timeline_num_columns : R.integer.timelinescreen_timeline_num_columns_landscape);
          int rowsPerCell = AppUtils.getInteger(GalleryScreenActivity.this,
              normalCols ? R.integer.timelinescreen_timeline_num_rows : R.integer.timelinescreen_timeline_num_rows_landscape);
          int amountTouch = AppUtils.getInteger(GalleryScreenActivity.this, R.integer.timelinescreen_cell_spacing);
          if (AppUtils.isTablet(GalleryScreenActivity.this)) {
            numColumns = AppUtils.getInteger(GalleryScreenActivity.this,
                normalCols ? R.integer.tablet_timelinescreen_timeline_num_columns : R.integer.tablet_timelinescreen_timeline_num_columns_landscape);
            rowsPerCell = AppUtils.getInteger(GalleryScreenActivity.this,
                normalCols ? R.integer.tablet_timelinescreen_timeline_num_rows : R.integer.tablet_timelinescreen_timeline_num_rows_landscape);
            amountTouch = AppUtils.getInteger(GalleryScreenActivity.this, R.integer.tablet_timelinescreen_cell_spacing);
          }
          // Each column gets an equal share of the width through integer division. Example: 1080
          // px over 4 columns gives a preferred size of 270.
          int prefSize = width / numColumns;

          // Create the item grid
          gridView = new PhotoCollectionLayout(GalleryScreenActivity.this, photoLoader, gallery,
              uiScheduler, null, null, prefSize, width, height, rowsPerCell, numColumns, amountTouch) {
            @Override
            public void onItemClicked(int index) {
              // Clicks resolve the index to a key and ignore positions without one. A single-photo
              // picker stores the key and closes. Selection or multi-pick toggles the key and
              // updates the count title. Otherwise the photo opens full screen.
              final String key = gallery.getPhotoKey(index);
              if (key == null) {
                return;
              }
              if (isSelectSinglePhotoRequest()) {
                ShoeboxData.setSelectedPhotoKey(key);
                // All done!
                finish();
              } else if (selector.selecting || isSelectMultiPhotoRequest()) {
                selector.toggleSelection(GalleryScreenActivity.this.gridView, key);
                refreshEmptyText();
              } else {
                // Open single photo view
                openSinglePhoto(index, key);
              }
            }

            @Override
            public boolean isSelectable() {
              return true;
            }

          };
          // The scroll and long-press runnables, the selector, and the header and footer providers
          // are all attached before the grid is added to the container. Click selection is turned
          // off, so taps go to onItemClicked.
          gridView.setCustomScrollRunnable(scrollAction);
          gridView.setCustomLongPressRunnable(longPressAction);
          gridView.setClickSelectionEnabled(false);
          gridView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
              LinearLayout.LayoutParams.MATCH_PARENT));
          gridView.setOnlyLoadInitialData(false);
          gridView.markInitialized();
          gridView.setHeaderContentProvider(headerProvider);
          gridView.setFooterContentProvider(footerProvider);
          gridView.setPhotoGridViewSelector(selector);
          gridView.setGridSize(width, height);

          // Add it to the screen
          if (gridContainer.getChildCount() > 0) {
            // Any earlier grid is removed so the container holds a single grid.
            gridContainer.removeAllViews();
          }
          gridContainer.addView(gridView);

          // Adjust scroll position and draw the gallery
          if (position >= 0) {
            // A saved position is restored with a scheduled update; otherwise the grid is fully
            // refreshed.
            gridView.scrollToPosition(position);
            gridView.gridView.scheduleUpdate();
          } else {
            gridView.gridView.refreshGrid();
          }

          // Update the proper scroll position state
          position = position == -1 ? 0 : position;
          // -1 becomes 0, so the scroll state treats a grid that has never scrolled as showing the
          // header row.
          int lastVisible = gridView.getLastVisiblePosition();
          updateScrollState(position, lastVisible);

          // Reload the header photo
          if (headerProvider != null) {
            // The header photo is requested first. Prefetch for the first 100 positions and
            // metadata for the first 200 are queued after it.
            headerProvider.loadHeaderPhoto();
          }

          // Enqueue the prefetch data immediately behind it
          photoLoader.enqueuePrefetch(gallery, 0, 100, true);

          // Retrieve metadata...
          photoLoader.enqueueMetadata(gallery, 0, 200, true);

          // Marking the build done here sends later resumes down the restore path below instead of
          // rebuilding.
          initialized = true;
        }

      });
      // Returning keeps the restore path from running before the posted build has created
      // gridView.
      return;
    }

    // If we have content
    if (gallery != null && gallery.total > 0) {

      // Scroll to the selected index if it's defined
      int selectedIndex = ShoeboxData.getSelectedIndex();
      // On later resumes, if the saved index from ShoeboxData lies outside the visible range, the
      // grid scrolls so that index sits near the middle. Example: index 40 with positions 10 to 19
      // visible gives 40 - 10/2 = 35.
      int firstVisible = gridView.getFirstVisiblePosition();
      int lastVisible = gridView.getLastVisiblePosition();
      boolean visible = selectedIndex != -1 && selectedIndex >= firstVisible && selectedIndex <= lastVisible;
      if (selectedIndex != -1 && !visible) {
        // Clamped at 0, so index 3 with 10 rows visible scrolls to 0 rather than -2.
        final int lastScrolledPosition = Math.max(0, selectedIndex - ((lastVisible - firstVisible + 1) / 2));
        gridView.postDelayed(new Runnable() {
          @Override
          public void run() {
            gridView.scrollToPosition(lastScrolledPosition);
          }
        }, 12L);
      }

      // The header refresh, grid update and menu invalidation run on every later resume that has
      // content.
      refreshHeader();
      gridView.gridView.scheduleUpdate();
      super.invalidateOptionsMenu();

      // Possibly update layout if we changed orientations from earlier ...
      int newOrientation = getResources().getConfiguration().orientation;
      // Catches a rotation that happened while another screen was on top; openSinglePhoto records
      // the orientation before leaving.
      if (orientation != newOrientation) {
        orientation = newOrientation;
        gridView.invalidate();
      }

    } else {
      // If we have no photos, then do not show anything
      finish();
    }
  }

  /**
   * Whether the gallery uses the custom finish transition.
   */
  @Override
  public boolean useCustomFinishTransition() {
    return !defaultClose && super.useCustomFinishTransition();
  }

  @Override
  public void onDestroy() {
    // Unhooks the listeners and cancels the retry and pending image requests. It then nulls the
    // references held by the header and footer, marking each released so a repeated pass skips it.
    super.onDestroy();
    if (pushNotifications != null) {
      pushNotifications = null;
    }
    if (photoLoader != null) {
      photoLoader.removeListener(this);
    }
    if (analyticsTracker != null) {
      analyticsTracker.removeListener(this);
    }
    if (galleryView != null) {
      galleryView.removeCallbacks(connectionRetryRunnable);
    }
    // Shut down worker
    if (uiScheduler != null) {
      uiScheduler.cancelPendingRequests();
      uiScheduler = null;
    }
    // Release the references held by the header and footer
    if (headerProvider != null && !headerProvider.released) {
      GalleryHeaderAdapter header = headerProvider;
      if (header.photoCollection != null) {
        header.photoCollection = null;
      }
      if (header.activity != null) {
        header.activity = null;
      }
      if (header.imageLoader != null) {
        header.imageLoader = null;
      }
      header.released = true;
    }
    if (footerProvider != null && !footerProvider.released) {
      GalleryFooterProvider footer = footerProvider;
      if (footer.activity != null) {
        footer.activity = null;
      }
      if (footer.photoCache != null) {
        footer.photoCache = null;
      }
      if (footer.apiClient != null) {
        footer.apiClient = null;
      }
      if (footer.collection != null) {
        footer.collection = null;
      }
      footer.released = true;
    }
    // A grid that is not released yet is released before the shared state is reset.
    if (gridView != null && !gridView.gridView.released) {
      gridView.releaseGrid();
    }
    // Clears the shared album and resets the selected index to -1, so the next screen does not
    // start from a stale position.
    ShoeboxData.setCurrentAlbum(null);
    ShoeboxData.setSelectedIndex(-1);
  }

  /** Photo grid handling */

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Make sure the grid layout was properly initialized first
    if (gridView == null) {
      // Before the grid is built there is nothing to relayout; the later build in onResume reads
      // the current orientation itself.
      return;
    }
    int configOrientation = newConfig.orientation;
    if (configOrientation == orientation) {
      return;
    }

    // Update grid view (orientation, scroll, number of items)
    orientation = configOrientation;
    gridView.setGridOrientation(orientation);
    boolean normalCols = orientation == Configuration.ORIENTATION_PORTRAIT;
    // Takes the phone column count for the new orientation; on tablets the tablet count replaces
    // it as the maximum.
    int cols = AppUtils.getInteger(this, normalCols ? R.integer.timelinescreen_timeline_num_columns : R.integer.timelinescreen_timeline_num_columns_landscape);
    int maxCols = AppUtils.isTablet(this)
        ? AppUtils.getInteger(this, normalCols ? R.integer.tablet_timelinescreen_timeline_num_columns : R.integer.tablet_timelinescreen_timeline_num_columns_landscape)
        : cols;
    gridView.setMaxCols(maxCols);

    // Give the transition enough time to complete
    galleryView.postDelayed(new Runnable() {

      @Override
      public void run() {
        // Sizes are read after 390 ms, so the rotated layout has its new width and height before
        // the grid resizes and the scroll state updates.
        int width = galleryView.getWidth();
        int height = galleryView.getHeight();
        gridView.setGridSize(width, height);
        int firstVisible = gridView.getFirstVisiblePosition();
        int lastVisible = gridView.getLastVisiblePosition();
        updateScrollState(firstVisible, lastVisible);
      }
    }, 390L);

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Share activity results are passed to the selector along with the grid.
    if (selector != null) {
      selector.onShareResult(gridView, requestCode, resultCode);
    }
  }

  /** Events */

  @Override
  public void onEndTransaction(String id) {
    // Events for other sets are filtered out by key. The header reloads only when the set has no
    // cover.
    if (!isCurrentGallery(id)) {
      return;
    }
    // Reload the header photo unless the gallery has a cover
    if (headerProvider != null && !gallery.hasCover()) {
      headerProvider.loadHeaderPhoto();
    }
  }

  @Override
  public void onPhotoMetadata(String id, int updated, String error) {
    if (!isCurrentGallery(id)) {
      return;
    }
  }

  @Override
  public void onPhotoAvailable(String key, PhotoSize size) {
    super.onPhotoAvailable(key, size);
    if (headerProvider == null) {
      return;
    }
    // Large sizes may change the header photo. If the key matches the one pickRandomPhoto returns
    // now, the header photo reloads; otherwise the header refreshes only if it changed. Smaller
    // sizes refresh the header only for photos in this set.
    boolean coverChanged = size == PhotoSize.ORIGINAL || size == PhotoSize.FULLSCREEN;
    if (coverChanged) {
      String coverKey = gallery.pickRandomPhoto();
      if (coverKey != null && coverKey.equals(key)) {
        headerProvider.loadHeaderPhoto();
      } else {
        refreshHeader();
      }
    } else if (gallery.contains(key)) {
      refreshHeader();
    }
  }

  @Override
  public void onMultiDelete(String[] keys, boolean finished) {
    super.onMultiDelete(keys, finished);
    // Multi-delete passes -1, so a failure shows no message; either result goes to the
    // refresh-or-close check.
    handleMediaFailure(finished, -1);
  }

  @Override
  public void onPhotoDelete(String key, boolean finished) {
    super.onPhotoDelete(key, finished);
    handleMediaFailure(finished, R.string.status_delete_photo_failed);
  }

  @Override
  public void onPhotoRemove(String key, boolean finished) {
    super.onPhotoRemove(key, finished);
    handleMediaFailure(finished, R.string.status_remove_photo_failed);
  }

  @Override
  public void onGalleryRename(final String albumKey, final String newName, final boolean finished) {
    // Only renames of this gallery are handled. The UI changes are posted to galleryView so the
    // views are touched on the UI thread.
    if (!albumKey.equals(gallery.key)) {
      return;
    }
    galleryView.post(new Runnable() {
      @Override
      public void run() {
        if (!finished) {
          Toast.makeText(GalleryScreenActivity.this, "Error renaming album. Try again later." , Toast.LENGTH_SHORT).show();
        } else {
          // A successful rename updates both the header title and the action bar title.
          headerProvider.headerHolder.setTitle(newName);
          updateTitle(newName, false);
        }
      }
    });
  }

  @Override
  public void onGalleryDelete(final String albumKey, final boolean success) {
    // A successful delete of this album closes the screen; a failure shows a toast.
    if (!albumKey.equals(gallery.key)) {
      return;
    }
    galleryView.post(new Runnable() {
      @Override
      public void run() {
        if (!success) {
          Toast.makeText(GalleryScreenActivity.this, "Error deleting album. Try again later." , Toast.LENGTH_SHORT).show();
        } else {
          finish();
        }
      }
    });
  }

  /** Handling done by EVENTS */

  private void handleMediaFailure(boolean success, final int errorId) {
    // A failure with a message id shows that message. Every other case, success included,
    // refreshes the header while photos remain, or closes the screen once the set is empty.
    if (!success && errorId != -1) {
      galleryView.post(new Runnable() {

        @Override
        public void run() {
          String errorMsg = getResources().getString(errorId);
          Toast.makeText(GalleryScreenActivity.this, errorMsg, Toast.LENGTH_SHORT).show();
        }
      });
    } else {
      // If a successful operation results in no more photos in the gallery,
      // pop back.
      if (gallery != null && gallery.total > 0) {
        refreshHeader();
      } else if (gallery != null) {
        finish();
      }
    }
  }

  private boolean isCurrentGallery(String albumKey) {
    // Matches by key, and returns false when no gallery is set.
    return gallery != null && gallery.key.equals(albumKey);
  }

  private void refreshHeader() {
    if (headerProvider != null) {
      headerProvider.refreshIfChanged();
    }
  }

  /** Scroll state handling (header collapse, action bar color change) */
  private void updateScrollState(int firstVisible, int lastVisible) {

    // If there's nothing visible, then do not update anything!
    if (lastVisible == -1) {
      // -1 as the last visible position means nothing is laid out yet, so neither the title nor
      // the header is touched.
      return;
    }

    // Choose whether we're using the smart title, or the gallery name
    if (gallery != null) {
      // While selecting photos, the title shows the selection
      if (isSelectPhotoRequest() || selector.selecting) {
        // Picker or selection mode hands the title to refreshEmptyText, which changes it only
        // while selecting.
        refreshEmptyText();
      } else {
        // Sets without a date format show their own title; dated sets show the date range of the
        // visible photos.
        boolean hasDates = gallery.dateFormat != null;
        if (!hasDates) {
          updateTitle(gallery.getTitle(), false);
        } else {
          // Take into account the header and footer
          int totalCount = gridView.getItemCount();
          int adjustedFirstVisible = firstVisible;
          if (headerProvider != null) {
            // With a header present, one is subtracted from the first position, and both ends are
            // capped at totalCount - 3. Example: with 10 items, positions 5 and 9 become photo
            // indices 4 and 7.
            adjustedFirstVisible = Math.max(firstVisible - 1, 0);
            adjustedFirstVisible = Math.min(adjustedFirstVisible, totalCount - 3);
          }
          int adjustedLastVisible = lastVisible;
          if (footerProvider != null) {
            adjustedLastVisible = Math.min(lastVisible, totalCount - 3);
          }
          String firstKey = gallery.getPhotoKey(adjustedFirstVisible);
          String lastKey = gallery.getPhotoKey(adjustedLastVisible);
          MediaItem firstPhoto = firstKey != null ? photoLoader.getPhoto(firstKey) : null;
          MediaItem lastPhoto = lastKey != null ? photoLoader.getPhoto(lastKey) : null;
          // Photo timestamps are scaled by 1000 before formatting.
          String firstDate = firstPhoto != null ? gallery.formatDate(firstPhoto.timestamp * 1000L) : null;
          String lastDate = lastPhoto != null ? gallery.formatDate(lastPhoto.timestamp * 1000L) : null;
          String title = null;
          // Two different dates give "A - B", and equal dates or a missing last date show one
          // date. With no first date, the title is a loading or not-connected string, chosen by
          // connectivity.
          if (firstDate != null && lastDate != null && !firstDate.equals(lastDate)) {
            titleBuilder.setLength(0);
            titleBuilder.append(firstDate).append(" - ").append(lastDate);
            title = titleBuilder.toString();
          } else if (firstDate != null) {
            title = firstDate;
          } else {
            boolean online = AppUtils.isOnline(this);
            Resources r = getResources();
            title = online ? r.getString(R.string.activity_title_content_loading) : r.getString(R.string.activity_title_not_connected);
          }
          // Update the 'loading' indicator
          updateTitle(title, firstDate == null || lastDate == null);
          // Try again later if the photo keys were not loaded yet
          boolean retrievingNextPage = pushNotifications != null && (firstKey == null || lastKey == null);
          // The loading indicator shows when either date is missing. If a key is missing, the
          // scroll update reruns after 950 ms, replacing any pending rerun. pushNotifications is
          // null after onDestroy, which stops this retry.
          if (retrievingNextPage) {
            gridView.removeCallbacks(scrollAction);
            gridView.postDelayed(scrollAction, 950L);
          }
        }
      }
    }

    // Now handle the header scrolling
    if (headerProvider == null) {
      return;
    }

    // Bottom edge of the header row and the resulting action bar alpha
    int headerBottom;
    int alpha;

    // Adjust only if the top view is the header and we're not selecting
    if (firstVisible == 0 && !selector.selecting) {
      // The header fade applies only with the header at the top and no selection. Otherwise
      // headerBottom is 0 and the action bar is opaque.
      int visibleTopY = gridView.getFirstVisibleItemTop();
      if (visibleTopY != -1) {
        headerBottom = visibleTopY + gridView.getFirstVisibleItemHeight();
      } else {
        headerBottom = -1;
      }
      int headerHeight = headerProvider.headerHeight;
      // alpha maps how far the header bottom sits below the action bar onto 0..255. Example:
      // header height 400, bar 56 and offset 16 give a divisor of 360. A header bottom of 400
      // gives 360*100/360 = 100 and alpha 0; a bottom of 220 gives 50 and alpha 127; a bottom of
      // 40 or less, including -1, gives 255.
      int marginOffset = AppUtils.getDimensionPx(this,
          R.dimen.homescreen_header_title_margin_offset);

      // The action bar fades in as the header scrolls underneath it
      alpha = (100 - Math.max(headerBottom - actionBarSize + marginOffset, 0) * 100
          / (headerHeight - (actionBarSize - marginOffset))) * 0xff / 100;
    } else {
      headerBottom = 0;
      alpha = 0xff;
    }

    // Update the alpha channel of the action bar background
    actionBarBackground.setAlphaSafe(alpha);

    // The header title fades out as the action bar fades in
    GalleryHeaderAdapter header = headerProvider;
    // The title's alpha is the inverse of the bar's, placed in the top byte over the title's own
    // RGB. Example: bar alpha 127 gives 128, so white text becomes 0x80ffffff.
    int invertAlpha = 0xff - alpha;
    int pureAlpha = invertAlpha << 24;
    int baseColor = header.headerHolder != null ? header.headerHolder.titleView.getTextColors().getDefaultColor() : 0xffffffff;
    int pureColor = baseColor & 0x00ffffff;
    int textColor = pureAlpha | pureColor;
    if (header.headerHolder != null) {
      header.headerHolder.titleView.setTextColor(textColor);
    }

    // Show the action bar title once the header title has scrolled under it
    int shownMargin = headerTitleMarginBottom;
    // The selection toolbar is wanted once the gap between the header bottom and the bars drops
    // below the title margin minus half the title height. Example: header bottom 200, bar 56 and
    // status bar 24 give a gap of 120; with margin 40 and title height 40 the limit is 20, so the
    // normal toolbar stays. Without a header holder, titleHeight is -1 and -1/2 is 0.
    int titleHeight = header.headerHolder != null ? header.headerHolder.titleView.getHeight() : -1;
    int actualTitleGap = headerBottom - actionBarSize - statusBarHeight;
    int fullMargin = shownMargin - (titleHeight / 2);
    boolean selectionModeDesired = (actualTitleGap - fullMargin) < 0;
    if (selectionMode != selectionModeDesired) {
      // Toolbars are swapped only when the wanted state changes, and the saved menu is rebuilt so
      // its items and icons match the new toolbar.
      selectionMode = selectionModeDesired;

      // Update the list of displayed items
      if (selectionMode) {
        selectionToolbar.setVisibility(View.VISIBLE);
        normalToolbar.setVisibility(View.INVISIBLE);
        setSupportActionBar(selectionToolbar);
      } else {
        normalToolbar.setVisibility(View.VISIBLE);
        selectionToolbar.setVisibility(View.INVISIBLE);
        setSupportActionBar(normalToolbar);
      }

      if (optionsMenu != null) {
        optionsMenu.clear();
        onCreateOptionsMenu(optionsMenu);
        onPrepareOptionsMenu(optionsMenu);
      }

    }

    // And this just toggles the visibility of the header title, to avoid
    // unnecessary shifts
    int currentVis = header.headerHolder != null ? header.headerHolder.titleView.getVisibility() : -1;
    int updateVis = selectionModeDesired ? View.INVISIBLE : View.VISIBLE;
    if (currentVis != updateVis) {
      if (header.headerHolder != null) {
        header.headerHolder.titleView.setVisibility(updateVis);
      }
    }

    // Update the background as well
    if (!CompatColorDrawable.isAlphaSupported()) {
      // Without alpha support, the background jumps between the two fixed drawables at the same
      // point where the toolbars swap.
      CompatColorDrawable bg = selectionModeDesired ? opaqueBackground : transparentBackground;
      getSupportActionBar().setBackgroundDrawable(bg);
    }

  }

  final void refreshEmptyText() {
    // While selecting, the title shows how many photos are selected
    if (!selector.selecting) {
      return;
    }
    // Schedule this at the end of the message queue
    galleryView.post(new Runnable() {
      public void run() {
        Resources res = getResources();
        // Title priority: the default empty-selection string, replaced by a picker title, replaced
        // in turn by the formatted count once at least one photo is selected.
        String title = res.getString(R.string.galleryscreen_select_photos_empty);
        if (isSelectSinglePhotoRequest()) {
          title = "Select Photo";
        } else if (isSelectMultiPhotoRequest()) {
          title = "Select Photos";
        }
        int selectedCount = selector.selectedCount();
        if (selectedCount > 0) {
          title = res.getString(R.string.galleryscreen_selected_photos, selectedCount);
        }
        updateTitle(title, false);
      }
    });
  }

  private void updateTitle(String title, boolean indicator) {
    // A null title leaves the text as it is. Each changed part posts its runnable to
    // actionBarProgress after removing any pending one, so at most one of each is queued and it
    // applies the latest value.
    boolean titleSame = title == null || title.equals(titleText);
    boolean indSame = loadingVisible == indicator;
    if (titleSame && indSame) {
      return;
    }
    // Update title text
    if (!titleSame) {
      titleText = title;
      actionBarProgress.removeCallbacks(titleUpdater);
      actionBarProgress.post(titleUpdater);
    }
    // Update loading indicator
    if (!indSame) {
      loadingVisible = indicator;
      actionBarProgress.removeCallbacks(loadingUpdater);
      actionBarProgress.post(loadingUpdater);
    }
  }

  private void openSinglePhoto(int position, String key) {
    // ShoeboxData receives the index and this set before the single photo screen starts; the
    // initialIndex extra carries the same position.
    ShoeboxData.setSelectedIndex(position);
    ShoeboxData.setCurrentCollection(gallery);
    Intent intent = new Intent(this, SinglePhotoScreenActivity.class);
    AppUtils.setAnalyticsName(intent, "Sharing-Gallery");

    // Request the tiny version if it is not cached yet
    if (key != null && !photoLoader.hasPhoto(key, PhotoSize.TINY)) {
      // Queues the tiny size of a photo that is not yet cached at that size.
      photoLoader.enqueuePhoto(gallery, key, PhotoSize.TINY, true);
    }

    // Remember the current orientation
    orientation = getResources().getConfiguration().orientation;

    // Actually add the index to our information bundle...
    Bundle config = new Bundle();
    config.putInt("initialIndex", position);
    intent.putExtras(config);
    startActivityWithNoAnimation(intent);
  }

  @Override
  public boolean isGalleryScreen() {
    return true;
  }

  /**
   * Helper class to support long press selection and photo selection in the
   * gallery grid.
   */

  final class GallerySelectionHelper extends PhotoSelection {

    @Override
    public Context getContext() {
      return GalleryScreenActivity.this;
    }

    /**
     * Rebuilding the saved menu when selection starts swaps in the selection items.
     */
    @Override
    public void onSelectionStarted() {
      if (optionsMenu != null) {
        optionsMenu.clear();
        onCreateOptionsMenu(optionsMenu);
        onPrepareOptionsMenu(optionsMenu);
      }
    }

    /**
     * Any selection change reruns the scroll state, which updates the count title, and then
     * redraws the labels.
     */
    @Override
    public void onSelectionUpdated() {
      // Update any relevant scroll state
      int firstVisible = gridView.getFirstVisiblePosition();
      int lastVisible = gridView.getLastVisiblePosition();
      updateScrollState(firstVisible, lastVisible);

      // Redraw the whole grid
      gridView.refreshLabels();
    }

    @Override
    public PhotoSet getCollection() {
      return gallery;
    }

    @Override
    public void clearSelection() {
      super.clearSelection();
      // After the base clear, canShare is reset only when selection has ended, so clearing within
      // a selection keeps multi-delete available.
      if (!selecting) {
        canShare = false;
      }
    }

    @Override
    public void onSelectionChanged(String photoId) {
      // Search the collection
      int position = gallery.indexOf(photoId);
      // Do a piecemeal refresh of the grid
      gridView.selectItem(position);
      // Only the changed position is re-selected before the labels are redrawn.
      gridView.refreshLabels();
    }
  }
}
