/*
 * A shared base activity for the app's screens that ties the activity lifecycle to the sync
 * service, the user's preferences, the screen orientation lock, analytics and a photo-picking
 * flow. onCreate reads the selection flags from the launching intent, and
 * checkAndAddSelectionIntentExtras copies them onto every activity started through this class, so
 * the picking mode carries from screen to screen. onResume binds the sync service, registers a
 * preference listener and re-runs photo selection and bottom-navigation setup; onDestroy releases
 * these bindings and the orientation observer. In picking mode, the home screen copies the chosen
 * photos to files on a background thread, and the select-photo screen returns content URIs for
 * those files as its result. The static _selectPhotosInitDone flag is shared by every instance and
 * tracks where that flow stands, while API errors are sent to overridable hooks that do nothing by
 * default.
 */
package com.milelix.shoebox;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.widget.ShareActionProvider;
import android.view.MenuItem;

import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.FacetSummary;
import com.milelix.shoebox.cache.GalleryList;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.SocialConnections;
import com.milelix.shoebox.cache.Triple;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.provider.SelectPhotoContentProvider;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.login.LaunchScreenActivity;
import com.milelix.shoebox.ui.timeline.TimelineScreenActivity;
import com.facebook.k;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import io.branch.referral.Branch;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Subclasses set behaviour through the screen predicates this class calls (isHomeScreen,
 * isSelectPhotoScreen, isProfileScreen, isSinglePhotoScreen) and through the overridable hooks,
 * most of which do nothing here.
 */
public abstract class ShoeboxBaseActivity extends ChromecastShoeboxActivity
                                          implements ShoeboxApiClient.ApiListener,
                                                     DataManager.DataListener,
                                                     PhotoCache.PhotoCacheListener {
  private static final String TAG = "d";

  /**
   * Broadcast actions sent to switch tabs without starting a new activity; a receiver has to match
   * these exact strings.
   */
  public static final String OPEN_TIMELINE_TAB = "open_tab:com.milelix.shoebox.ui.timeline";
  public static final String OPEN_PROFILE_TAB = "open_tab:com.milelix.shoebox.ui.profile";

  /**
   * currentTab returns one of these values, and selectedNavItem maps it to a bottom-navigation
   * menu id.
   */
  public enum NavTab { HOME, TIMELINE, ME }

  /**
   * Created and registered lazily by checkAndEnforceOrientationLock the first time a new
   * orientation must be requested; unregistered and cleared in onDestroy.
   */
  private ContentObserver _orientationContentObserver;
  /**
   * Set by bindAndRequestStatus on the first onResume and reused on later resumes to send the
   * foreground state; logout passes it to cancelSync and onDestroy unbinds it.
   */
  private ServiceConnection _serviceConnection;
  private PreferenceListener _preferencesListener;
  /**
   * If set, onDestroy sends requestStop on it before unbinding it.
   */
  private ServiceConnection _uploadStatusServiceConnection;
  /**
   * Last configuration orientation seen, refreshed in onCreate, onPause and
   * onConfigurationChanged; the lock pins the screen to this value when auto-rotate is off.
   */
  private int _orientation;
  /**
   * Orientation the activity requested before any lock was applied, restored when auto-rotate is
   * on.
   */
  private int _initialRequestedOrientation;
  private int _currentRequestedOrientation;
  /**
   * Set when the first orientation request is made; on the single-photo screen it stops any later
   * request from this class.
   */
  private boolean _avoidEndlessOrientationLoop;
  /**
   * Keeps setupBottomNavigationBar, which runs on every resume, from setting up the view more than
   * once per instance.
   */
  private boolean _bottomNavInitDone;
  /**
   * Static, so one value is shared by all activities built on this class: the home screen sets it
   * when picking starts, and a select-photo screen that later finds no chosen photo clears it and
   * cancels.
   */
  private static boolean _selectPhotosInitDone;
  /**
   * True from the moment the gathering dialog is shown until the worker thread finishes; while
   * set, handlePhotoSelection does nothing.
   */
  private boolean _downloadDialogShowing;
  /**
   * These four flags come from the launching intent and are forwarded to every activity started
   * through this class.
   */
  private boolean _selectSinglePhotoRequest;
  private boolean _selectMultiPhotoRequest;
  private boolean _fbMessengerPickRequest;
  private boolean _fbMessengerOpenRequest;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Intent intent = getIntent();
    // Each extra defaults to false, so an intent without it is a normal launch.
    _selectSinglePhotoRequest = intent.getBooleanExtra("selectPhoto", false);
    _selectMultiPhotoRequest = intent.getBooleanExtra("selectMultiPhoto", false);
    _fbMessengerPickRequest = intent.getBooleanExtra("messengerPick", false);
    _fbMessengerOpenRequest = intent.getBooleanExtra("messengerOpen", false);

    // Production means the app is not debuggable; debug builds skip all analytics and SDK setup.
    if (isProductionBuild()) {
      k.c(this);

      HashMap<String, String> googleAnalyticsConfig = new HashMap<String, String>();
      try {
        GoogleAnalytics.getInstance(this).enableAutoActivityReports(getApplication());

        // Any data URI on the launching intent is sent as campaign parameters in an event hit.
        Uri campaignUri = intent.getData();
        if (campaignUri != null) {
          Tracker tracker = AppUtils.getAnalyticsTracker(this);
          tracker.send(new HitBuilders.EventBuilder().setCampaignParamsFromUrl(campaignUri.toString()).build());
        }
      } catch (Exception e) {
        StringBuilder message = new StringBuilder("google analytics error: ");
        message.append(e.getMessage());
      }
    }

    // The initial request is saved before the lock can change it; checkAndEnforceOrientationLock
    // restores this value when auto-rotate is on.
    _initialRequestedOrientation = getRequestedOrientation();
    _currentRequestedOrientation = _initialRequestedOrientation;
    Configuration config = getResources().getConfiguration();
    _orientation = config.orientation;
    checkAndEnforceOrientationLock();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Unregisters the preference listener and unbinds any sync connection it opened, then drops it
    // so a new instance would register again.
    if (_preferencesListener != null) {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      prefs.unregisterOnSharedPreferenceChangeListener(_preferencesListener);

      if (_preferencesListener.syncConnection != null) {
        unbindService(_preferencesListener.syncConnection);
        _preferencesListener.syncConnection = null;
      }

      _preferencesListener = null;
    }

    // The stop request is sent while the connection is still bound, before unbindService.
    if (_uploadStatusServiceConnection != null) {
      ShoeboxSyncService.requestStop(_uploadStatusServiceConnection);
      unbindService(_uploadStatusServiceConnection);
      _uploadStatusServiceConnection = null;
    }

    if (_serviceConnection != null) {
      unbindService(_serviceConnection);
      _serviceConnection = null;
    }

    if (_orientationContentObserver != null) {
      getContentResolver().unregisterContentObserver(_orientationContentObserver);
      _orientationContentObserver = null;
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Sign-in is requested on every start, including each return to a screen that was already
    // created.
    DataManager.getInstance(this).signIn();

    if (isProductionBuild()) {
      try {
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
      } catch (Exception e) {
        StringBuilder message = new StringBuilder("google analytics error: ");
        message.append(e.getMessage());
      }
    }
  }

  @Override
  public void onStop() {
    super.onStop();

    if (isProductionBuild()) {
      try {
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
      } catch (Exception e) {
        StringBuilder message = new StringBuilder("google analytics error: ");
        message.append(e.getMessage());
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saving the orientation here means the lock check on the next resume compares against the
    // orientation the user left with.
    Configuration config = getResources().getConfiguration();
    _orientation = config.orientation;

    // Tells the sync service the app left the foreground; onResume sends true on the same
    // connection.
    if (_serviceConnection != null) {
      ShoeboxSyncService.sendForegroundPref(_serviceConnection, false);
    }

    if (isProductionBuild()) {
      com.facebook.a.a_2.b(this, AppUtils.getFacebookAppId(this));
    }
  }

  @Override
  public void onResume() {
    super.onResume();

    // With an upload pending, logout runs and the rest of resume is skipped; on screens other than
    // home, logout just finishes the activity.
    if (ShoeboxData.hasPendingUpload()) {
      logout();
      return;
    }

    // The first resume binds the service and asks for status; later resumes only report the
    // foreground state.
    if (_serviceConnection == null) {
      _serviceConnection = ShoeboxSyncService.bindAndRequestStatus(this);
    } else {
      ShoeboxSyncService.sendForegroundPref(_serviceConnection, true);
    }

    // The same listener is registered on both the default preferences and the app preferences, and
    // only once per instance.
    if (_preferencesListener == null) {
      _preferencesListener = new PreferenceListener();

      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
      SharedPreferences subsPrefs = AppUtils.getAppPreferences(this);

      prefs.registerOnSharedPreferenceChangeListener(_preferencesListener);
      subsPrefs.registerOnSharedPreferenceChangeListener(_preferencesListener);
    }

    if (!k.a()) {
      k.a(getApplicationContext());
    }

    if (isProductionBuild()) {
      com.facebook.a.a_2.a(this, AppUtils.getFacebookAppId(this));
    }

    // Auto-rotate may have changed while the activity was paused, so the lock is checked again.
    checkAndEnforceOrientationLock();

    // Both run on every resume; photo selection decides from the current chosen-photo keys whether
    // to return a result or finish.
    handlePhotoSelection();
    setupBottomNavigationBar();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    // The new orientation is recorded before the lock is applied, so a locked screen is pinned to
    // the orientation it just reached.
    int orientation = newConfig.orientation;
    boolean changed = _orientation != orientation;
    if (changed) {
      _orientation = orientation;
    }

    checkAndEnforceOrientationLock();
  }

  /**
   * The finish animation is chosen in finish: a slide to the top if this returns true, otherwise a
   * right slide for non-home screens without a bottom bar, no animation for non-home screens with
   * one, and the default on the home screen.
   */
  protected boolean useCustomFinishTransitionSlideTop() {
    return false;
  }

  protected boolean useCustomFinishTransition() {
    return !isHomeScreen() && !isBottomNavigationBarEnabled();
  }

  protected boolean useEmptyFinishTransition() {
    return !isHomeScreen() && isBottomNavigationBarEnabled();
  }

  protected boolean isBottomNavigationBarEnabled() {
    return false;
  }

  /**
   * Screens with a bottom bar override this; otherwise the Home item is marked as selected.
   */
  protected NavTab currentTab() {
    return NavTab.HOME;
  }

  /**
   * This and the other empty hooks below are override points; onApiError and the onApi* callbacks
   * send work to them.
   */
  protected void onAuthenticationError() {
  }

  protected void onCacheReady() {
  }

  @Override
  public void onConnectedServicesUpdate(SocialConnections connections) {
  }

  protected void onConnectionError(int errorCode) {
  }

  @Override
  public void onCountInfoUpdate(Triple counts, boolean isFollowee) {
  }

  @Override
  public void onEndTransaction(String storyId) {
  }

  @Override
  public void onGalleryDelete(String galleryId, boolean inTransaction) {
  }

  @Override
  public void onGalleryInfoUpdate(GalleryList galleries) {
  }

  @Override
  public void onGalleryRename(String newName, String galleryId, boolean inTransaction) {
  }

  @Override
  public void onHomefeedUpdate(int pageOffset, int totalPages, List<StoryPreview> previews, boolean appending, boolean fromCache) {
  }

  protected void onMetadataInvalidated() {
  }

  @Override
  public void onMultiDelete(String[] photoIds, boolean inTransaction) {
  }

  protected void onNewAccountCreated(String invitedBy) {
  }

  @Override
  public void onPhotoAvailable(String photoId, PhotoSize size) {
  }

  @Override
  public void onPhotoCollectionInfoUpdate(FacetSummary summary) {
  }

  @Override
  public void onPhotoDelete(String photoId, boolean inTransaction) {
  }

  public void onPhotoInsert(String photoId, int originalFacetId, String newFacetId, boolean inTransaction) {
  }

  @Override
  public void onPhotoMetadata(String id, int photoExists, String uploadUrl) {
  }

  @Override
  public void onPhotoRemove(String photoId, boolean inTransaction) {
  }

  @Override
  public void onPrefetchDone(String userName) {
  }

  protected void onRateLimitError() {
  }

  @Override
  public void onServiceConnected(SocialConnections.SocialProvider provider, boolean success) {
  }

  public void onServiceDisconnected(SocialConnections.SocialProvider provider, boolean success) {
  }

  protected void onServiceError() {
  }

  @Override
  public void onStartTransaction(String storyId) {
  }

  @Override
  public void onStoryPreviewUpdate(StoryPreview oldPreview, StoryPreview newPreview) {
  }

  @Override
  public void onStoryUpdate(Story updatedStory) {
  }

  public boolean onShareTargetSelected(ShareActionProvider item, Intent intent) {
    return false;
  }

  protected void onUnknownError() {
  }

  protected void onUpgradeRequiredError() {
  }

  @Override
  public void onUserInfoUpdate(UserQuota subscriptionInfo) {
  }

  @Override
  public void onApiError(int errorCode) {
    // Codes 4 to 8 each go to their own hook; any other code, for example 3, goes to
    // onConnectionError(3).
    switch (errorCode) {
      case 4:
        onAuthenticationError();
        break;
      case 8:
        onRateLimitError();
        break;
      case 5:
        onUpgradeRequiredError();
        break;
      case 7:
        onServiceError();
        break;
      case 6:
        onUnknownError();
        break;
      default:
        onConnectionError(errorCode);
        break;
    }
  }

  @Override
  public void onApiCacheReady() {
    // The API callbacks in this group pass straight through to the protected hooks so that
    // subclasses override only those.
    onCacheReady();
  }

  public void onApiMetadataInvalidated() {
    onMetadataInvalidated();
  }

  @Override
  public void onApiNewAccount(String invitedBy) {
    onNewAccountCreated(invitedBy);
  }

  @Override
  public void startActivity(Intent intent) {
    // Every start through this class forwards the selection flags, so a new screen opened during
    // picking stays in picking mode.
    checkAndAddSelectionIntentExtras(intent);
    super.startActivity(intent);
  }

  public void startActivityWithSlideLeftAnimation(Intent intent) {
    checkAndAddSelectionIntentExtras(intent);

    // The enter and exit animations go in an options bundle; the three other animated start
    // methods below follow the same pattern with different animations.
    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeCustomAnimation(
        this, R.anim.slide_in_left, R.anim.slide_out_left);
    android.support.v4.app.ActivityCompat.startActivity(this, intent, options.toBundle());
  }

  public void startActivityWithSlideRightAnimation(Intent intent) {
    checkAndAddSelectionIntentExtras(intent);

    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeCustomAnimation(
        this, R.anim.slide_in_right, R.anim.slide_out_right);
    android.support.v4.app.ActivityCompat.startActivity(this, intent, options.toBundle());
  }

  public void startActivityWithBottomSlideAnimation(Intent intent) {
    checkAndAddSelectionIntentExtras(intent);

    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeCustomAnimation(
        this, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    android.support.v4.app.ActivityCompat.startActivity(this, intent, options.toBundle());
  }

  public void startActivityWithNoAnimation(Intent intent) {
    checkAndAddSelectionIntentExtras(intent);

    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeCustomAnimation(
        this, R.anim.empty, R.anim.empty);
    android.support.v4.app.ActivityCompat.startActivity(this, intent, options.toBundle());
  }

  /**
   * Same as the bottom-slide start, but the started activity reports back to onActivityResult with
   * requestCode.
   */
  public void startActivityForResultWithBottomSlideAnimation(Intent intent, int requestCode) {
    checkAndAddSelectionIntentExtras(intent);

    android.support.v4.app.ActivityOptionsCompat options = android.support.v4.app.ActivityOptionsCompat.makeCustomAnimation(
        this, R.anim.slide_in_bottom, R.anim.slide_out_bottom);
    android.support.v4.app.ActivityCompat.startActivityForResult(this, intent, requestCode, options.toBundle());
  }

  public void requestShowTimeline() {
    // Opens the timeline as its own activity with the customClose extra, not as a tab switch.
    showTimelineScreen(true);
  }

  @Override
  public void finish() {
    // overridePendingTransition is called right after super.finish, and only the first rule that
    // matches applies.
    super.finish();

    if (useCustomFinishTransitionSlideTop()) {
      overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_top);
    } else if (useCustomFinishTransition()) {
      overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right);
    } else if (useEmptyFinishTransition()) {
      overridePendingTransition(R.anim.empty, R.anim.empty);
    }
  }

  public boolean isSelectSinglePhotoRequest() {
    return _selectSinglePhotoRequest;
  }

  public boolean isSelectMultiPhotoRequest() {
    return _selectMultiPhotoRequest;
  }

  /**
   * True when either picking flag came in on the launching intent.
   */
  public boolean isSelectPhotoRequest() {
    return isSelectSinglePhotoRequest() || isSelectMultiPhotoRequest();
  }

  protected boolean isFacebookMessengerPickRequest() {
    return _fbMessengerPickRequest;
  }

  protected boolean isFacebookMessengerOpenRequest() {
    return _fbMessengerOpenRequest;
  }

  /**
   * True for a pick request or an open request; handlePhotoSelection sends both to the messenger
   * path.
   */
  public boolean isFacebookMessengerRequest() {
    return isFacebookMessengerPickRequest() || isFacebookMessengerOpenRequest();
  }

  protected void showHomeScreen() {
    // On the home screen this does nothing; on any other screen it finishes the activity.
    if (!isHomeScreen()) {
      finish();
    }
  }

  protected void showTimelineScreen(boolean customClose) {
    Intent intent = new Intent(this, TimelineScreenActivity.class);
    // With customClose a new timeline activity slides in from the left; without it the timeline
    // tab is opened by broadcast.
    if (customClose) {
      intent.putExtra("customClose", true);
      startActivityWithSlideLeftAnimation(intent);
    } else {
      sendBroadcast(new Intent(OPEN_TIMELINE_TAB));
    }
  }

  protected void showProfileScreen() {
    // On the profile screen itself no broadcast is sent.
    if (isProfileScreen()) {
      return;
    }

    sendBroadcast(new Intent(OPEN_PROFILE_TAB));
  }

  public void showHelpAndFaq() {
    UserQuota subInfo = ShoeboxData.getSubscriptionInfo();
    String appVersion = AppUtils.getAppVersionName(this);
    String userId = null;
    if (subInfo != null) {
      userId = subInfo.userId;
    }

    // The version is always sent as "Android-" plus the app version. The user id is added
    // only when subscription info is loaded. Values are form-encoded as UTF-8, so a space in the
    // name becomes "+".
    List<NameValuePair> params = new LinkedList<NameValuePair>();
    params.add(new BasicNameValuePair("sbv", "Android-" + appVersion));
    if (userId != null) {
      params.add(new BasicNameValuePair("sba", userId));
    }

    // URLEncodedUtils.format joins the pairs with "&"; for example app version "3.1" and user "u1"
    // give the query "sbv=Android-3.1&sba=u1".
    String url = "http://photoapp.example/help?" + URLEncodedUtils.format(params, "utf-8");
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    startActivity(intent);
  }

  private int selectedNavItem() {
    int selectedItem;
    // The default arm maps any other value to the Home item, the same as HOME.
    switch (currentTab()) {
      case HOME:
        selectedItem = R.id.menu_home;
        break;
      case ME:
        selectedItem = R.id.menu_me;
        break;
      case TIMELINE:
        selectedItem = R.id.menu_timeline;
        break;
      default:
        selectedItem = R.id.menu_home;
        break;
    }

    return selectedItem;
  }

  private void setupBottomNavigationBar() {
    // Runs only on screens that enable the bar, and once per instance even though onResume calls
    // it every time.
    if (!isBottomNavigationBarEnabled() || _bottomNavInitDone) {
      return;
    }

    BottomNavigationView nav = (BottomNavigationView) findViewById(R.id.bottom_navigation);
    // The item is selected before the listener is attached, so this first selection does not run
    // the navigation actions.
    nav.setSelectedItemId(selectedNavItem());
    nav.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
      @Override
      public final boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Each arm returns false, which tells BottomNavigationView not to mark the tapped item as
        // selected; this screen's own tab stays highlighted.
        switch (id) {
          case R.id.menu_home:
            showHomeScreen();
            return false;
          case R.id.menu_timeline:
            showTimelineScreen(false);
            return false;
          case R.id.menu_me:
            showProfileScreen();
            return false;
          default:
            return false;
        }
      }
    });

    _bottomNavInitDone = true;
  }

  private void checkAndEnforceOrientationLock() {
    try {
      // When auto-rotate is off the screen is pinned to the current orientation:
      // ORIENTATION_PORTRAIT gives SCREEN_ORIENTATION_PORTRAIT, and any other value gives
      // landscape.
      boolean isOrientationLocked = AppUtils.isAutoRotateOff(this);
      if (isOrientationLocked) {
        if (_orientation == Configuration.ORIENTATION_PORTRAIT) {
          _currentRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
          _currentRequestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
      } else {
        _currentRequestedOrientation = _initialRequestedOrientation;
      }

      // setRequestedOrientation is called only when the wanted value differs from the current
      // request, which keeps repeated calls from resume and configuration changes from asking for
      // the same orientation again.
      if (_currentRequestedOrientation != getRequestedOrientation()) {
        // On the single-photo screen only the first request goes through; other screens request
        // every time a difference is found.
        if (!isSinglePhotoScreen() || !_avoidEndlessOrientationLoop) {
          _avoidEndlessOrientationLoop = true;
          setRequestedOrientation(_currentRequestedOrientation);
        }

        // The observer is registered the first time a new orientation is needed; after that, any
        // change to the auto-rotate setting runs this method again.
        if (_orientationContentObserver == null) {
          _orientationContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
              super.onChange(selfChange);
              checkAndEnforceOrientationLock();
            }
          };

          Uri systemOrientationLockUri = Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION);
          // notifyForDescendants is true, so changes under this settings URI are reported as well.
          getContentResolver().registerContentObserver(systemOrientationLockUri, true, _orientationContentObserver);
        }
      }
    } catch (Exception e) {
      StringBuilder message = new StringBuilder("error updating orientation lock state: ");
      message.append(e.getMessage());
    }
  }

  private void checkAndAddSelectionIntentExtras(Intent intent) {
    // Flags are only added, never removed, so an intent that already has an extra set to true
    // keeps it.
    if (isSelectSinglePhotoRequest()) {
      intent.putExtra("selectPhoto", true);
    }

    if (isSelectMultiPhotoRequest()) {
      intent.putExtra("selectMultiPhoto", true);
    }

    if (isFacebookMessengerPickRequest()) {
      intent.putExtra("messengerPick", true);
    }

    if (isFacebookMessengerOpenRequest()) {
      intent.putExtra("messengerOpen", true);
    }
  }

  /**
   * Messenger variant of handlePhotoSelection. The value of ShoeboxData.getSelectedPhotoKey() is read as
   * the chosen photo id; null means nothing has been chosen yet.
   */
  protected void handleFacebookMessengerPhotoSelection() {
    boolean photoIdsSpecified = ShoeboxData.getSelectedPhotoKey() != null;

    // Once picking has started, a resume with no chosen photo means the user came back without
    // picking: the select-photo screen clears the shared flag and returns RESULT_CANCELED, and
    // other screens just return.
    if (_selectPhotosInitDone && !photoIdsSpecified) {
      if (isSelectPhotoScreen()) {
        _selectPhotosInitDone = false;
        setResult(RESULT_CANCELED, null);
        finish();
      }

      return;
    }

    // Reaching the home screen in picking mode marks the flow as started, so a later empty return
    // cancels it.
    if (!_selectPhotosInitDone && isHomeScreen()) {
      _selectPhotosInitDone = true;
    }

    if (!photoIdsSpecified) {
      return;
    }

    String photoId = ShoeboxData.getSelectedPhotoKey();

    // The home screen copies the chosen photo to its file and finishes; the select-photo screen
    // then finds that file.
    if (isHomeScreen()) {
      gatherSelectedPhotos(photoId, null);
    } else if (isSelectPhotoScreen()) {
      PhotoCache photoCache = PhotoCache.getInstance(this);
      // The share URI is built from the photo id and the age description of the cached photo.
      Uri photoUri = ShoeboxShareActivity.buildShareUri(this, photoId,
          ShoeboxShareActivity.describeItemAge(photoCache.getPhoto(photoId)));

      com.facebook.d.b_2 shareContent = com.facebook.d.b_2.a(photoUri, "image/jpeg").a();

      // A pick request is answered with a result intent; an open request passes the share content
      // on and finishes.
      boolean appendResult = isFacebookMessengerPickRequest();

      if (appendResult) {
        final Intent originalIntent = getIntent();
        final Set<String> categories = originalIntent.getCategories();

        // The launching intent must carry this exact category; without it the request is answered
        // with RESULT_CANCELED.
        boolean isValidMessengerRequest = categories != null &&
                                          categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314");
        if (isValidMessengerRequest) {
          Bundle bundle = originalIntent.getBundleExtra("al_applink_data");
          Bundle appLinkExtras = bundle != null ? bundle.getBundle("extras") : null;

          // The result intent carries the thread token from the app-link extras, a read grant on
          // the shared data URI, the application id and the share content's fields.
          Intent messengerIntent = new Intent();
          if (categories.contains("com.facebook.orca.category.PLATFORM_THREAD_20150314")) {
            messengerIntent.putExtra("com.facebook.orca.extra.PROTOCOL_VERSION", 20150314);
            messengerIntent.putExtra("com.facebook.orca.extra.THREAD_TOKEN",
                appLinkExtras.getString("com.facebook.orca.extra.THREAD_TOKEN"));
            messengerIntent.setDataAndType(shareContent.d, shareContent.e);
            messengerIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            messengerIntent.putExtra("com.facebook.orca.extra.APPLICATION_ID", k.i());
            messengerIntent.putExtra("com.facebook.orca.extra.METADATA", shareContent.f);
            messengerIntent.putExtra("com.facebook.orca.extra.EXTERNAL_URI", shareContent.g);
          } else {
            throw new RuntimeException();
          }

          setResult(RESULT_OK, messengerIntent);
          finish();
        } else {
          setResult(RESULT_CANCELED, null);
          finish();
        }
      } else {
        // The share content is passed on with the messenger request code, then the shared flag is
        // cleared and the activity finishes on the UI thread.
        com.facebook.d.a_2.a(this, ShoeboxShareActivity.getMessengerRequestCode(), shareContent);

        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            _selectPhotosInitDone = false;
            finish();
          }
        });
      }
    } else {
      // Screens that are neither home nor select-photo only finish, which steps back toward a
      // screen that can handle the pick.
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      });
    }
  }

  protected void handlePhotoSelection() {
    // While photos are being gathered, a resume must not start a second dialog and thread, or
    // finish the activity early.
    if (_downloadDialogShowing) {
      return;
    }

    // The messenger flow takes priority; an intent with neither messenger nor picking flags leaves
    // this method at once.
    if (isFacebookMessengerRequest()) {
      handleFacebookMessengerPhotoSelection();
      return;
    } else if (!isSelectPhotoRequest()) {
      return;
    }

    boolean singlePhotoSpecified = false;
    boolean multiPhotoSpecified = false;

    // A single-photo request reads getSelectedPhotoKey() and a multi-photo request reads getSelectedPhotoKeys().
    // Null means nothing has been chosen yet.
    if (isSelectSinglePhotoRequest()) {
      singlePhotoSpecified = ShoeboxData.getSelectedPhotoKey() != null;
    }

    if (isSelectMultiPhotoRequest()) {
      multiPhotoSpecified = ShoeboxData.getSelectedPhotoKeys() != null;
    }

    // Same rule as in the messenger path: after picking has started, no chosen photos means cancel
    // on the select-photo screen.
    if (_selectPhotosInitDone && !(singlePhotoSpecified || multiPhotoSpecified)) {
      if (isSelectPhotoScreen()) {
        _selectPhotosInitDone = false;
        setResult(RESULT_CANCELED, null);
        finish();
      }

      return;
    }

    if (!_selectPhotosInitDone && isHomeScreen()) {
      _selectPhotosInitDone = true;
    }

    if (!(singlePhotoSpecified || multiPhotoSpecified)) {
      return;
    }

    // The home screen writes the chosen photos to files, then finishes so the select-photo screen
    // below it can return them.
    if (isHomeScreen()) {
      final String singlePhotoId = isSelectSinglePhotoRequest() ? ShoeboxData.getSelectedPhotoKey() : null;
      final List<String> multiPhotoIds = isSelectMultiPhotoRequest() ? ShoeboxData.getSelectedPhotoKeys() : null;
      gatherSelectedPhotos(singlePhotoId, multiPhotoIds);
    } else if (isSelectPhotoScreen()) {
      final String photoId = isSelectSinglePhotoRequest() ? ShoeboxData.getSelectedPhotoKey() : null;

      final List<String> multiPhotoIds = isSelectMultiPhotoRequest() ? ShoeboxData.getSelectedPhotoKeys() : null;

      // Single id "a" with its file saved gives a data URI plus EXTRA_STREAM; multi ids ["a","b"]
      // where only "a" has a file give a one-item list; if no file is found the result is
      // RESULT_CANCELED.
      Intent data = new Intent();
      data.setType("image/jpeg");

      if (photoId != null) {
        Uri uri = createSelectPhotoUri(photoId);
        if (uri != null) {
          data.setDataAndType(uri, "image/jpeg");
          data.putExtra(Intent.EXTRA_STREAM, uri);
        } else {
          data = null;
        }
      } else if (multiPhotoIds != null) {
        ArrayList<Uri> uris = new ArrayList<Uri>();

        for (String id : multiPhotoIds) {
          Uri uri = createSelectPhotoUri(id);
          if (uri != null) {
            uris.add(uri);
          }
        }

        if (uris.size() > 0) {
          data.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        } else {
          data = null;
        }
      } else {
        data = null;
      }

      if (data != null) {
        // The read grant lets the calling app open the returned content URIs.
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        setResult(RESULT_OK, data);
      } else {
        setResult(RESULT_CANCELED);
      }

      // The chosen keys are cleared after the result is set, so a later resume does not return the
      // same photos again.
      ShoeboxData.setSelectedPhotoKey((String) null);
      ShoeboxData.setSelectedPhotoKeys((List<String>) null);

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // The shared flag is reset together with finish, so the next picking flow starts fresh.
          _selectPhotosInitDone = false;
          finish();
        }
      });
    } else {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          finish();
        }
      });
    }
  }

  /**
   * Returns false for null or empty bytes or for a failed write; a file that already exists with
   * the same byte length is treated as saved and is not written again.
   */
  private boolean saveSelectedPhoto(String photoId, byte[] photoBytes) {
    boolean success = true;

    if (photoBytes == null || photoBytes.length == 0) {
      success = false;
    } else {
      String path = getSelectedPhotoPath(photoId);
      File photoFile = new File(path);

      if (photoFile.exists() && photoFile.length() == photoBytes.length) {
        success = true;
      } else {
        try {
          FileOutputStream fos = new FileOutputStream(path);
          fos.write(photoBytes);
          fos.close();
        } catch (Exception e) {
          success = false;

          StringBuilder message = new StringBuilder("select-photo: error saving selected photo: ");
          message.append(e.getMessage());
        }
      }
    }

    return success;
  }

  private void gatherSelectedPhotos(final String singlePhotoId, final List<String> multiPhotoIds) {
    final List<String> ids = new LinkedList<String>();
    // The single id goes first, then the multi ids in order; with no ids at all, no dialog or
    // thread is started.
    if (singlePhotoId != null) {
      ids.add(singlePhotoId);
    }

    if (multiPhotoIds != null) {
      ids.addAll(multiPhotoIds);
    }

    int photoCount = ids.size();
    if (photoCount == 0) {
      return;
    }

    // The message is singular only for exactly one photo.
    String message = photoCount == 1 ? "Gathering selected photo..." : "Gathering selected photos...";
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(message);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setIndeterminate(true);
    progressDialog.setCancelable(false);

    // Cancel empties the shared id list, so the worker loop stops once the photo it is handling is
    // done, and finishes this activity.
    progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        ids.clear();
        finish();
      }
    });

    // Set before the dialog shows so a resume during gathering skips handlePhotoSelection.
    _downloadDialogShowing = true;
    progressDialog.show();

    Thread thread = new Thread() {
      @Override
      public void run() {
        PhotoCache photoCache = PhotoCache.getInstance(ShoeboxBaseActivity.this);

        // Each id is taken off the front of the list; a photo whose fullscreen image is neither
        // cached nor fetchable from its cached metadata is skipped without a file.
        while (!ids.isEmpty()) {
          boolean fullCached = false;
          boolean metadataCached = false;
          String photoId = ids.remove(0);
          fullCached = photoId != null && photoCache.hasPhoto(photoId, PhotoSize.FULLSCREEN);
          metadataCached = photoId != null && photoCache.hasMetadata(photoId);

          // fetch the fullscreen photo when only its metadata is cached
          if (!fullCached && metadataCached) {
            fullCached = photoCache.cachePhoto(photoCache.getPhoto(photoId), PhotoSize.FULLSCREEN);
          }

          if (fullCached) {
            byte[] fullPhotoBytes = photoCache.getPhotoBytes(photoId, PhotoSize.FULLSCREEN);
            saveSelectedPhoto(photoId, fullPhotoBytes);
          }
        }

        // Dismissing the dialog, clearing the flag and finishing happen on the UI thread once the
        // list is empty.
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            progressDialog.dismiss();
            _downloadDialogShowing = false;
            finish();
          }
        });
      }
    };

    thread.start();
  }

  /**
   * Returns null for a null id or when no saved file exists; otherwise the URI comes from
   * SelectPhotoContentProvider for that file.
   */
  private Uri createSelectPhotoUri(String photoId) {
    Uri uri = null;

    if (photoId == null) {
      return uri;
    }

    String path = getSelectedPhotoPath(photoId);
    File file = new File(path);

    if (file.exists()) {
      Context ctx = this;
      uri = SelectPhotoContentProvider.getUriForFile(ctx, SelectPhotoContentProvider.getAuthority(ctx), file);
    }

    return uri;
  }

  private String getSelectedPhotoId(String photoId) {
    // The name is built from the id's hashCode in hex, for example a hash of 255 gives "photo-ff";
    // a negative hash gives eight hex digits.
    return "photo-" + Integer.toHexString(photoId.hashCode());
  }

  private String getSelectedPhotoPath(String photoId) {
    String fileName = getSelectedPhotoId(photoId) + ".jpg";
    // Photos are saved as "<name>.jpg" in the app images directory, and createSelectPhotoUri looks
    // for them at the same path.
    String photoPath = AppUtils.getImagesDir(this) + File.separatorChar + fileName;
    return photoPath;
  }

  /**
   * The analytics helpers send only in production and only when a tracker is available; send
   * failures in the timing and event helpers are logged and do not reach the caller.
   */
  protected void sendAnalyticsTimingEvent(String category, String variable, long duration) {
    if (isProductionBuild()) {
      Tracker tracker = AppUtils.getAnalyticsTracker(this);
      if (tracker != null) {
        try {
          tracker.send(AppUtils.buildTimingParams(category, variable, duration));
        } catch (Exception e) {
          AppUtils.logException(e);
        }
      }
    }
  }

  public void sendAnalyticsEvent(String category, String event, String label) {
    if (isProductionBuild()) {
      // The three-argument form sends the event with a value of 0.
      sendAnalyticsEvent(category, event, label, 0);
    }
  }

  public void sendAnalyticsEvent(String category, String event, String label, long value) {
    if (isProductionBuild()) {
      Tracker tracker = AppUtils.getAnalyticsTracker(this);
      if (tracker != null) {
        try {
          tracker.send(AppUtils.buildEventParamsWithLabel(category, event, label, value));
        } catch (Exception e) {
          AppUtils.logException(e);
        }
      }
    }
  }

  public void sendAnalyticsView(String name) {
    if (isProductionBuild()) {
      Tracker tracker = AppUtils.getAnalyticsTracker(this);
      if (tracker != null) {
        // The screen name is set on the tracker before the view hit, so the hit is recorded under
        // that name.
        tracker.setScreenName(name);
        tracker.send(new HitBuilders.AppViewBuilder().build());
      }
    }
  }

  public void logAnalyticsEvent(String eventName, String itemName, String itemCategory, long itemQuantity) {
    // The event name becomes the category, the item name the action and the item category the
    // label.
    sendAnalyticsEvent(eventName, itemName, itemCategory, itemQuantity);
  }

  public void logFacebookAppEvent(String event, String category) {
    if (isProductionBuild()) {
      com.facebook.a.a_2 logger = com.facebook.a.a_2.c(this, AppUtils.getFacebookAppId(this));
      // The category goes in the bundle as fb_description and is passed with the event name.
      Bundle params = new Bundle();
      params.putString("fb_description", category);
      logger.a(event, params);
    }
  }

  public void logFacebookAppEventPurchase(BigDecimal amount, String currency) {
    if (isProductionBuild()) {
      com.facebook.a.a_2 logger = com.facebook.a.a_2.c(this, AppUtils.getFacebookAppId(this));
      Bundle params = new Bundle();
      // The currency argument is put in fb_description, and fb_currency takes its code from the US
      // locale's currency.
      params.putString("fb_description", currency);

      Currency currencyObj = Currency.getInstance(Locale.US);
      // A null amount returns before the purchase event is logged.
      if (amount == null) {
        com.facebook.a.a_2.a("purchaseAmount cannot be null");
        return;
      } else if (currencyObj == null) {
        com.facebook.a.a_2.a("currency cannot be null");
        return;
      }

      params.putString("fb_currency", currencyObj.getCurrencyCode());
      logger.a("fb_mobile_purchase", amount.doubleValue(), params);
      com.facebook.a.a_2.b();
    }
  }

  public void logFacebookAppEventInitiateCheckout(String currency) {
    if (isProductionBuild()) {
      com.facebook.a.a_2 logger = com.facebook.a.a_2.c(this, AppUtils.getFacebookAppId(this));
      Bundle params = new Bundle();
      params.putString("fb_currency", currency);
      logger.a("fb_mobile_initiated_checkout", params);
    }
  }

  public void logFacebookAppEventAddedPaymentInfo(boolean success) {
    if (isProductionBuild()) {
      com.facebook.a.a_2 logger = com.facebook.a.a_2.c(this, AppUtils.getFacebookAppId(this));
      Bundle params = new Bundle();
      // Success is sent as the integer 1 and failure as 0.
      params.putInt("fb_success", (success ? 1 : 0));
      logger.a("fb_mobile_add_payment_info", params);
    }
  }

  public void logAppEventInstall() {
    if (isProductionBuild()) {
      String udid = AppUtils.getDeviceId(this);
      DataManager mgr = DataManager.getInstance(this);
      // The install event is built from the device id and a fixed code, then run on the data
      // manager's background executor.
      com.milelix.shoebox.cache.InstallEventTask task = new com.milelix.shoebox.cache.InstallEventTask(mgr, udid, "1002");
      mgr.runInBackground(task);
    }
  }

  private boolean isProductionBuild() {
    // Every analytics and SDK call in this class checks this, so debug builds send nothing.
    return !AppUtils.isDebuggable(this);
  }

  public void logout() {
    // logout is only carried out from the home screen
    if (!isHomeScreen()) {
      finish();
      return;
    }

    sendAnalyticsEvent("Lifecycle", "Log Out", "Log Out");

    Branch.getInstance(getApplicationContext()).logout();

    if (isChromecastDeviceConnected()) {
      disconnectChromecast(true);
    }

    // The launch screen is started before the account is cleared and this activity finishes, so
    // the app always has a screen to show.
    Intent launchIntent = new Intent(this, LaunchScreenActivity.class);
    startActivity(launchIntent);

    ShoeboxSyncService.clearAccount(this);
    // Sync is cancelled on the connection bound in onResume.
    ShoeboxSyncService.cancelSync(this, _serviceConnection);

    finish();
  }

  @Override
  protected void onChromecastDeviceConnected() {
    super.onChromecastDeviceConnected();
    sendAnalyticsEvent("Chromecast", "Connected", "Connected");
  }

  /**
   * Reacts only to changes in the five sync, notification and beta keys: it reads all five values
   * and sends them to the sync service together, then asks for status.
   */
  final class PreferenceListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Bound by this listener on the first matching change and reused afterwards; onDestroy unbinds
     * it.
     */
    ServiceConnection syncConnection;

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
      String tag = TAG;

      boolean syncPrefChanged = "pref_key_sync_network".equals(key) ||
                                "pref_key_sync_mostly_wifi".equals(key) ||
                                "pref_key_sync_wifi".equals(key);
      boolean notificationsPrefChanged = "pref_key_notifications".equals(key);
      boolean betaPrefChanged = "pref_key_video_beta".equals(key);

      if (syncPrefChanged || notificationsPrefChanged || betaPrefChanged) {
        // Unset keys take these defaults; for example, switching only pref_key_sync_wifi on sends
        // network false, mostly-wifi true, wifi true, notifications true, beta false.
        boolean syncOverNetworkEnabled = prefs.getBoolean("pref_key_sync_network", false);
        boolean syncOverMostlyWifiEnabled = prefs.getBoolean("pref_key_sync_mostly_wifi", true);
        boolean syncOverWifiOnlyEnabled = prefs.getBoolean("pref_key_sync_wifi", false);
        boolean notificationsEnabled = prefs.getBoolean("pref_key_notifications", true);
        boolean betaEnabled = prefs.getBoolean("pref_key_video_beta", false);

        if (syncConnection == null) {
          syncConnection = ShoeboxSyncService.bindSyncPrefs(ShoeboxBaseActivity.this, syncOverNetworkEnabled,
                  syncOverMostlyWifiEnabled, syncOverWifiOnlyEnabled, notificationsEnabled, betaEnabled);
        } else {
          ShoeboxSyncService.sendSyncPrefs(syncConnection, syncOverNetworkEnabled, syncOverMostlyWifiEnabled,
                  syncOverWifiOnlyEnabled, notificationsEnabled, betaEnabled);
        }

        // Status is requested after every matching change, including the first change that bound
        // the connection.
        ShoeboxSyncService.requestStatus(syncConnection);
      }
    }
  }
}
