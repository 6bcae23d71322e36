package com.milelix.shoebox.ui.singlephoto;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.milelix.shoebox.R;
import com.milelix.shoebox.ShoeboxBaseActivity;
import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.ui.common.CustomTextView;
import com.milelix.shoebox.ui.common.ImageLoader;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.gallery.GalleryScreenActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The photo info screen.
 */
@SuppressLint("NewApi")
public class SinglePhotoScreenDetailsActivity extends ShoeboxBaseActivity {

    // views
    private View            loadingView;
    private View mapContainer;
    private View headerContainer;
    private ImageView       headerImage;
    private View            closeButton;
    private View titleContainer;
    private TextView        titleLocationText;
    private TextView        titleDateText;
    private View propertyTableContainer;
    private TableLayout     propertyTable;
    private View dupesButton;
    private TextView dupesButtonText;
    private View            errorMessageContainer;
    private View            errorTryAgainLink;
    private MapFragment mapFragment;
    private GoogleMap       map;
    // data
    private MediaItem       photoInfo;
    private String          photoKey;
    private String          storyId;
    private int             photoIndex;
    private boolean         detailsLoaded;
    private boolean         fullscreenLoaded;
    // utilities
    private PhotoCache      photoManager;
    private ShoeboxApiClient apiClient;
    private ImageLoader     imageLoader;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // create the utility helpers (api client, photo datastore, photo app loader)
        this.apiClient      = new ShoeboxApiClient(this);
        this.photoManager   = PhotoCache.getInstance(this);
        this.photoManager.addListener(this);
        this.imageLoader    = new ImageLoader(Looper.getMainLooper(), this.photoManager);
        // extract the extras from the intent
        final Bundle extras = getIntent().getExtras();
        this.photoKey       = extras.getString("infoPhotoKey");
        this.photoInfo      = this.photoKey != null ? photoManager.getPhoto(this.photoKey) : null;
        // we need a valid key to proceed
        if (this.photoKey == null) {
            // Without a key nothing below can run, so the activity closes before any layout or
            // view setup.
            this.finish();
            return;
        }
        // try and get the photoset from which the photo was chosen
        final PhotoSet photoSet = ShoeboxData.getPreviousSet();
        this.storyId            = photoSet != null ? photoSet.key : null;
        // Both stay null and -1 when there is no previous set; loadPhotoInfo passes them to
        // notifyPhotoMetadata unchanged.
        this.photoIndex         = photoSet != null ? photoSet.indexOf(this.photoKey) : -1;
        // initialize the views
        try {
            // The catch covers NoSuchMethodError because it is an Error, not an Exception. On
            // fallback the compat layout is used, so map views may be absent and are null-checked
            // below.
            setContentView(hasPlayServices() ? R.layout.view_photodetails : R.layout.compat_view_photodetails);
        } catch (Exception | NoSuchMethodError e) {
            setContentView(R.layout.compat_view_photodetails);
            AppUtils.logException(e);
        }
        // get the view references
        this.loadingView     = findViewById(R.id.loadingProgress);
        this.headerContainer = findViewById(R.id.headerContainer);
        this.headerImage     = (ImageView) findViewById(R.id.headerPhoto);
        this.mapContainer    = findViewById(R.id.locationMapContainer);
        this.titleContainer  = findViewById(R.id.titleContainer);
        this.closeButton     = findViewById(R.id.closeButton);
        this.titleDateText   = (TextView)  findViewById(R.id.titleDateText);
        this.titleLocationText = (TextView) findViewById(R.id.titleLocationText);
        this.propertyTable          = (TableLayout) findViewById(R.id.propertyTable);
        this.propertyTableContainer = findViewById(R.id.propertyTableContainer);
        this.dupesButton          = findViewById(R.id.photoDupesButton);
        this.dupesButtonText      = (TextView) findViewById(R.id.photoDupesButtonText);
        this.errorMessageContainer = findViewById(R.id.errorMessageContainer);
        this.errorTryAgainLink     = findViewById(R.id.errorTryAgainLink);
        // hasPlayServices can still be true after the fallback, and then the fragment lookup
        // returns null, which the next check handles.
        this.mapFragment     = hasPlayServices() ? (MapFragment) getFragmentManager().findFragmentById(R.id.headerMap) : null;
        // if the map is available, wait for it to be ready
        if (this.mapFragment != null && hasPlayServices()) {
            this.mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(final GoogleMap googleMap) {
                    // grab a reference to the map and refresh the state
                    SinglePhotoScreenDetailsActivity.this.map = googleMap;
                    SinglePhotoScreenDetailsActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            SinglePhotoScreenDetailsActivity.this.updateViews();
                        }
                    });
                }
            });
        }
        // dont let any other view instance of this photo hide it
        this.headerImage.setTag(R.id.tag_keep_visibility, Boolean.TRUE);
        // if the current photo fullscreen version available, show it
        if (this.photoManager.hasPhoto(this.photoKey, PhotoSize.FULLSCREEN)) {
            // Set here so updateViews does not load the fullscreen header a second time.
            this.fullscreenLoaded = true;
            AppUtils.loadPhotoWithSize(this.photoKey, this.headerImage, this.photoManager, this.imageLoader);
        }
        // set the click listeners on the controls
        TouchFeedback.setOnClickWithFeedback(this.closeButton, R.color.touch_feedback_light, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
            	finish();
            }
        });
        TouchFeedback.setOnClickWithFeedback(this.dupesButton, R.color.button_green_background, new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // construct & register the special 'duplicates' set
                String dupeKey = SinglePhotoScreenDetailsActivity.this.photoKey + "Duplicate Photos";
                dupeKey = String.valueOf(dupeKey.hashCode() + 1);
                // prepare the 'dupe_of' parameter
                List<NameValuePair> params = new LinkedList<NameValuePair>();
                params.add(new BasicNameValuePair("dupe_of_key", SinglePhotoScreenDetailsActivity.this.photoKey));
                // add the new photoset to the manager
                ShoeboxData.setCurrentCollection(ShoeboxData.newPhotoSet(dupeKey, "Duplicate Photos", null, null, params, SinglePhotoScreenDetailsActivity.this.photoInfo.dupeCount + 1));
                // start a new gallery activity with the dupes set
                final Intent intent = new Intent(SinglePhotoScreenDetailsActivity.this, GalleryScreenActivity.class);
                final Bundle bundle = new Bundle();
                bundle.putInt("initialIndex", 0);
                SinglePhotoScreenDetailsActivity.this.startActivityWithSlideLeftAnimation(intent);
            }
        });
        this.errorTryAgainLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadPhotoInfo();
            }
        });
        // size the header elements to be exactly the size defined in the config
        int headerViewHeight = AppUtils.getDimensionPx(this, AppUtils.isTablet(this) ? R.dimen.photoinfoscreen_header_height_tablet : R.dimen.photoinfoscreen_header_height);
        headerViewHeight += AppUtils.getStatusBarHeight(this);
        // The cast requires the header image's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) this.headerImage.getLayoutParams();
        params.height = headerViewHeight;
        this.headerImage.setLayoutParams(params);
        // size the map (if present)
        if (this.mapContainer != null) {
            // The map gets the same height as the header photo, so switching between them keeps
            // the layout height.
            params = (LinearLayout.LayoutParams) this.mapContainer.getLayoutParams();
            params.height = headerViewHeight;
            this.mapContainer.setLayoutParams(params);
        }
        // load the photo info
        if (this.photoInfo == null || !this.photoInfo.hasExif) {
            this.loadPhotoInfo();
        }
        // apply the status bar height padding
        AppUtils.applyStatusBarPadding(this, closeButton);
        // trigger analytics
        sendAnalyticsView("Media Info Screen");
    }

    @Override
    public void onResume() {
        super.onResume();
        // refresh the views
        updateViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // detach from the manager instances
        if (this.apiClient != null) {
            this.apiClient = null;
        }
        // Stops the cache from calling back into a destroyed activity.
        if (this.photoManager != null) {
            this.photoManager.removeListener(this);
        }
        if (this.imageLoader != null) {
            this.imageLoader.cancelPendingRequests();
            // With imageLoader null, updateViews returns early from then on.
            this.imageLoader = null;
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The update runs 150 ms later, not immediately. updateViews reads the orientation through
        // isPortrait to decide whether the property table is shown.
        this.headerContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        }, 150L);
    }

    @Override
    public void onPhotoAvailable(String photoKey, PhotoSize photoSize) {
        super.onPhotoAvailable(photoKey, photoSize);
        // if the fullscreen or original version, just refresh the state
        if (photoSize == PhotoSize.FULLSCREEN || photoSize == PhotoSize.ORIGINAL) {
            // Only the fullscreen or original size of this screen's photo triggers a refresh.
            if (photoKey.equals(this.photoKey)) {
                // Posted to the UI thread because updateViews changes views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        updateViews();
                    }
                });
            }
        }
    }

    private void updateViews() {
        // no views / no photo info available, nothing to do here
        if (this.imageLoader == null || this.photoInfo == null || !this.photoInfo.hasExif) {
            return;
        }
        // if the details were not loaded, since the properties change, we need to add these manually
        if (!this.detailsLoaded) {
            // register the key-val pairs
            for (final Iterator<?> it = this.photoInfo.getDetails(ShoeboxData.getSubscriptionInfo()).iterator(); it != null && it.hasNext(); ) {
                final NameValuePair pair = (NameValuePair) it.next();
                propertyTable.addView(createPropertyRow(pair.getName(), pair.getValue()));
            }
            // hide the spinner and mark the view as loaded
            this.loadingView.setVisibility(View.GONE);
            this.detailsLoaded = true;
        }
        // study what we need to show if we've got a location or not
        int duplicateCount = this.photoInfo.dupeCount;
        double lat = this.photoInfo.getLatitude();
        double lng = this.photoInfo.getLongitude();
        // A latitude or longitude of exactly -1 counts as no location. The map must also be ready
        // before the location is shown.
        boolean showLocation = lat != -1 && lng != -1 && mapFragment != null && map != null;
        // grab the day text and location name
        String dayText = this.photoInfo.getDayLabel();
        String locationName = this.photoInfo.getLocationName();
        // update the date
        this.titleDateText.setTextColor(AppUtils.getColor(this, R.color.photoinfoscreen_text_value));
        this.titleDateText.setText(dayText);
        this.titleContainer.setVisibility(View.VISIBLE);
        // update the location or load the fullscreen version
        if (showLocation && locationName != null) {
        	// set the location name accordingly
        	titleLocationText.setText(locationName);
        } else if (!showLocation && !this.fullscreenLoaded) {
            // With no location the header photo is shown instead. It comes from the cache if
            // present, otherwise it is queued, and onPhotoAvailable then calls this method again.
            if (this.photoManager.hasPhoto(this.photoKey, PhotoSize.FULLSCREEN)) {
                this.imageLoader.loadImageOptions(this.photoKey, this.headerImage, PhotoSize.FULLSCREEN, true, true);
            } else {
                this.photoManager.enqueuePhoto(null, this.photoKey, PhotoSize.FULLSCREEN, true);
            }
        }
        // hide the location and header photo respectively
        this.headerImage.setVisibility(showLocation ? View.GONE : View.VISIBLE);
        this.titleLocationText.setVisibility(showLocation && locationName != null ? View.VISIBLE : View.GONE);
        if (this.mapContainer != null) {
            this.mapContainer.setVisibility(showLocation ? View.VISIBLE : View.GONE);
        }
        // pad the property table only when there are duplicates
        final int paddingBottommm = duplicateCount > 0 ? AppUtils.getDimensionPx(this, R.dimen.photoinfoscreen_property_table_paddingBottom) : 0;
        this.propertyTableContainer.setPadding(0, 0, 0, paddingBottommm);
        // in landscape, hide the properties when there are duplicates
        this.propertyTableContainer.setVisibility(duplicateCount == 0 || isPortrait() ? View.VISIBLE : View.GONE);
        // if we're showing duplicates, then fill in the duplicates button
        if (duplicateCount > 0) {
            // 1 gives "1 Duplicate Found" and 3 gives "3 Duplicates Found".
            String duplicateCountText = duplicateCount == 1 ? "1 Duplicate Found" : duplicateCount + " Duplicates Found";
            this.dupesButtonText.setText(duplicateCountText);
        }
        // check if the dupes button must be visible
        final PhotoSet nextSet = ShoeboxData.getNextSet();
        // The button is also hidden when the next set is itself a duplicate set.
        final boolean noDupesButton = duplicateCount <= 0 || (nextSet != null && nextSet.isDuplicate());
        this.dupesButton.setVisibility(noDupesButton ? View.GONE : View.VISIBLE);
        // bind the map to the current location
        if (showLocation) {
            showMapMarker(this.map, new LatLng(lat, lng));
        }
    }

    private boolean isPortrait() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @SuppressWarnings("deprecation")
	private void showMapMarker(GoogleMap map, LatLng location) {
        // grab a reference to the UI settings and disable any interaction
        UiSettings uiSettings = this.map.getUiSettings();
        uiSettings.setAllGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(false);
        // attempt to clear the map and redraw it
        map.clear();
        map.moveCamera(CameraUpdateFactory.newLatLng(location));
        // add marker to the new LatLng
        MarkerOptions options = new MarkerOptions();
        options.position(location);
        map.addMarker(options);
        // zoom in, capped at the map's maximum zoom level
        final float DEFAULT_ZOOM = 15F;
        final float maxZoom = map.getMaxZoomLevel();
        // Zoom is 15 unless the map allows less, e.g. a maximum of 21 gives 15 and a maximum of 12
        // gives 12.
        map.moveCamera(CameraUpdateFactory.zoomTo(Math.min(maxZoom, DEFAULT_ZOOM)));
    }

    private boolean hasPlayServices() {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS;
    }

    private TableRow createPropertyRow(final String key, final String value) {
        // fetch the colors and the dimens
        final int bottomMarginPx = AppUtils.getDimensionPx(this, R.dimen.photoinfoscreen_property_entry_vmargin);
        final int textSizePx     = AppUtils.getDimensionPx(this, R.dimen.photoinfoscreen_property_text_size);
        // All sizes come in pixels, so text size is set with COMPLEX_UNIT_PX to avoid scaling it
        // again.
        final int direction      = AppUtils.getDimensionPx(this, R.dimen.photoinfoscreen_property_text_hpadding);
        final int textLabelColor = AppUtils.getColor(this, R.color.photoinfoscreen_text_label);
        final int textValueColor = AppUtils.getColor(this, R.color.photoinfoscreen_text_value);
        // prepare the layout parameters
        final TableRow.LayoutParams labParams = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // create & layout the labels column
        final CustomTextView textLabel = new CustomTextView(this);
        textLabel.setLayoutParams(labParams);
        // Labels are right-aligned with right padding, which separates them from the value column.
        textLabel.setGravity(Gravity.RIGHT);
        textLabel.setPadding(0, 0, direction, 0);
        textLabel.setTextColor(textLabelColor);
        textLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        textLabel.setText(key);
        // create & layout the value column
        final CustomTextView textValue = new CustomTextView(this);
        textValue.setLayoutParams(new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        textValue.setTextColor(textValueColor);
        textValue.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
        textValue.setText(value);
        // create & prepare the row container
        final TableRow row = new TableRow(this);
        final TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // The bottom margin spaces consecutive rows apart.
        rowParams.setMargins(0, 0, 0, bottomMarginPx);
        row.setLayoutParams(rowParams);
        // layout the row
        row.addView(textLabel);
        row.addView(textValue);
        // return the row
        return row;
    }

    private void loadPhotoInfo() {
        // hide the error screen, show the loading view
        this.errorMessageContainer.setVisibility(View.GONE);
        this.loadingView.setVisibility(View.VISIBLE);
        // The fetch runs off the UI thread. View changes are posted back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
            	// fetch the metadata information
                final MediaItem newPhotoInfo = SinglePhotoScreenDetailsActivity.this.apiClient.getMediaInfo(SinglePhotoScreenDetailsActivity.this.photoKey, SinglePhotoScreenDetailsActivity.this.photoInfo);
                // trigger the update and notify the listeners
                if (newPhotoInfo != null && newPhotoInfo != SinglePhotoScreenDetailsActivity.this.photoInfo) {
                    // set it locally
                    SinglePhotoScreenDetailsActivity.this.photoInfo = newPhotoInfo;
                    // save it on the manager level
                    if (SinglePhotoScreenDetailsActivity.this.photoManager != null) {
                        final PhotoCache manager = SinglePhotoScreenDetailsActivity.this.photoManager;
                        // The cache entry is replaced and listeners are notified with the origin
                        // set's id and index, which may be null and -1.
                        manager.metaCache.put(SinglePhotoScreenDetailsActivity.this.photoKey, SinglePhotoScreenDetailsActivity.this.photoInfo);
                        manager.notifyPhotoMetadata(SinglePhotoScreenDetailsActivity.this.storyId, SinglePhotoScreenDetailsActivity.this.photoIndex, SinglePhotoScreenDetailsActivity.this.photoKey);
                    }
                }
                // update the UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // if we have the necessary photo info, then show the views
                        if (photoInfo == null || !photoInfo.hasExif) {
                            // hide the loading spinner and show the error screen
                            loadingView.setVisibility(View.GONE);
                            errorMessageContainer.setVisibility(View.VISIBLE);
                        } else {
                            updateViews();
                        }
                    }
                });
            }
        }).start();
    }

	/**
	 * Returning true selects the slide-top finish transition.
	 */
	@Override
	public boolean useCustomFinishTransitionSlideTop() {
		return true;
	}
}
