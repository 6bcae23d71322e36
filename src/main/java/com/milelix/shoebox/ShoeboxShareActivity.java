/*
 * Presents a share screen for a single media item, a list of items, a gallery link or a referral
 * invite, and sends the content to whichever target the user picks. onCreate reads the launch
 * extras. With a referral target it sends or generates the invite and finishes without showing UI;
 * otherwise it inflates the grid and installs the click runnable. The first onResume, or the
 * permission callback, calls buildShareTargets once; it collects ACTION_SEND handlers, moves known
 * apps to the front and hands the vector to the grid adapter. A click routes to shareSinglePhoto,
 * shareMultiplePhotos, sendReferralInvite or a gallery-link intent, and the share paths mark the
 * share completed so finish() reports RESULT_OK. The static resolve-info caches can be filled
 * early by preloadShareTargets so that later screens skip those PackageManager queries.
 */
package com.milelix.shoebox;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.Gallery;
import com.milelix.shoebox.cache.GalleryList;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.ReferralHelper;
import com.milelix.shoebox.provider.ContactSuggestions;
import com.milelix.shoebox.provider.PhotoContentProvider;
import com.milelix.shoebox.share.ShareTargetRecyclerView;
import com.milelix.shoebox.share.contact.AppShareTarget;
import com.milelix.shoebox.share.contact.ContactShareTarget;
import com.milelix.shoebox.share.contact.SuggestedContactShareTarget;
import com.milelix.shoebox.share.contact.ShareTarget;
import com.milelix.shoebox.share.contact.SmsShareTarget;
import com.milelix.shoebox.ui.common.TaggedRunnable;
import com.milelix.shoebox.ui.common.TouchFeedback;
import com.milelix.shoebox.ui.refer.ShoeboxReferralScreenActivity;
import com.facebook.share.model.ShareLinkContent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

public class ShoeboxShareActivity extends ShoeboxBaseActivity {
	
	private static final String LOG_TAG = ShoeboxShareActivity.class.getSimpleName();
	
	/**
	 * True only when both static lists exist and each has at least one entry; a list that is
	 * present but empty counts as not cached, so preloadShareTargets will query again.
	 */
	public static boolean hasCachedShareTargets() {
		if (textResolveInfos != null && imageResolveInfos != null) {
			return textResolveInfos.size() > 0 && imageResolveInfos.size() > 0;
		}
		else {
			return false;
		}
	}
	
	/**
	 * Static, so the results outlive any single activity instance; written by the preload thread
	 * and read by buildShareTargets, which runs its own query when the relevant list is null or
	 * empty.
	 */
	private static List<ResolveInfo> textResolveInfos;
	private static List<ResolveInfo> imageResolveInfos;
	/**
	 * Keeps a second query thread from starting while one is running; it is reset in the finally
	 * block, so a query that throws still allows a later retry.
	 */
	private static boolean targetsQueryScheduled;
	
	/**
	 * Returns at once if a query is already running or both caches are filled; otherwise it
	 * queries text and image ACTION_SEND handlers on a background thread and stores them in the
	 * static lists.
	 */
	public static void preloadShareTargets(final Context context) {
		if (targetsQueryScheduled || hasCachedShareTargets()) {
			return;
		}
		
		targetsQueryScheduled = true;
		
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					final PackageManager pm = context.getPackageManager();
					
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("text/*");
					// MATCH_DEFAULT_ONLY keeps only activities that accept CATEGORY_DEFAULT, which
					// are the ones a plain startActivity on this intent could reach.
					textResolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
					
					intent = new Intent();
					intent.setAction(Intent.ACTION_SEND);
					intent.setType("image/*");
					imageResolveInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				}
				finally {
					targetsQueryScheduled = false;
				}
			}
		};
		// Priority one step above the minimum, so the query yields to UI work.
		thread.setPriority(Thread.MIN_PRIORITY + 1);
		thread.start();
	}
	
	// ------------------------------------------------------------------------
	
	private static final long MONTH_MILLIS = TimeUnit.DAYS.toMillis(30);
	/**
	 * Months are counted as 30 days and years as 365 days; describeItemAge and the hashtag choice
	 * in shareSinglePhoto rely on these approximations.
	 */
	private static final long YEAR_MILLIS = TimeUnit.DAYS.toMillis(365);
	/**
	 * The device's default locale is captured once, when the class loads.
	 */
	private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());		  
	
	/**
	 * The timestamp is in seconds, and -1 or a null item yields the fixed found-with text.
	 * Anything older than 11 months counts as one year, and each further full 365 days adds one
	 * more. Example: 400 days old is over 330, so years = 1 with 70 days left, giving "1 Year
	 * Ago"; 700 days leaves 370 after the first step, which is over 365, so "2 Years Ago". Under
	 * 330 days, or a future timestamp, yields the formatted date.
	 */
	public static String describeItemAge(MediaItem mi) {
		if (mi != null && mi.timestamp != -1) {
			// Seconds to milliseconds.
			long timestamp = mi.timestamp * 1000;
			long diff = System.currentTimeMillis() - timestamp;
			int years = 0;
			
			if (diff > MONTH_MILLIS * 11) {
				years = 1;
				diff -= MONTH_MILLIS * 11;
			}
			
			while (diff > YEAR_MILLIS) {
				diff -= YEAR_MILLIS;
				++years;
				
				// Beyond 20 years the age is treated as implausible and no caption is returned.
				if (years > 20) {
					return "";
				}
			}
			
			if (years == 1) {
				return "1 Year Ago";
			}
			else if (years > 1) {
				return years + " Years Ago";
			}
			else {
				return DATE_FORMAT.format(new Date(timestamp));
			}
		}
		else {
			return "Found with Shoebox";
		}
	}
	
	/**
	 * Builds a content URI under PhotoContentProvider's authority whose only path segment is the
	 * hex form of the key's hashCode; for example, a hash of 255 gives the segment "ff". Because
	 * only the hash is carried, keys with equal hash codes produce the same URI. A null mediaKey
	 * throws on hashCode.
	 */
	public static Uri buildShareUri(Context context, String mediaKey, String title) {
		Uri.Builder scb = new Uri.Builder();
		String sm = Integer.toHexString(mediaKey.hashCode());
		scb.scheme("content").authority(PhotoContentProvider.getAuthority(context)).appendPath(sm);
		
		// Title and subtitle query parameters are added only when AppUtils says captions should be
		// shared.
		if (AppUtils.shouldShareCaption(context)) {
			scb.appendQueryParameter("title", title);
			scb.appendQueryParameter("subtitle", "Shared with Shoebox");
		}
		
		return scb.build();
	}
	
	/**
	 * Makes onResume build the targets only on the first resume, not each time the activity
	 * returns to the foreground.
	 */
	private boolean startupHandled;
	/**
	 * Read by finish() to choose RESULT_OK or RESULT_CANCELED; set only in markShareCompleted.
	 */
	private boolean shareCompleted;
	private String sharedPhotoKey;
	private ArrayList<String> sharedPhotoKeys;
	private String galleryUrl;
	private String galleryName;
	private String galleryId;
	private String shareSource;
	/**
	 * Both referral resource IDs use -1 to mean the extra was absent; referMessageId != -1 is what
	 * marks a referral share.
	 */
	private int referMessageId;
	private int referSubjectId;
	private String referTargetId;
	private String referUrl;
	private String referChannel;
	private String referFeature;
	private String referStage;
	/**
	 * Set once buildShareTargets has posted its work, so a permission callback arriving after
	 * onResume cannot build the grid twice.
	 */
	private boolean gridPosted;
	private PhotoCache photoRepository;
	/**
	 * When false, the grid is cut to 8 entries and shows an expand item; clicking that item
	 * relaunches this activity with the flag true.
	 */
	boolean fullShareList;
	/**
	 * Set just before leaving for the gallery screen; the finish-transition overrides read it to
	 * swap the slide animation for the empty one.
	 */
	private boolean sharedToGallery;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		shoeboxApi = new ShoeboxApiClient(this);
		
		// Setup
		shareTargets = new Vector<ShareTarget>();
		mimeTypesByPackage = new HashMap<String, String>();
		// Shared photo cache used by the type checks and by both photo share paths.
		photoRepository = PhotoCache.getInstance(this);
		
		// Intent
		Intent intent = getIntent();
		sharedPhotoKey = intent.getStringExtra("sharedPhotoKey");
		sharedPhotoKeys = intent.getStringArrayListExtra("sharedPhotoKeys");
		galleryId = intent.getStringExtra("galleryId");
		galleryUrl = intent.getStringExtra("galleryUrl");
		galleryName = intent.getStringExtra("galleryName");
		
		// Referral info
		referSubjectId = intent.getIntExtra("referSubjectId", -1);
		referMessageId = intent.getIntExtra("referMessageId", -1);
		referTargetId = intent.getStringExtra("referTargetId");
		referChannel = intent.getStringExtra("referChannel");
		referFeature = intent.getStringExtra("referFeature");
		referStage = intent.getStringExtra("referStage");
		referUrl = intent.getStringExtra("referUrl");
		
		// Defaults to the full list when the caller does not say otherwise.
		fullShareList = intent.getBooleanExtra("fullShareList", true);
		
		shareSource = AppUtils.getAnalyticsName(intent, "Sharing");
		
		// Make sure we have something to share
		if (sharedPhotoKey == null && sharedPhotoKeys == null && galleryUrl == null && referMessageId == -1) {
			finish();
			return;
		}
		
		// Handle referrals
		if (referTargetId != null) {
			List<ResolveInfo> resolveInfos = ShareTarget.queryTargetsByType(this, "text/*");
			ResolveInfo resolveInfo = ShareTarget.findTargetByPackage(resolveInfos, referTargetId);
			ShareTarget target = new AppShareTarget(getPackageManager(), resolveInfo);
			
			String analyticsName = AppUtils.getAnalyticsName(intent, "Referral");
			
			// Was a referral URL already generated?
			if (referUrl != null) {
				int messageId = referMessageId;
				int subjectId = referSubjectId;
				String url = referUrl;
				String feature = referFeature;
				
				if (messageId == -1 || subjectId == -1 || url == null) {
					Toast.makeText(this, "A problem occurred while sending the referral. Please try again later.", Toast.LENGTH_LONG).show();
				}
				else {
					Toast.makeText(this, "Generating invite...", Toast.LENGTH_SHORT).show();
					
					Resources res = getResources();
					String subject = res.getString(subjectId);
					// The message resource is formatted with the referral URL as its argument.
					String message = res.getString(messageId, url);
					
					String key = target.getKey();
					
					// For keys containing ".facebook.katana" the link dialog is tried first and
					// logged on success; the text intent below is launched in either case.
					if (key.contains(".facebook.katana") && shareLinkToFacebookWithText(subject, message, url)) {
						sendAnalyticsEvent(analyticsName, key, feature);
					}
					
					Intent shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
					shareIntent.putExtra(Intent.EXTRA_TEXT, message);
					AppUtils.setAnalyticsName(shareIntent, analyticsName);
					
					sendAnalyticsEvent(analyticsName, key, feature);
					launchShareIntent(key, target, analyticsName, shareIntent, "Referral");
					
					// The tracking call runs off the UI thread, and finish() is called from that
					// thread once tracking returns.
					new Thread() {
						@Override
						public void run() {
							shoeboxApi.trackEvent("sent_referral.android");
							finish();
						}
					}.start();

				}
			}
			else {
				// Generate a new referral URL
				sendReferralInvite(target, analyticsName, referChannel, referFeature, referStage);
			}
			
			// Both referral branches finish here, so a referral launch never shows the grid.
			finish();
			return;
		}
		
		// Inflate UI
		setContentView(R.layout.view_sharescreen);
		
		TextView titleView = (TextView) findViewById(R.id.shareContentTitle);
		
		Resources res = getResources();
		String shareContentTitle = null;
		
		// The title follows the same precedence as the click handler: single item, then gallery,
		// then referral, then the item list.
		if (hasSharedPhoto()) {
			shareContentTitle = allItemsArePhotos() 
					? res.getString(R.string.activity_title_share_photo)
					: res.getString(R.string.activity_title_share_video);
		}
		else if (galleryUrl != null) {
			shareContentTitle = res.getString(R.string.activity_title_share_gallery);
		}
		else if (referMessageId != -1) {
			shareContentTitle = res.getString(R.string.activity_title_refer_friends);
		}
		else {
			shareContentTitle = "Share";
			
			if (sharedPhotoKeys != null) {
				int photoCount = -1;
				
				if (sharedPhotoKeys != null) {
					photoCount = sharedPhotoKeys.size();
				}
				
				// Mixed lists, and lists where an item is missing from the cache, fall to the
				// photos string; the count is formatted into the resource.
				shareContentTitle = allItemsAreVideos()
						? res.getString(R.string.activity_title_share_videos, photoCount)
						: res.getString(R.string.activity_title_share_photos, photoCount);
			}
		}
		
		titleView.setText(shareContentTitle);
		
		// Close button
		TouchFeedback.setOnClickWithFeedback(findViewById(R.id.closeButton), R.color.touch_feedback_dark, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Add to gallery button
		addToGalleryButton = findViewById(R.id.addToSharedGalleryBtn);
		
		// Forwards the single key, or the key list only when it is non-empty, to the gallery
		// screen. sharedToGallery is set before finish() so that the empty finish transition is
		// used.
		TouchFeedback.setOnClickWithFeedback(addToGalleryButton, R.color.button_green_background, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShoeboxShareActivity.this, ShoeboxShareToGalleryActivity.class);
				
				if (sharedPhotoKey != null) {
					intent.putExtra("sharedPhotoKey", sharedPhotoKey);
				}
				else if (sharedPhotoKeys != null) {
					if (sharedPhotoKeys.size() > 0) {
						intent.putStringArrayListExtra("sharedPhotoKeys", sharedPhotoKeys);
					}
				}
				
				String mediaSource = "Photo/Video";
				
				if (allItemsArePhotos()) {
					mediaSource = "Photo";
				}
				else if (allItemsAreVideos()) {
					mediaSource = "Video";
				}
				
				sharedToGallery = true;
				
				logShareEvent(shareSource, "com.milelix.shoebox", mediaSource);
				startActivity(intent);
				finish();
			}
		});
		
		// Share target grid
		shareTargetGrid = (ShareTargetRecyclerView) findViewById(R.id.shareTargetGrid);
		
		// The payload is the clicked grid position as an Integer; a null payload is ignored.
		targetClickAction = new TaggedRunnable() {
			@Override
			public void run() {
				Object tag = payload;
				
				if (tag == null) {
					return;
				}
				
				boolean expandButton = false;
				ShareTargetRecyclerView grid = shareTargetGrid;
				
				if (grid.targetAdapter != null) {
					Integer buttonId = (Integer) tag;
					// The adapter's view type decides whether the position is the expand item or a
					// real target.
					int viewType = grid.targetAdapter.getItemViewType(buttonId);
					// View type 2 is the expand button
					expandButton = viewType == 2; 
				}
				
				if (expandButton) {
					// Expanding relaunches this activity with every extra that is present plus
					// fullShareList true, then closes the truncated screen.
					Intent intent = new Intent(ShoeboxShareActivity.this, ShoeboxShareActivity.class);
					
					AppUtils.setAnalyticsName(intent, shareSource);
					
					if (sharedPhotoKey != null) {
						intent.putExtra("sharedPhotoKey", sharedPhotoKey);
					}
					
					if (sharedPhotoKeys != null) {
						intent.putExtra("sharedPhotoKeys", sharedPhotoKeys);
					}
					
					if (galleryId != null) {
						intent.putExtra("galleryId", galleryId);
					}
					
					if (galleryUrl != null) {
						intent.putExtra("galleryUrl", galleryUrl);
					}
					
					if (galleryName != null) {
						intent.putExtra("galleryName", galleryName);
					}
					
					intent.putExtra("fullShareList", true);
					
					startActivityWithBottomSlideAnimation(intent);
					finish();
					
					return;
				}
				
				// The position indexes shareTargets directly, which works because the adapter is
				// built over the same vector, so grid order and vector order match.
				int up = ((Integer) tag).intValue();
				ShareTarget target = shareTargets.get(up);
				
				if (target == null) {
					return;
				}
				
				// Precedence when several extras are set: gallery link (name and URL both
				// required), then single key, then non-empty key list, then referral.
				if (galleryName != null && galleryUrl != null) {
					String title = galleryName;
					String url = galleryUrl;
					
					if (target == null || url == null) {
						showShareError(ShoeboxShareActivity.this, "A problem occurred while sharing the gallery. Please try again later.");
						
						return;
					}
					
					Resources res = getResources();
					String subject = res.getString(R.string.subject_share_gallery, title);
					String message = res.getString(R.string.body_share_gallery, title, url);
					
					String key = target.getKey();
					
					// If the link dialog cannot be shown, the click falls through to the plain
					// text intent below.
					if (key.contains(".facebook.katana")) {
						if (shareLinkToFacebook(url)) {
							logShareEvent(shareSource, key, "Gallery");
							
							finish();
							
							return;
						}
					}
					
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, subject);
					intent.putExtra(Intent.EXTRA_TEXT, message);
					
					launchShareIntent(key, target, shareSource, intent, "Gallery");
				}
				else if (sharedPhotoKey != null) {
					String photoKey = sharedPhotoKey;
					
					shareSinglePhoto(ShoeboxShareActivity.this, target, shareSource, photoKey);
				}
				else if (sharedPhotoKeys != null && sharedPhotoKeys.size() > 0) {
					String title = galleryName;
					
					if (title == null) {
						// With no gallery name, the new gallery is titled "Shared " plus today's
						// date in the device's medium date format.
						title = "Shared " + android.text.format.DateFormat.getMediumDateFormat(ShoeboxShareActivity.this).format(new Date(System.currentTimeMillis()));
					}
					
					shareMultiplePhotos(target, shareSource, sharedPhotoKeys, title);
				}
				else if (isReferralShare()) {
					sendReferralInvite(target, shareSource, referChannel, referFeature, referStage);
				}
				else {
					showShareError(ShoeboxShareActivity.this, "A problem occurred while sharing the link. Please try again later.");
				}
			}
		};
		
		shareTargetGridContainer = findViewById(R.id.shareTargetGridContainer);
		
		// Referral screens hide the gallery button and drop the grid container's bottom padding;
		// gallery shares hide the button; a single item shows it; a key list leaves the layout
		// default.
		if (referMessageId != -1) {
			addToGalleryButton.setVisibility(View.GONE);
			shareTargetGridContainer.setPadding(shareTargetGridContainer.getPaddingLeft(), shareTargetGridContainer.getPaddingTop(), shareTargetGridContainer.getPaddingRight(), 0);
		}
		else if (galleryUrl != null) {
			addToGalleryButton.setVisibility(View.GONE);
		}
		else if (sharedPhotoKey != null) {
			addToGalleryButton.setVisibility(View.VISIBLE);
		}
	}
	
	View addToGalleryButton;
	View shareTargetGridContainer;
	ShareTargetRecyclerView shareTargetGrid;
	TaggedRunnable targetClickAction;
	ShoeboxApiClient shoeboxApi;

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void finish() {
		// The result is OK only if some path called markShareCompleted first; closing, cancelling
		// or an error dialog gives RESULT_CANCELED.
		setResult(shareCompleted ? RESULT_OK : RESULT_CANCELED);
		
		super.finish();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	protected boolean useCustomFinishTransitionSlideTop() {
		// After a gallery hand-off the slide-to-top finish animation is disabled.
		return !sharedToGallery;
	}
	
	@Override
	protected boolean useCustomFinishTransition() {
		return !sharedToGallery && super.useCustomFinishTransition();
	}
	
	@Override
	protected boolean useEmptyFinishTransition() {
		// A gallery hand-off always uses the empty finish transition; otherwise the base class
		// decides.
		return sharedToGallery || super.useEmptyFinishTransition();
	}
	
	private boolean hasSharedPhoto() {
		return sharedPhotoKey != null;
	}
	
	private boolean isReferralShare() {
		return referMessageId != -1;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Runs once per instance; later resumes keep the grid already built.
		if (!startupHandled) {
			startupHandled = true;

			// Build the targets with or without contact suggestions
			switch (ReferralHelper.checkContactsPermission(this, 1)) {
				case 0: {
					buildShareTargets(false);
					break;
				}
				case 1: {
					buildShareTargets(true);
					break;
				}
			}
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// -1 means the helper did not handle this request code, so it goes to the base class; 0
		// and 1 choose whether contacts are shown, as in onResume.
		switch (ReferralHelper.onPermissionResult(requestCode, permissions, grantResults)) {
			case -1: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
			case 0: {
				buildShareTargets(false);
				break;
			}
			case 1: {
				buildShareTargets(true);
				break;
			}
		}
	}
	
	Vector<ShareTarget> shareTargets;
	private HashMap<String, String> mimeTypesByPackage;
	
	/**
	 * Builds the target list once per instance. The work is posted to the grid's queue, so it runs
	 * on the UI thread after the current pass, and gridPosted is set right after posting so that a
	 * second call returns at once.
	 */
	private void buildShareTargets(final boolean showContacts) {
		if (gridPosted) {
			return;
		}
		
        shareTargetGrid.post(new Runnable() {
			@Override
			public void run() {
				final PackageManager pm = getPackageManager();
				
				// Get the default SMS and mail clients
				String smsClient = ShareTarget.getSmsPackage(ShoeboxShareActivity.this);				
				// The default email package is found by querying mail-typed SEND handlers. The
				// first handler is the start value; any package containing ".android.gm" wins and
				// stops the scan; otherwise the last package that isEmailPackage accepts wins.
				String emailClient = null;
				
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.setData(Uri.parse("mailto:test@mail.example?subject=test&body=test"));
				emailIntent.setType("message/rfc822");
				emailIntent.putExtra( android.content.Intent.EXTRA_EMAIL, new String[] {"test@mail.example"});
				
				List<ResolveInfo> emailClients = getPackageManager().queryIntentActivities(emailIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (emailClients.size() != 0) {
					emailClient = emailClients.get(0).activityInfo.packageName;
					
					for (ResolveInfo resInfo: emailClients) {
						String activityPackageName = resInfo.activityInfo.packageName;
						
						if (activityPackageName.contains(".android.gm")) {
							emailClient = activityPackageName;
							break;
						}
						else if (ShareTarget.isEmailPackage(activityPackageName)) {
							emailClient = activityPackageName;
						}
					}
				}
				else { // Just get the stock android email client		
					// With no handler found, ".android.email" is kept as a substring for the
					// contains match below.
					emailClient = ".android.email";	
				}
				
				// Holds every ContactShareTarget created, which each suggested-contact target
				// receives.
				List<ShareTarget> contactTargets = new LinkedList<ShareTarget>();
				
				AppShareTarget contactTarget = null;
				AppShareTarget appShareTarget = null;
				
				AppShareTarget facebookTarget = null;
				AppShareTarget facebookMessengerTarget = null;
				AppShareTarget twitterTarget = null;
				AppShareTarget talkTarget = null;
				AppShareTarget emailTarget = null;
				AppShareTarget smsTarget = null;
				AppShareTarget instagramTarget = null;
				AppShareTarget whatsAppTarget = null;
				AppShareTarget pinterestTarget = null;
				
				// Load all possible targets
				if (hasSharedPhoto() && allItemsArePhotos()) {
					// Photos shares can be handled by any app that takes an image
					List<ResolveInfo> resolveInfos = imageResolveInfos;
					
					if (resolveInfos == null || resolveInfos.isEmpty()) {
						Intent photoIntent = new Intent();
						photoIntent.setAction(Intent.ACTION_SEND);	
						photoIntent.setType("image/*");
						resolveInfos = pm.queryIntentActivities(photoIntent, PackageManager.MATCH_DEFAULT_ONLY);
					}
					
					// We need to be able to share from Shoebox!
					mimeTypesByPackage.put(SHOEBOX_CONTACT_NAME, "image/*");
					
					for (ResolveInfo resolveInfo : resolveInfos) {
						String resolveInfoPackage = resolveInfo.activityInfo.packageName;
						
						// Skip packages already added and Shoebox itself
						if (mimeTypesByPackage.containsKey(resolveInfoPackage) || resolveInfoPackage.equals("com.milelix.shoebox")) {
							continue;
						}
						
						// With contacts enabled, email packages become contact targets and SMS or
						// contact packages become SMS targets; everything else is a plain app
						// target.
						if (showContacts && ShareTarget.isEmailPackage(resolveInfoPackage)) {
							appShareTarget = contactTarget = new ContactShareTarget(pm, resolveInfo);
							contactTargets.add(contactTarget);
						}
						else if (showContacts && ShareTarget.isSmsOrContact(ShoeboxShareActivity.this, resolveInfoPackage)) {
							appShareTarget = new SmsShareTarget(pm, resolveInfo);
						}
						else {
							appShareTarget = new AppShareTarget(pm, resolveInfo);
						}
						
						shareTargets.add(appShareTarget);
						mimeTypesByPackage.put(resolveInfoPackage, "image/*");
						
						// The first substring that matches decides the pinned slot, and a later
						// package matching the same substring replaces the earlier one.
						if (resolveInfoPackage.contains(".facebook.katana")) {
							facebookTarget = appShareTarget;
						}
						else if (resolveInfoPackage.contains(".facebook.orca")) {
							facebookMessengerTarget = appShareTarget;
						}
						else if (resolveInfoPackage.contains(".instagram.android")) {
							instagramTarget = appShareTarget;
						}
						else if (resolveInfoPackage.contains(WHATSAPP_PACKAGE_NAME)) {
							whatsAppTarget = appShareTarget;
						}
						else if (resolveInfoPackage.contains(emailClient)) {
							emailTarget = appShareTarget;
						}
						else if (resolveInfoPackage.contains(smsClient)) {
							smsTarget = appShareTarget;
						}
						else if (resolveInfoPackage.contains(".android.talk")) {
							talkTarget = appShareTarget;
						}
						else if (resolveInfoPackage.contains(".twitter.android")) {
							twitterTarget = appShareTarget;
						}
						else if (resolveInfoPackage.contains("com.pinterest")) {
							pinterestTarget = appShareTarget;
						}
					}
				}
				
				// Get text targets
				List<ResolveInfo> resolveInfos = textResolveInfos;
				
				if (resolveInfos == null || resolveInfos.isEmpty()) {
					Intent textIntent = new Intent();
					textIntent.setAction(Intent.ACTION_SEND);	
					textIntent.setType("text/*");
					resolveInfos = pm.queryIntentActivities(textIntent, PackageManager.MATCH_DEFAULT_ONLY);
				}
				
				// We need to be able to share from Shoebox!
				if (!mimeTypesByPackage.containsKey(SHOEBOX_CONTACT_NAME)) {
					mimeTypesByPackage.put(SHOEBOX_CONTACT_NAME, "text/*");
				}
				
				for (ResolveInfo resolveInfo : resolveInfos) {
					String resolveInfoPackage = resolveInfo.activityInfo.packageName;
					
					if (isReferralShare()) {
						ShoeboxReferralScreenActivity.isReferralEnabled();
					}
					
					// Skip packages already added and Shoebox itself
					if (mimeTypesByPackage.containsKey(resolveInfoPackage) || resolveInfoPackage.equals("com.milelix.shoebox")) {
						continue;
					}
					
					if (showContacts && ShareTarget.isEmailPackage(resolveInfoPackage)) {
						appShareTarget = contactTarget = new ContactShareTarget(pm, resolveInfo);
						contactTargets.add(contactTarget);
					}
					else if (showContacts && ShareTarget.isSmsOrContact(ShoeboxShareActivity.this, resolveInfoPackage)) {
						appShareTarget = new SmsShareTarget(pm, resolveInfo);
					}
					else {
						appShareTarget = new AppShareTarget(pm, resolveInfo);
					}
					
					shareTargets.add(appShareTarget);
					mimeTypesByPackage.put(resolveInfoPackage, "text/*");
					
					if (resolveInfoPackage.contains(".facebook.katana")) {
						facebookTarget = appShareTarget;
					}
					else if (resolveInfoPackage.contains(".facebook.orca")) {
						facebookMessengerTarget = appShareTarget;
					}
					else if (resolveInfoPackage.contains(".instagram.android")) {
						instagramTarget = appShareTarget;
					}
					else if (resolveInfoPackage.contains(WHATSAPP_PACKAGE_NAME)) {
						whatsAppTarget = appShareTarget;
					}
					else if (resolveInfoPackage.contains(emailClient)) {
						emailTarget = appShareTarget;
					}
					else if (resolveInfoPackage.contains(smsClient)) {
						smsTarget = appShareTarget;
					}
					else if (resolveInfoPackage.contains(".android.talk")) {
						talkTarget = appShareTarget;
					}
					else if (resolveInfoPackage.contains(".twitter.android")) {
						twitterTarget = appShareTarget;
					}
					else if (resolveInfoPackage.contains("com.pinterest")) {
						pinterestTarget = appShareTarget;
					}
				}
				
				// Add in quick contacts
				int contactIndex = 0;
				
				if (showContacts) {
					try {						
						List<ContactSuggestions.ContactInfo> topContacts = ContactSuggestions.getTopContacts(ShoeboxShareActivity.this);
																	
						for (ContactSuggestions.ContactInfo contactInfo : topContacts) {
							SuggestedContactShareTarget suggestedTarget = new SuggestedContactShareTarget(contactInfo, smsTarget, contactTargets);
							shareTargets.add(contactIndex++, suggestedTarget);
						}
					}
					catch (Exception e) {
						AppUtils.logException(e);						
					}
				}
				
				// Push pinned apps to top
				if (smsTarget != null) {
					// Each pinned target is removed from its scan position and reinserted at the
					// next head slot, so it appears only once.
					shareTargets.remove(smsTarget);
					shareTargets.add(contactIndex++, smsTarget);
				}
				
				if (emailTarget != null) {
					shareTargets.remove(emailTarget);
					shareTargets.add(contactIndex++, emailTarget);
				}
				
				if (facebookTarget != null) {
					shareTargets.remove(facebookTarget);
					shareTargets.add(contactIndex++, facebookTarget);
				}
				
				if (facebookMessengerTarget != null) {
					shareTargets.remove(facebookMessengerTarget);
					shareTargets.add(contactIndex++, facebookMessengerTarget);
				}
				
				if (instagramTarget != null) {
					shareTargets.remove(instagramTarget);
					shareTargets.add(contactIndex++, instagramTarget);
				}
				
				if (whatsAppTarget != null) {
					shareTargets.remove(whatsAppTarget);
					shareTargets.add(contactIndex++, whatsAppTarget);
				}
				
				if (pinterestTarget != null) {					
					shareTargets.remove(pinterestTarget);
					shareTargets.add(contactIndex++, pinterestTarget);
				}
				
				if (talkTarget != null) {
					shareTargets.remove(talkTarget);
					shareTargets.add(contactIndex++, talkTarget);
				}
				
				if (twitterTarget != null) {
					shareTargets.remove(twitterTarget);
					shareTargets.add(contactIndex++, twitterTarget);
				}
				
				// Build a list to show
				Vector<ShareTarget> appsToShow = shareTargets;
				
				if (!fullShareList && appsToShow.size() > (4 * 2)) {
					// Size the pre-populated vector down, if needed
					appsToShow.setSize((4 * 2));
				}
				
				shareTargetGrid.post(new Runnable() {
					@Override
					public void run() {
						// The adapter is created in a further post, so it is attached on a later
						// UI pass; its last argument says whether the list is truncated.
						shareTargetGrid.targetAdapter = new ShareTargetRecyclerView.TargetAdapter(ShoeboxShareActivity.this, shareTargets, targetClickAction, !fullShareList);

 						shareTargetGrid.setAdapter(shareTargetGrid.targetAdapter);
 						
 						// Cache labels and icons
 						Thread thread = new Thread(new Runnable() {
 							@Override
 							public void run() {
 								for (ShareTarget t : shareTargets) {
 									if (t instanceof AppShareTarget) {
 										AppShareTarget at = (AppShareTarget) t;
 			 							
 			 							at.getLabel();
 			 							
 			 						    boolean success = (at.icon != null);
 			 							
 			 							if (!success) {
 			 								at.getIcon();
 			 							}
 									}
 								}
 							}
 						});
 						thread.setPriority(Thread.MIN_PRIORITY);
 						thread.start();
 						
 						// Realign add to gallery button
 						if (addToGalleryButton.getVisibility() != View.GONE) {
 							RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) addToGalleryButton.getLayoutParams();
 							
 							if (fullShareList) {
 								int dimensionPx = AppUtils.getDimensionPx(ShoeboxShareActivity.this, R.dimen.sharescreen_grid_margin_bottom);
 								shareTargetGridContainer.setPadding(
 										shareTargetGridContainer.getPaddingLeft(), 
 										shareTargetGridContainer.getPaddingTop(), 
 										shareTargetGridContainer.getPaddingRight(), 
 										dimensionPx);
 							}
 							
 							rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
 							addToGalleryButton.setLayoutParams(rlp);
 						}
 					}
 				});
 			}
		});
		
		gridPosted = true;
	}
	
	// ------------------------------------------------------------------------
	
	private void shareSinglePhoto(final Context mainActivity, final ShareTarget target, final String analyticsName, final String sharedPhotoKey) {
		// The item must be in the cache and a target must be given; otherwise an error dialog is
		// shown and the activity finishes when it is closed.
		MediaItem mediaItem = sharedPhotoKey != null ? photoRepository.getPhoto(sharedPhotoKey) : null;
		
		if (target == null || mediaItem == null) {
			showShareError(this, "A problem occurred while sharing the photo. Please try again later.");
			
			return;
		}
		
		// Videos, mixed content or a photo whose fullscreen size is already cached are shared at
		// once. A photo without a cached fullscreen copy goes to the else branch, which caches it
		// first and then calls this method again.
		if (photoRepository.hasPhoto(sharedPhotoKey, PhotoSize.FULLSCREEN) || !allItemsArePhotos()) {
			String targetKey = target.getKey();
			
			// The share URL is left out of the message for instagram, katana and orca keys.
			boolean hasShoeboxLink = !targetKey.contains(".instagram.android") 
					&& !targetKey.contains(".facebook.katana") 
					&& !targetKey.contains(".facebook.orca");
			
			String subject = AppUtils.getStringRes(this, allItemsArePhotos() 
					? R.string.subject_share_photo 
					: R.string.subject_share_video);

			String caption = describeItemAge(mediaItem);
			
			String hashtags = "";
			String itemKey = target.getKey();
			
			// Hashtags apply only to twitter and instagram. Items under 180 days old get the
			// picoftheday tags; older ones get "#throwback", with "#tbt" added on a Thursday by
			// the device calendar, and instagram gets "#latergram" in front. Example: a
			// 200-day-old item shared to twitter on a Thursday gets "#throwback #tbt".
			if (itemKey.contains(".twitter.android") || itemKey.contains(".instagram.android")) {
				if (mediaItem != null && mediaItem.timestamp != -1) {
					long timestamp = mediaItem.timestamp * 1000;
					long diff = System.currentTimeMillis() - timestamp;
					
					if (diff < MONTH_MILLIS * 6) {
						hashtags = itemKey.contains(".instagram.android") 
								? "#latergram #picoftheday"
								: "#pod #picoftheday";
					}
					else {
						hashtags = "#throwback";
						
						if (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY) {
							hashtags += " #tbt";
						}
						
						hashtags = itemKey.contains(".instagram.android") 
								? "#latergram " + hashtags
								: hashtags;
					}
				}
			}
			
			String url = hasShoeboxLink ? mediaItem.getShareUrl() : "";
			
			Resources res = getResources();
			// The default template is replaced by the instagram, SMS or contact, or hashtag
			// template, checked in that order; outside instagram, only twitter can have non-empty
			// hashtags.
			String message = res.getString(R.string.body_share_item, caption, url);
			
			if (itemKey.contains(".instagram.android")) {
				message = res.getString(R.string.body_share_item_instagram, caption, hashtags, url);
			}
			else if (ShareTarget.isSmsOrContact(this, itemKey)) {
				message = res.getString(R.string.body_share_item_sms, caption, url);
			}
			else if (hashtags != null && !hashtags.isEmpty()) {
				message = res.getString(R.string.body_share_item_hashtags, caption, hashtags, url);
			}
			
			String mediaSource = allItemsArePhotos() 
					? "Photo" 
					: "Video";
			
			// The MIME type recorded during the build decides whether the intent carries the image
			// stream or only text.
			String mimeType = mimeTypesByPackage.get(target.getKey());
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType(mimeType);
			intent.putExtra(Intent.EXTRA_SUBJECT, subject);
			intent.putExtra(Intent.EXTRA_TEXT, message);
			
			Uri shareUri = mimeType != null
					&& mimeType.startsWith("image/")
					&& allItemsArePhotos()
					? buildShareUri(this, sharedPhotoKey, caption)
					: null;
			
			// katana targets first try the link dialog with the item's share URL, for photos and
			// for videos; if the dialog is unavailable, the plain intent below is used.
			if (itemKey.contains(".facebook.katana")) {
				if (allItemsArePhotos() && shareLinkToFacebook(mediaItem.getShareUrl())) {
					logShareEvent(analyticsName, itemKey, "Photo");
					
					finish();
					
					return;
				}
				
				if (allItemsAreVideos() && shareLinkToFacebook(mediaItem.getShareUrl())) {
					logShareEvent(analyticsName, itemKey, "Video");
					
					finish();
					
					return;
				}
			}
			
			// orca targets with a built URI try the request-code send first, and fall through to
			// the plain intent if it throws.
			if (itemKey.contains(".facebook.orca") && allItemsArePhotos() && shareUri != null) {
				if (sharePhotoToMessenger(shareUri)) {
					logShareEvent(analyticsName, itemKey, "Photo");
					
					finish();
					
					return;
				}
			}
			
			if (mimeType != null
			&& mimeType.startsWith("image/")
			&& allItemsArePhotos()) {
				intent.putExtra(Intent.EXTRA_STREAM, shareUri);
			}
			
			launchShareIntent(itemKey, target, analyticsName, intent, mediaSource);
		}
		else {
			// Blocks the screen with a spinner while the fullscreen copy is cached on a worker
			// thread. The result is handled on the UI thread, where a successful cache reruns this
			// method; the rerun takes the first branch because hasPhoto is then true.
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage("Gathering selected item...");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
			
			final MediaItem itemToCache = mediaItem;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					final boolean success = photoRepository.cachePhoto(itemToCache, PhotoSize.FULLSCREEN);
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							
							if (success
							&& photoRepository.hasPhoto(sharedPhotoKey, PhotoSize.FULLSCREEN)) {
								shareSinglePhoto(mainActivity, target, analyticsName, sharedPhotoKey);
							}
							else {
								showShareError(ShoeboxShareActivity.this, "A problem occurred while gathering the photo. Please try again later.");
							}
						}
					});
				}
			}).start();
		}
	}
	
	/**
	 * Creates a server-side gallery, adds the items to it and shares the gallery link as plain
	 * text. All network work runs on a worker thread behind a spinner, and only the outcome is
	 * posted back to the UI thread.
	 */
	private void shareMultiplePhotos(final ShareTarget target, final String analyticsName, List<String> photoIds, final String title) {
		if (target == null || photoIds == null || photoIds.size() == 0) {
			showShareError(this, "A problem occurred while sharing the photos. Please try again later.");
			
			return;
		}
		
		final MediaItem[] photos = new MediaItem[photoIds.size()];
		
		for (int index = 0; index < photos.length; index++) {
			// Each entry is whatever getPhoto returns for the key at the same index.
			photos[index] = photoRepository.getPhoto(photoIds.get(index));
		}
		
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("Gathering selected items...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Gallery gallery = shoeboxApi.createGallery(title);
				
				boolean success = false;
				
				if (gallery != null) {
					// A cached gallery list is used when present; otherwise it is fetched and
					// stored. The new gallery is added to it before the media upload, and success
					// requires creation, a list and the upload all to succeed.
					GalleryList gl = ShoeboxData.getPhotoList();
					
					if (gl == null) {
						gl = shoeboxApi.getGalleries();
						
						ShoeboxData.setPhotoList(gl);
					}
					
					if (gl != null) {
						gl.addGallery(gallery);
						
						success = shoeboxApi.addMediaToGallery(gallery, photos);
					}
				}
				
				// The spinner is dismissed from the worker thread before the outcome is posted.
				progressDialog.dismiss();
				
				if (success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The subject resource follows the content mix: all photos, all
							// videos, or mixed.
							int subjectResId = allItemsArePhotos() 
									? R.string.subject_share_photos 
											: allItemsAreVideos()
											? R.string.subject_share_videos 
											: R.string.subject_share_photos_videos;
							
							String url = AppUtils.buildShareUrl(gallery);
							
							Resources res = getResources();
							String subject = res.getString(subjectResId);
							String message = res.getString(R.string.body_share_items, url);
							
							if (ShareTarget.isSmsOrContact(ShoeboxShareActivity.this, target.getKey())) {
								message = res.getString(R.string.body_share_items_sms, url);
							}
							
							Intent intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_SUBJECT, subject);
							intent.putExtra(Intent.EXTRA_TEXT, message);
							
							launchShareIntent(target.getKey(), target, analyticsName, intent, "Quick Share Gallery");
						}
					});
				}
				else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// On failure only a toast is shown; the activity stays open so the
							// user can pick again.
							Toast.makeText(ShoeboxShareActivity.this, "Error gathering selected items. Please try again later.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}
	
	/**
	 * Generates a referral link on a worker thread, then relaunches this activity with the link
	 * and the target's key so that the new instance's onCreate sends it; this instance then
	 * finishes.
	 */
	private void sendReferralInvite(
			final ShareTarget target,
			final String analyticsName, 
			final String channel, 
			final String feature,
			final String stage) {
		new Thread() {
			@Override
			public void run() {
				// Cached subscription info is preferred, and the API is called only when it is
				// absent; without it no link can be built.
				UserQuota info = ShoeboxData.getSubscriptionInfo();
				
				if (info == null) {
					info = shoeboxApi.getUserInfo((String) null);
				}				
				
				if (info == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ShoeboxShareActivity.this, "Sorry. We were unable to connect to Shoebox to generate an invite link. Please try again.", Toast.LENGTH_LONG).show();
						}
					});
					
					return;
				}
				
				final String targetId = target.getKey();
				// Defaults when the caller gave none: a target key of "com.example.app" with a
				// null channel gives "android_other:com.example.app", and the feature becomes
				// "unknown".
				final String channelId = (channel != null) ? channel : "android_other:" + targetId;
				final String featureId = feature != null ? feature : "unknown";
				final String url = ReferralHelper.createReferralLink(ShoeboxShareActivity.this, info, channelId, featureId, stage);
				
				if (url == null) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ShoeboxShareActivity.this, "Sorry - there was a problem generating an invite link.", Toast.LENGTH_LONG).show();	
						}
					});
					
					return;
				}
				
				Intent intent = new Intent(ShoeboxShareActivity.this, ShoeboxShareActivity.class);
				
				AppUtils.setAnalyticsName(intent, analyticsName);
				// The subject and message IDs come from this instance's fields, so they must
				// already be set by the launching intent.
				intent.putExtra("referSubjectId", referSubjectId);
				intent.putExtra("referMessageId", referMessageId);
				intent.putExtra("referFeature", featureId);
				intent.putExtra("referChannel", channelId);
				intent.putExtra("referTargetId", targetId);
				intent.putExtra("referUrl", url);
				startActivity(intent);
				finish();
			}
		}.start();
	}
	
	/**
	 * The share is recorded as completed before the target launches, so the result is OK even if
	 * the target app is backed out of; the analytics name is attached to the intent before launch.
	 */
	private void launchShareIntent(String key, ShareTarget target, String source, Intent shareIntent, String tag) {	
		markShareCompleted(source, key, tag, target);
		
		AppUtils.setAnalyticsName(shareIntent, source);
		target.launch(this, shareIntent);
	}
	
	/**
	 * Returns false when the static check on ShareLinkContent.class fails or when any step throws;
	 * otherwise it passes a content object built from the parsed URL to shareDialog.a and returns
	 * true, which callers treat as the share being done.
	 */
	private boolean shareLinkToFacebook(String url) {
		if (!com.facebook.share.a.a_2.a(ShareLinkContent.class)) {
			return false;
		}
		
		try {
			com.facebook.share.a.a_2 shareDialog = new com.facebook.share.a.a_2(this);
			
			ShareLinkContent.a_2 contentBuilder = new ShareLinkContent.a_2();
			contentBuilder.a = Uri.parse(url);
			
			ShareLinkContent content = contentBuilder.a();
			
			shareDialog.a(content);
			
			return true;
		} catch (Exception e) {
			new StringBuilder("Error sharing link to facebook").append(e.getMessage());
			return false;
		}
	}
	
	/**
	 * Same flow as shareLinkToFacebook, but it sets the subject, body and parsed URL on the
	 * builder.
	 */
	private boolean shareLinkToFacebookWithText(String subject, String body, String url) {
		if (!com.facebook.share.a.a_2.a(ShareLinkContent.class)) {
		    return false;
        }
		
		try {
			com.facebook.share.a.a_2 shareDialog = new com.facebook.share.a.a_2(this);
			
			ShareLinkContent.a_2 contentBuilder = new ShareLinkContent.a_2();
			contentBuilder.f = subject;
			contentBuilder.e = body;
			contentBuilder.a = Uri.parse(url);
			
			ShareLinkContent content = contentBuilder.a();
			shareDialog.a(content);
			
			return true;
		} catch (Exception e) {
			new StringBuilder("Error sharing link to facebook").append(e.getMessage());
			return false;
		}
	}
	/**
	 * Request code passed with the orca send; getMessengerRequestCode exposes it.
	 */
	private static final int FACEBOOK_MESSENGER_REQUEST_CODE = 238;
	/**
	 * Passes the URI with an image/jpeg type and the request code; returns true unless that call
	 * throws.
	 */
	private boolean sharePhotoToMessenger(Uri uri) {
		try {
			com.facebook.d.a_2.a(this, FACEBOOK_MESSENGER_REQUEST_CODE, com.facebook.d.b_2.a(uri, "image/jpeg").a());
			
			return true;
		} catch (Exception e) {
			new StringBuilder("Error sharing photo to messenger").append(e.getMessage());
			return false;
		}
	}
	
	protected static int getMessengerRequestCode() {
		return FACEBOOK_MESSENGER_REQUEST_CODE;
	}
	
	// ------------------------------------------------------------------------
	
	private void showShareError(Context context, final String text) {
		// The strings are resolved on the calling thread, while the dialog is created on the UI
		// thread, so worker threads can call this method. Either closing or cancelling the dialog
		// finishes the activity.
		final String title = AppUtils.getStringRes(context, R.string.error_title_share_fail);
		final String closeButtonLabel = AppUtils.getStringRes(context, R.string.dialog_close);
		
		final DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Close the dialog and finish the activity
				finish();
			}
		};
		
		final DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Finish the activity
				finish();
			}
		};
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final Dialog shareErrorDialog = AppUtils.showAlertDialog(ShoeboxShareActivity.this, title, text, closeButtonLabel, onClickListener, null, null, onCancelListener);
				
				// Show the dialog
				shareErrorDialog.show();
			}
		});
	}
	
	// ------------------------------------------------------------------------
	
	private boolean allItemsArePhotos() {
		if (sharedPhotoKey != null) {
			MediaItem mi = photoRepository.getPhoto(sharedPhotoKey);
			return mi != null && !mi.isVideo();
		}
		else if (sharedPhotoKeys != null) {
			boolean allPhotos = true;
			
			for (String id : sharedPhotoKeys) {
				MediaItem mi = photoRepository.getPhoto(id);
				allPhotos &= ((mi != null) && !mi.isVideo());
				
				if (!allPhotos) {
					break;
				}
			}
			
			return allPhotos;
		}
		else {
			return false; 
		}
	}
	
	/**
	 * Mirror of allItemsArePhotos for videos; an empty key list also returns true, so for an empty
	 * list both checks report true.
	 */
	private boolean allItemsAreVideos() {
		if (sharedPhotoKey != null) {
			MediaItem mi = photoRepository.getPhoto(sharedPhotoKey);
			return mi != null && mi.isVideo();
		}
		else if (sharedPhotoKeys != null) {
			boolean allVideos = true;
			
			for (String id : sharedPhotoKeys) {
				MediaItem mi = photoRepository.getPhoto(id);
				allVideos &= ((mi != null) && mi.isVideo());
				
				if (!allVideos) {
					break;
				}
			}
			
			return allVideos;
		}
		else {
			return false; 
		}
	}
	
	// ------------------------------------------------------------------------
	
	private static final String SHOEBOX_CONTACT_NAME = "com.milelix.shoebox/contact";
	private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
	
	/**
	 * Builds the tracking event from the share type and target kind. Example: "Quick Share
	 * Gallery" with a non-contact target gives "sharing:complete:quick-share-gallery:app:android".
	 * A null target counts as an app, and toLowerCase uses the default locale.
	 */
	private void trackShareComplete(String type, ShareTarget target) {
		// Record the completed share
		boolean isContact = (target != null && target.getKey().equals(SHOEBOX_CONTACT_NAME));
		
		String eventBase = type.replace(' ', '-').toLowerCase(); 
		String eventSuffix = isContact ? ":contact" : ":app";
		
		String eventName = "sharing:complete:" + eventBase + eventSuffix + ":android";
		
		DataManager dm = DataManager.getInstance(this);
		dm.trackEvent(eventName);
	}
	
	/**
	 * Has no ShareTarget to pass, so these shares are always tracked with the ":app" suffix.
	 */
	private void logShareEvent(String source, String target, String type) {
		markShareCompleted(source, target, type, null);
	}
	
	/**
	 * Sends two analytics events, one naming the target and one with "share-complete", then the
	 * tracking event, and finally sets the flag that makes finish() report RESULT_OK.
	 */
	private void markShareCompleted(String source, String target, String type, ShareTarget shareTarget) {
		sendAnalyticsEvent(source, target, type);
		sendAnalyticsEvent(source, "share-complete", type);
		
		trackShareComplete(type, shareTarget);
		
		shareCompleted = true;
	}
}
