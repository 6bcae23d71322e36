/*
 * Shows a grid of apps that can receive a shared single item, a list of items, or a gallery link,
 * and sends the content to the chosen app. The content comes from intent extras read in onCreate,
 * which also picks the title and shows either the add-to-gallery or the invite button. The target
 * list is built on the first onResume from the ACTION_SEND handlers, with image handlers queried
 * first for a single photo and then text handlers. Known apps are moved to the front, and the list
 * is trimmed to five unless the full list was requested. shareContentToTarget dispatches to the
 * gallery, single-item or multi-item path; uncached single photos and every multi-item share are
 * gathered on a worker thread behind a progress dialog. Completed shares log two analytics events
 * and finish the activity, and _followUpActionPending changes the finish transition when another
 * screen follows.
 */
package com.milelix.shoebox;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.milelix.shoebox.a.ShoeboxApi;
import com.milelix.shoebox.c.Photo;
import com.milelix.shoebox.c.PhotoRequestManager;
import com.milelix.shoebox.d.UiHelper;
import com.milelix.shoebox.provider.PhotoContentProvider;
import com.milelix.shoebox.ui.gallery.GalleryScreenInviteActivity;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.ShareDialogBuilder;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

/**
 * Keeps the shared-content extras in fields so the share paths and the photos-only and videos-only
 * checks read them rather than the intent again; lifecycle callbacks are forwarded to the Facebook
 * UiLifecycleHelper whenever it exists.
 */
public class ShoeboxSharePhotoActivity extends BaseActivity
{
    static final String TAG = ShoeboxSharePhotoActivity.class.getSimpleName();

    /**
     * Passed to both contact-pick launches and matched in onActivityResult; any other request
     * code, or a pick that does not return RESULT_OK, goes to the Facebook helper instead.
     */
    private static final int REQUEST_ID_CONTACT = 1;
    /**
     * Trimming is done after the preferred apps are moved to the front, so they are kept while the
     * tail is dropped.
     */
    private static final int MAX_SIMPLE_SHARE_ITEMS = 5;

    /**
     * These fragments are matched with String.contains against package names, not with equals, so
     * any package whose name includes the fragment is treated as that target, including the
     * full-name WhatsApp value.
     */
    private static final String SHARE_TARGET_ID_GMAIL = ".android.gm";
    private static final String SHARE_TARGET_ID_EMAIL = ".android.email";
    private static final String SHARE_TARGET_ID_FACEBOOK = ".facebook.katana";
    private static final String SHARE_TARGET_ID_INSTAGRAM = ".instagram.android";
    private static final String SHARE_TARGET_ID_MESSENGER = ".facebook.orca";
    private static final String SHARE_TARGET_ID_TALK = ".android.talk";
    private static final String SHARE_TARGET_ID_TEXTMSG = ".android.mms";
    private static final String SHARE_TARGET_ID_TWITTER = ".twitter.android";
    private static final String SHARE_TARGET_ID_WHATSAPP = "com.whatsapp";

    /**
     * Fixed approximations: a month is exactly 30 days and a year 365 days, ignoring leap days, so
     * "11 months" below means 330 days.
     */
    private static final long MILLISECONDS_IN_MONTH = TimeUnit.DAYS.toMillis(30);
    private static final long MILLISECONDS_IN_YEAR = TimeUnit.DAYS.toMillis(365);

    /**
     * Created once with the default locale at class load, so a locale change while the process
     * lives is not picked up by the date titles.
     */
    private static final DateFormat DATE_FORMAT = DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault());


    private HashMap<String, String> _shareTargetMimeType;
    /**
     * Ordered list that backs the grid; its order after refreshShareTargets is the order shown.
     */
    Vector<ResolveInfo> _shareTargets;
    ShareTargetGridAdapter _shareTargetGridAdapter;

    /**
     * When non-null, this single key takes priority over _sharedPhotoKeys in the dispatch, the
     * title and the photos-only and videos-only checks.
     */
    String _sharedPhotoKey;
    ArrayList<String> _sharedPhotoKeys;
    /**
     * Only forwarded to the invite screen together with the gallery name; a non-null
     * _sharedGalleryUrl is what marks gallery-link mode.
     */
    String _sharedGalleryId;
    String _sharedGalleryUrl;
    String _sharedGalleryName;
    /**
     * Taken from the "fullShareList" extra, defaulting to false; false means the list is trimmed
     * and the adapter is given the compact flag.
     */
    boolean _showFullShareOptions;

    /**
     * Null when the Facebook SDK setup throws in onCreate; every use checks for null, and a single
     * photo then falls back to a plain intent.
     */
    private UiLifecycleHelper _facebookUiHelper;
    private FacebookStatusCallback _facebookStatusCallback;

    PhotoRequestManager _photoRequestManager;
    ShoeboxApi _shoeboxApi;

    /**
     * Makes sure the share targets are built only on the first onResume and not again each time
     * the user returns from another app.
     */
    private boolean _init;

    //region Views, Controls and Listeners
    View _shareTargetGridContainer;
    private GridView _shareTargetGridView;
    View _addToGalleryButton;
    View _inviteContributorButton;
    //endregion

    private boolean _followUpActionPending;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The Android framework requires requestWindowFeature to run before setContentView, so
        // this call must stay above the layout inflation.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        _shoeboxApi = new ShoeboxApi(this);
        _shareTargets = new Vector<ResolveInfo>();
        _shareTargetMimeType = new HashMap<String, String>();

        // Shared manager that resolves photo keys; the photos-only and videos-only checks ask it
        // again on each call.
        _photoRequestManager = PhotoRequestManager.getInstance(this);

        // Create FB callback and UI helper
        try
        {
            // Any exception from the SDK setup leaves both fields null instead of stopping the
            // activity from starting.
            _facebookStatusCallback = new FacebookStatusCallback(this);
            _facebookUiHelper = new UiLifecycleHelper(this, _facebookStatusCallback);
            _facebookUiHelper.onCreate(savedInstanceState);
        }
        catch(Exception e)
        {
            // Ignore exception if Facebook can't be instantiated for some reason
            _facebookStatusCallback = null;
            _facebookUiHelper = null;
        }

        // The extras keys read here must match what the launching screen puts in the intent; a
        // missing key simply leaves the field null.
        final Intent intent = getIntent();
        _sharedPhotoKey = intent.getStringExtra("sharedPhotoKey");
        _sharedPhotoKeys = intent.getStringArrayListExtra("sharedPhotoKeys");
        _sharedGalleryId = intent.getStringExtra("galleryId");
        _sharedGalleryUrl = intent.getStringExtra("galleryUrl");
        _sharedGalleryName = intent.getStringExtra("galleryName");
        // finish() only schedules the close, so the layout and listeners below are still set up
        // when no content was passed.
        _showFullShareOptions = intent.getBooleanExtra("fullShareList", false);

        // Validate that we have some content to share
        if((null == _sharedPhotoKey) && (null == _sharedPhotoKeys) && (null == _sharedGalleryUrl))
            finish();

        setContentView(R.layout.view_sharescreen);

        // Set the appropriate title for the activity
        final TextView shareContentTitle = (TextView)findViewById(R.id.shareContentTitle);
        // Example: a single video makes isSharingPhotosOnly false and switches to the video title.
        // A gallery link also starts on the video title, because that check returns false without
        // photo keys, and it is replaced below. A key list holding one photo and one video fails
        // both checks and keeps the mixed photos/videos title.
        int shareContentTitleResId = R.string.activity_title_share_photo;
        if(!isSharingPhotosOnly())
        {
            shareContentTitleResId = R.string.activity_title_share_video;
        }
        if(null != _sharedPhotoKeys)
        {
            shareContentTitleResId = R.string.activity_title_share_photos_videos;

            if(isSharingPhotosOnly())
            {
                shareContentTitleResId = R.string.activity_title_share_photos;
            }
            else if(isSharingVideosOnly())
            {
                shareContentTitleResId = R.string.activity_title_share_videos;
            }
        }
        else if(null != _sharedGalleryUrl)
        {
            shareContentTitleResId = R.string.activity_title_share_gallery;
        }
        shareContentTitle.setText(shareContentTitleResId);

        // Add handler for the Close button click
        final View closeButton = findViewById(R.id.closeButton);
        closeButton.setOnClickListener(new CloseClickListener(this));

        // Add handler for the Add to Gallery button click
        _addToGalleryButton = findViewById(R.id.addToSharedGalleryBtn);
        _addToGalleryButton.setOnClickListener(new AddToGalleryClickListener(this));

        // Add handler for the Invite Contributor button click
        _inviteContributorButton = findViewById(R.id.inviteContributorBtn);
        _inviteContributorButton.setOnClickListener(new InviteContributorClickListener(this));

        // Set up the Share Target Grid
        _shareTargetGridView = (GridView)findViewById(R.id.shareTargetGrid);
        _shareTargetGridView.setOnItemClickListener(new ShareTargetItemClickListener(this));

        // Holds the grid container view for later use; it is only looked up here.
        _shareTargetGridContainer = (View)findViewById(R.id.shareTargetGridContainer);

        // Decide what default control to show
        if(null != _sharedGalleryUrl)
        {
            // A gallery link can invite a contributor but cannot be added to a gallery, while a
            // single photo gets the opposite. A key list changes neither button, so the layout's
            // own visibility applies.
            _addToGalleryButton.setVisibility(View.GONE);
            _inviteContributorButton.setVisibility(View.VISIBLE);
        }
        else if(null != _sharedPhotoKey)
        {
            _addToGalleryButton.setVisibility(View.VISIBLE);
            _inviteContributorButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if(resultCode == Activity.RESULT_OK && requestCode == REQUEST_ID_CONTACT)
        {
            // Which part of this URI is used depends on the API level: the whole URI on newer
            // versions, only the last segment as a contact id on older ones.
            final Uri uri = data.getData();
            final String lastPath = uri.getLastPathSegment();

            String contactName = null;
            String contactEmail = null;
            Cursor cursor;

            // Newer versions return the email entry directly; older ones need a lookup by contact id
            if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)
            {
                // Above HONEYCOMB the picker was limited to email entries by inviteContributor, so
                // the returned URI already points at an email data row.
                cursor = getContentResolver().query(uri, null, null, null, null);
            }
            else
            {
                // On older versions the last segment is the contact id, so every email row of that
                // contact is queried and only the first one is used below.
                cursor = getContentResolver().query(Email.CONTENT_URI,
                        null,
                        Email.CONTACT_ID + " = " + lastPath,
                        null, null);
            }

            // If the query returns no rows, nothing happens and the activity stays open.
            if(cursor.moveToFirst())
            {
                // Name and email are read through the Email data columns, which both query forms
                // return.
                boolean hasName = (!cursor.isNull(cursor.getColumnIndex(Email.DISPLAY_NAME)));
                boolean hasEmail = (!cursor.isNull(cursor.getColumnIndex(Email.DATA)));

                if(hasName && hasEmail)
                {
                    contactName = cursor.getString(cursor.getColumnIndex(Email.DISPLAY_NAME));
                    contactEmail = cursor.getString(cursor.getColumnIndex(Email.DATA));
                }
                else if(hasEmail)
                {
                    // A contact without a display name is invited under its email address, used as
                    // both the name and the email.
                    contactName = contactEmail = cursor.getString(cursor.getColumnIndex(Email.DATA));
                }
                else
                {
                    contactName = contactEmail = null;
                }

                // Now do the invite, if we have a valid (and not empty) Contact Email selected
                if((null != contactEmail) && (contactEmail.length() > 0))
                {
                    // The gallery id and name come from the original extras, so an invite only
                    // makes sense in gallery-link mode.
                    final Intent intent = new Intent(this, GalleryScreenInviteActivity.class);
                    final Bundle extras = new Bundle();
                    extras.putString("galleryId", _sharedGalleryId);
                    extras.putString("galleryName", _sharedGalleryName);
                    extras.putString("inviteName", contactName);
                    extras.putString("inviteEmail", contactEmail);
                    intent.putExtras(extras);

                    startActivity(intent);

                    // We are no longer needed here
                    finish();
                }
                else
                {
                    // Let the user know their friend doesn't have a valid email address
                    UiHelper.createMessageDialog(this,
                            UiHelper.getTextResource(this, R.string.error_title_general_fail),
                            UiHelper.getTextResource(this, R.string.error_text_invite_friend_no_email)).show();
                }
            }
        }
        else if(null != _facebookUiHelper)
        {
            // Requests that are not a successful contact pick are handed to the SDK helper, so the
            // result of a Facebook share dialog reaches FacebookResultListener.
            _facebookUiHelper.onActivityResult(requestCode, resultCode, data, new FacebookResultListener(this));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(null != _facebookUiHelper)
        {
            // The SDK helper keeps its pending dialog call in the saved state, so it can still be
            // matched to a result after the activity is recreated.
            _facebookUiHelper.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();

        if(null != _facebookUiHelper)
        {
            _facebookUiHelper.onPause();
        }
    }

    @Override
    protected boolean useCustomFinishTransitionSlideTop()
    {
        // The slide-to-top finish is used only on API 16 and above, and only when no follow-up
        // screen is opening.
        if(!_followUpActionPending && android.os.Build.VERSION.SDK_INT >= 16)
        {
            return true;
        }

        return false;
    }

    @Override
    protected boolean useCustomFinishTransition()
    {
        // When another screen follows, the custom finish transition is switched off here and the
        // empty one is switched on in useEmptyFinishTransition, so the next screen opens without
        // this one's closing animation.
        if(_followUpActionPending)
        {
            return false;
        }

        return super.useCustomFinishTransition();
    }

    @Override
    protected boolean useEmptyFinishTransition()
    {
        if(_followUpActionPending)
        {
            // Both finish-transition hooks read the same flag, which inviteContributor and
            // addToSharedGallery set before leaving.
            return true;
        }

        return super.useEmptyFinishTransition();
    }

    private boolean isSinglePhoto()
    {
        return (null != _sharedPhotoKey);
    }

    private boolean isSharedGalleryLink()
    {
        return (null != _sharedGalleryUrl);
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if(!_init)
        {
            refreshShareTargets();

            // The runnable is posted to the grid's message queue, so it runs after the adapter set
            // by refreshShareTargets has been attached.
            _shareTargetGridView.post(new ShareTargetGridReadyRunnable(this));

            _init = true;
        }


        if(null != _facebookUiHelper)
        {
            _facebookUiHelper.onResume();
        }
    }

    /**
     * Builds _shareTargets and _shareTargetMimeType from installed ACTION_SEND handlers. It
     * appends to both collections and does not clear them, which is why onResume calls it only
     * once.
     */
    private void refreshShareTargets()
    {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        
        ResolveInfo facebookResolveInfo = null;
        ResolveInfo messengerResolveInfo = null;
        ResolveInfo instagramResolveInfo = null;
        ResolveInfo whatsAppResolveInfo = null;
        ResolveInfo textMessageResolveInfo = null;
        ResolveInfo gmailResolveInfo = null;
        ResolveInfo emailResolveInfo = null;
        ResolveInfo talkResolveInfo = null;
        ResolveInfo twitterResolveInfo = null;

        // First we find the photo-supported apps
        if(isSinglePhoto() && isSharingPhotosOnly())
        {
            // Prefer image mime types and give priority to the most used apps
            shareIntent.setType("image/*");

            // MATCH_DEFAULT_ONLY limits the results to activities that can handle implicit
            // intents, which is what the share intent sent later needs.
            final PackageManager packageManager = getPackageManager();
            final List<ResolveInfo> targets = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for(ResolveInfo target: targets)
            {
                final String packageName = target.activityInfo.packageName;
                
                // Filter for target items to show in the option list
                if(!_shareTargetMimeType.containsKey(packageName) && !packageName.equals("com.milelix.shoebox"))
                {
                    _shareTargets.add(target);
                    _shareTargetMimeType.put(target.activityInfo.packageName, shareIntent.getType());

                    // Each accepted target is checked against the fragments in this order and kept
                    // in at most one of the preferred slots for reordering below.
                    if(packageName.contains(SHARE_TARGET_ID_FACEBOOK))
                    {
                        // Found it, we will add it later
                        facebookResolveInfo = target;
                    }
                    else if(packageName.contains(SHARE_TARGET_ID_MESSENGER))
                    {
                        // Found it, we will add it later
                        messengerResolveInfo = target;
                    }
                    else if(packageName.contains(SHARE_TARGET_ID_INSTAGRAM))
                    {
                        // Found it, we will add it later
                        instagramResolveInfo = target;
                    }
                    else if(packageName.contains(SHARE_TARGET_ID_WHATSAPP))
                    {
                        // Found it, we will add it later
                        whatsAppResolveInfo = target;
                    }
                    else if(packageName.contains(SHARE_TARGET_ID_TEXTMSG))
                    {
                        // Found it, we will add it later
                        textMessageResolveInfo = target;
                    }
                    else if(packageName.contains(SHARE_TARGET_ID_GMAIL))
                    {
                        // Found it, we will add it later
                        gmailResolveInfo = target;
                    }
                    else if(packageName.contains(SHARE_TARGET_ID_EMAIL))
                    {
                        // Found it, we may add it later
                        emailResolveInfo = target;
                    }
                    else if(packageName.contains(SHARE_TARGET_ID_TALK))
                    {
                        // Found it, we will add it later
                        talkResolveInfo = target;
                    }
                    else if(packageName.contains(SHARE_TARGET_ID_TWITTER))
                    {
                        // Found it, we will add it later
                        twitterResolveInfo = target;
                    }
                }
            }
        }

        // Now we get the remaining text apps
        shareIntent.setType("text/*");

        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> targets = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for(ResolveInfo target: targets)
        {
            final String packageName = target.activityInfo.packageName;
            
            // Filter for target items to show in the option list
            if(!_shareTargetMimeType.containsKey(packageName) && !packageName.equals("com.milelix.shoebox"))
            {
                _shareTargets.add(target);
                _shareTargetMimeType.put(target.activityInfo.packageName, shareIntent.getType());

                if(packageName.contains(SHARE_TARGET_ID_FACEBOOK))
                {
                    // Found it, we will add it later
                    facebookResolveInfo = target;
                }
                else if(packageName.contains(SHARE_TARGET_ID_MESSENGER))
                {
                    // Found it, we will add it later
                    messengerResolveInfo = target;
                }
                else if(packageName.contains(SHARE_TARGET_ID_INSTAGRAM))
                {
                    // Found it, we will add it later
                    instagramResolveInfo = target;
                }
                else if(packageName.contains(SHARE_TARGET_ID_WHATSAPP))
                {
                    // Found it, we will add it later
                    whatsAppResolveInfo = target;
                }
                else if(packageName.contains(SHARE_TARGET_ID_TEXTMSG))
                {
                    // Found it, we will add it later
                    textMessageResolveInfo = target;
                }
                else if(packageName.contains(SHARE_TARGET_ID_GMAIL))
                {
                    // Found it, we may add it later
                    gmailResolveInfo = target;
                }
                else if(packageName.contains(SHARE_TARGET_ID_EMAIL))
                {
                    // Found it, we may add it later
                    emailResolveInfo = target;
                }
                else if(packageName.contains(SHARE_TARGET_ID_TALK))
                {
                    // Found it, we may add it later
                    talkResolveInfo = target;
                }
                else if(packageName.contains(SHARE_TARGET_ID_TWITTER))
                {
                    // Found it, we may add it later
                    twitterResolveInfo = target;
                }
            }
        }
        
        // orderBase is the next front slot: each preferred target found is removed from its query
        // position and reinserted there. Example: with Facebook, Instagram and Gmail present they
        // end at indices 0, 1 and 2, and every other target keeps its query order after them.
        int orderBase = 0;
        
        // Do some re-ordering of the sharing sources, if present
        if(null != facebookResolveInfo)
        {
            // Facebook at the top
            _shareTargets.remove(facebookResolveInfo);
            _shareTargets.add(orderBase++, facebookResolveInfo);
        }

        if(null != messengerResolveInfo)
        {
            // Messenger (Facebook) second, if present
            _shareTargets.remove(messengerResolveInfo);
            _shareTargets.add(orderBase++, messengerResolveInfo);
        }

        if(null != instagramResolveInfo)
        {
            // Instagram next, if present
            _shareTargets.remove(instagramResolveInfo);
            _shareTargets.add(orderBase++, instagramResolveInfo);
        }

        if(null != whatsAppResolveInfo)
        {
            // WhatsApp next, if present
            _shareTargets.remove(whatsAppResolveInfo);
            _shareTargets.add(orderBase++, whatsAppResolveInfo);
        }

        if(null != textMessageResolveInfo)
        {
            // Text messaging next, if present
            _shareTargets.remove(textMessageResolveInfo);
            _shareTargets.add(orderBase++, textMessageResolveInfo);
        }

        if(null != gmailResolveInfo)
        {
            // Gmail next, if present
            _shareTargets.remove(gmailResolveInfo);
            _shareTargets.add(orderBase++, gmailResolveInfo);
        }

        // If no Gmail, stock e-mail app comes next, if present
        if(null == gmailResolveInfo && null != emailResolveInfo)
        {
            _shareTargets.remove(emailResolveInfo);
            _shareTargets.add(orderBase++, emailResolveInfo);
        }

        // Google Talk, if present
        if(null != talkResolveInfo)
        {
            _shareTargets.remove(talkResolveInfo);
            _shareTargets.add(orderBase++, talkResolveInfo);
        }

        // Twitter last, if present
        if(null != twitterResolveInfo)
        {
            _shareTargets.remove(twitterResolveInfo);
            _shareTargets.add(orderBase++, twitterResolveInfo);
        }

        // Trim list if necessary
        if(!_showFullShareOptions && (_shareTargets.size() > MAX_SIMPLE_SHARE_ITEMS))
        {
            // setSize drops the tail. Example: 12 targets with the list not requested in full
            // become the first 5 after reordering.
            _shareTargets.setSize(MAX_SIMPLE_SHARE_ITEMS);
        }

        // Make the grid easy to contain in the screen
        _shareTargetGridAdapter = new ShareTargetGridAdapter(this,
                getPackageManager(),
                _shareTargets,
                !_showFullShareOptions);

        _shareTargetGridView.setAdapter(_shareTargetGridAdapter);
        // Forces the grid to redraw its child views with the new adapter contents.
        _shareTargetGridView.invalidateViews();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if(null != _facebookUiHelper)
        {
            _facebookUiHelper.onDestroy();
        }
    }

    /**
     * Pick a contact to invite
     */
    final void inviteContributor(Context context, String contentType)
    {
        // Get Contact info with EMAIL address in it
        final Intent contactIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
        // Above HONEYCOMB the picker is limited to email entries, which matches the direct URI
        // query in onActivityResult.
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.HONEYCOMB)
        {
            // Newer versions can pick directly from email entries
            contactIntent.setType("vnd.android.cursor.dir/email_v2");
        }

        // Set before the picker opens because a later finish, from the invite path, is then
        // followed by another screen.
        _followUpActionPending = true;
        // Both events are logged when the picker opens, before any contact is chosen, so a
        // cancelled pick is still counted.
        sendAnalyticsEvent("Sharing", "invite-contributor", contentType);
        sendAnalyticsEvent("Sharing", "share-complete", contentType);

        try
        {
            startActivityForResult(contactIntent, REQUEST_ID_CONTACT);
        }
        catch (final ActivityNotFoundException noActivity)
        {
            // If all else fails, try to just launch the Contact Picker
            final Intent pickIntent = new Intent(Intent.ACTION_PICK, Contacts.CONTENT_URI);
            // Used when no activity handles the email-typed pick; this plain contact pick returns
            // a contact URI instead.
            startActivityForResult(pickIntent, REQUEST_ID_CONTACT);
        }
    }

    /**
     * Add photo to an existing gallery
     */
    final void addToSharedGallery(Context context)
    {
        final Intent intent = new Intent(this, ShoeboxShareToGalleryActivity.class);

        // Stays "Photo/Video" when the items mix photos and videos, since both checks below then
        // fail.
        String contentType = "Photo/Video";

        // The single key is forwarded in preference to the list, and an empty list forwards
        // nothing.
        if(null != _sharedPhotoKey)
        {
            intent.putExtra("sharedPhotoKey", _sharedPhotoKey);
        }
        else if((null != _sharedPhotoKeys) && _sharedPhotoKeys.size() > 0)
        {
            intent.putStringArrayListExtra("sharedPhotoKeys", _sharedPhotoKeys);
        }

        // Determine which specific content is being shared
        if(isSharingPhotosOnly())
        {
            contentType = "Photo";
        }
        else if(isSharingVideosOnly())
        {
            contentType = "Video";
        }

        _followUpActionPending = true;
        sendAnalyticsEvent("Sharing", "com.milelix.shoebox", contentType);
        sendAnalyticsEvent("Sharing", "share-complete", contentType);

        // The next screen is started before finish(), and the pending flag set above selects the
        // empty finish transition.
        startActivity(intent);

        // We are no longer needed here
        finish();
    }

    /**
     * Share selected content to a target app
     */
    final void shareContentToTarget(Context context, ResolveInfo shareTarget)
    {
        // Dispatch order: gallery mode needs both the name and the URL, then the single key, then
        // a non-empty key list; anything else shows the error dialog.
        if((null != _sharedGalleryName) && (null != _sharedGalleryUrl))
        {
            shareGalleryToTarget(context, shareTarget, _sharedGalleryName, _sharedGalleryUrl);
        }
        else if(null != _sharedPhotoKey)
        {
            sharePhotoToTarget(context, shareTarget, _sharedPhotoKey);
        }
        else if((null != _sharedPhotoKeys) && _sharedPhotoKeys.size() > 0)
        {
            sharePhotosToTarget(context, shareTarget, _sharedPhotoKeys);
        }
        else
        {
            this.showErrorDialog(this, "A problem occurred while sharing the link. Please try again later.");
        }
    }

    /**
     * Share gallery link and its name (title)
     */
    private void shareGalleryToTarget(Context context, ResolveInfo shareTarget, String title, String link)
    {
        if((null == shareTarget) || (null == link))
        {
            this.showErrorDialog(this, "A problem occurred while sharing the gallery. Please try again later.");
        }
        else
        {
            // Both strings are format resources: the subject takes the title, and the body takes
            // the title and then the link.
            final String subject = this.getResources().getString(R.string.subject_share_gallery, title);

            final String body = this.getResources().getString(R.string.body_share_gallery, title, link);

            final String packageName = shareTarget.activityInfo.packageName;

            // Facebook targets are shared through the SDK dialog only when both SDK objects exist;
            // otherwise this branch does nothing.
            if(packageName.contains(SHARE_TARGET_ID_FACEBOOK))
            {
                // Facebook is shared through its own dialog
                if((null != _facebookUiHelper) && (null != _facebookStatusCallback))
                {
                    final ShareDialogBuilder fbBuilder = new ShareDialogBuilder(this);
                    fbBuilder.setName(subject);
                    fbBuilder.setCaption(body);
                    fbBuilder.setLink(link);

                    final FacebookDialog dialog = fbBuilder.build();
                    // Tracking the pending call lets the helper match the dialog's result when it
                    // comes back through onActivityResult.
                    _facebookUiHelper.trackPendingDialogCall(dialog.present());

                    final String trackedItem = "Gallery";

                    sendAnalyticsEvent("Sharing", packageName, trackedItem);
                    sendAnalyticsEvent("Sharing", "share-complete", trackedItem);

                    finish();
                }
            }
            else
            {
                // Every other target gets a plain-text intent; sendShareIntentToTarget adds the
                // explicit component and finishes.
                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);

                sendShareIntentToTarget(context, shareTarget, shareIntent, "Gallery");
            }
        }
    }

    /**
     * Share photo with key to target app
     */
    final void sharePhotoToTarget(Context context, ResolveInfo shareTarget, String photoKey)
    {
        // Do we have valid items to share?
        Photo photo = null;
        // A null key, or a key the manager cannot resolve, leaves photo null and leads to the
        // error dialog.
        if(null != photoKey)
        {
            photo = _photoRequestManager.getPhoto(photoKey);
        }

        if((null == shareTarget) || (null == photo))
        {
            this.showErrorDialog(this, "A problem occurred while sharing the photo. Please try again later.");
        }
        else
        {
            // Kick off photo gathering behavior if needed
            boolean needsGather = !_photoRequestManager.isPhotoCached(photoKey);

            // Only an uncached item that is a photo is gathered first. A cached item or a video
            // goes straight to building the intent.
            if(needsGather && (isSharingPhotosOnly()))
            {
                // We are now sure that we only have one photo to share
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage("Gathering selected item...");
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progress.setIndeterminate(true);
                progress.show();

                // The runnable gets the photo, key, target and the dialog already shown on the UI
                // thread, so that work runs off the UI thread.
                final Thread downloadThread = new Thread(new SinglePhotoGatherRunnable(
                        this,
                        photo,
                        progress,
                        photoKey,
                        context,
                        shareTarget));

                downloadThread.start();
            }
            else
            {
                // The photo-only exclusions below are matched with the same contains rule as the
                // target list.
                final String packageName = shareTarget.activityInfo.packageName;

                // We can share right away if the photo is already in the local cache
                // These targets do not get the link in the body
                final boolean includeLink = !(packageName.contains(SHARE_TARGET_ID_INSTAGRAM) || packageName.contains(SHARE_TARGET_ID_TWITTER)
                        || packageName.contains(SHARE_TARGET_ID_FACEBOOK) || packageName.contains(SHARE_TARGET_ID_WHATSAPP)
                        || packageName.contains(SHARE_TARGET_ID_MESSENGER));

                // Set share content items
                int subjectResId;
                if(isSharingPhotosOnly())
                {
                    subjectResId = R.string.subject_share_photo;
                }
                else
                {
                    subjectResId = R.string.subject_share_video;
                }

                // The content URI path is the hex form of the key's String.hashCode. Example: a
                // hash of 255 gives "ff", and a hash of -255 gives "ffffff01".
                final String filename = Integer.toHexString(photoKey.hashCode());
                // Set the share content and style based on the selected item count and type
                final String subject = UiHelper.getTextResourceValue(this, subjectResId);
                // The title is a relative age or a date computed from the capture time; see
                // getSinglePhotoTitle.
                final String title = getSinglePhotoTitle(photo);
                final String hashtags = this.getHashtags(shareTarget, photo);
                // Targets excluded by includeLink get an empty string, so the body format still
                // receives its third argument.
                final String link = includeLink ? photo.getShareUrl() : "";
                int bodyResId = R.string.body_share_item;
                // Instagram gets its own body resource, with the same three format arguments in
                // the same order.
                if(packageName.contains(SHARE_TARGET_ID_INSTAGRAM))
                {
                    bodyResId = R.string.body_share_item_instagram;
                }
                // The format arguments are title, hashtags and link, in that order, for both body
                // resources.
                final String body = this.getResources().getString(bodyResId, title, hashtags, link);
                final String contentType = isSharingPhotosOnly() ? "Photo" : "Video";

                // Use the mime type the target was found with
                String mimeType = _shareTargetMimeType.get(shareTarget.activityInfo.packageName);

                final Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType(mimeType);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                shareIntent.putExtra(Intent.EXTRA_TEXT, body);

                // Without both SDK objects, Facebook falls through to the plain intent path below.
                if(packageName.contains(SHARE_TARGET_ID_FACEBOOK) && (null != _facebookUiHelper) && (null != _facebookStatusCallback))
                {
                    // Facebook is shared through its own dialog
                    final ShareDialogBuilder fbBuilder = new ShareDialogBuilder(this);
                    fbBuilder.setName(subject);
                    fbBuilder.setCaption(body);
                    // The share URL is always set on the Facebook dialog, even though Facebook is
                    // one of the targets whose text body omits the link.
                    fbBuilder.setLink(photo.getShareUrl());

                    final FacebookDialog dialog = fbBuilder.build();
                    _facebookUiHelper.trackPendingDialogCall(dialog.present());

                    sendAnalyticsEvent("Sharing", packageName, "Photo");
                    sendAnalyticsEvent("Sharing", "share-complete", "Photo");

                    finish();
                }
                else
                {
                    // Add shared content information
                    if(null != mimeType && mimeType.startsWith("image/") && isSharingPhotosOnly())
                    {
                        // Share through Content Provider URI
                        final Uri.Builder uriBuilder = new Uri.Builder();
                        uriBuilder.scheme(ContentResolver.SCHEME_CONTENT);
                        uriBuilder.authority(PhotoContentProvider.getAuthority(context));
                        uriBuilder.appendPath(filename);

                        // Query parameters are added only when UiHelper.shouldIncludeTitle returns
                        // true; the square flag is nested inside, so Instagram gets it only
                        // together with the title.
                        if(UiHelper.shouldIncludeTitle(context))
                        {
                            uriBuilder.appendQueryParameter("title", title);

                            if(packageName.contains(SHARE_TARGET_ID_INSTAGRAM))
                            {
                                // Instagram gets a square image
                                uriBuilder.appendQueryParameter("square", "true");
                            }
                        }

                        final Uri shareUri = uriBuilder.build();
                        shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                    }

                    // Videos and text-only targets also end here, with only the subject and body
                    // text.
                    sendShareIntentToTarget(context, shareTarget, shareIntent, contentType);
                }
            }
        }
    }

    /**
     * Handle the sharing of a list of photos
     */
    private void sharePhotosToTarget(Context context, ResolveInfo shareTarget, List<String> photoKeys)
    {
        // Do we have valid items to share?
        if((null == shareTarget) || (null == photoKeys) || (photoKeys.size() == 0))
        {
            this.showErrorDialog(this, "A problem occurred while sharing the photos. Please try again later.");
        }
        else
        {
            // The array keeps the order of the keys; an entry is null when the manager cannot
            // resolve its key, and it is passed on as is.
            final Photo[] photos = new Photo[photoKeys.size()];

            // Extract the photo object from each key in the ordered list
            for(int i = 0; i < photos.length; i++)
            {
                photos[i] = _photoRequestManager.getPhoto(photoKeys.get(i));
            }

            // We are now sure that we only have multiple photos to share
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("Gathering selected items...");
            progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progress.setIndeterminate(true);
            progress.show();

            // Unlike the single-item path, a key list is always gathered on a worker thread,
            // whether or not the items are cached.
            final Thread downloadThread = new Thread(new MultiPhotoGatherRunnable(
                    this,
                    photos,
                    progress,
                    context,
                    shareTarget));

            downloadThread.start();
        }
    }

    /**
     * Ultimate share action for sending a (hopefully) complete intent to a target
     */
    final void sendShareIntentToTarget(Context context, ResolveInfo shareTarget, Intent shareIntent, String contentType)
    {
        // Share to activity if found
        final ActivityInfo activity = shareTarget.activityInfo;
        final String packageName = activity.packageName;
        final String activityName = activity.name;

        // An explicit component makes Android launch exactly the activity the user picked, with no
        // chooser.
        final ComponentName name = new ComponentName(packageName, activityName);
        shareIntent.setComponent(name);

        // Log share analytics event
        sendAnalyticsEvent("Sharing", packageName, contentType);
        // Each completed share logs a target-specific event and a common "share-complete" event
        // under the same content type.
        sendAnalyticsEvent("Sharing", "share-complete", contentType);

        // Launch the target
        startActivity(shareIntent);

        // The activity finishes right after launching the target, so the user returns to the
        // previous screen rather than to this grid.
        finish();
    }

    /**
     * Can be reached from worker threads. Activity.runOnUiThread runs the runnable at once when
     * already on the UI thread and posts it otherwise.
     */
    final void showErrorDialog(Context context, String message)
    {
        // Get strings that are needed for the UI
        final String title = UiHelper.getTextResource(context, R.string.error_title_share_fail);
        // Both strings are fetched on the calling thread before the dialog is handed to the UI
        // thread.
        final String buttonText = UiHelper.getTextResource(context, R.string.dialog_close);

        final ShareErrorListener buttonListener = new ShareErrorListener(this);

        final ShareErrorCancelListener cancelListener = new ShareErrorCancelListener(this);

        // First post to the UI thread. Most likely, we will be called from a worker thread
        runOnUiThread(new ShowErrorDialogRunnable(
                this,
                title,
                message,
                buttonText,
                buttonListener,
                cancelListener));
    }

    /**
     * Returns a relative age for photos over 330 days old, the formatted capture date for newer
     * ones, and a fixed text when the capture time is -1.
     */
    private String getSinglePhotoTitle(Photo photo)
    {
        // Fall back to a generic title when the capture time is unknown
        if((null == photo) || (photo.getTimeTaken() == -1L))
        {
            return "Found with Shoebox";
        }

        // getTimeTaken is in seconds, so it is multiplied by 1000 to compare with the current
        // time.
        final long photoTimeInMillis = photo.getTimeTaken() * DateUtils.SECOND_IN_MILLIS;
        final long currentTimeInMillis = System.currentTimeMillis();
        long elapsedFactor = currentTimeInMillis - photoTimeInMillis;
        int years = 0;

        // Anything older than 11 months already counts as a year ago
        if(elapsedFactor > (MILLISECONDS_IN_MONTH * 11))
        {
            // Traces: at 340 days old, 10 days remain with years set to 1, giving "1 Year Ago". At
            // 800 days old, 470 remain, the loop takes one 365-day step to 105 with years at 2,
            // giving "2 Years Ago". At 100 days old, years stays 0 and the date is shown.
            elapsedFactor -= MILLISECONDS_IN_MONTH * 11;
            years = 1;
        }

        // Count whole years, giving up after 20
        do
        {
            // A negative elapsed time, when the capture time is after the device clock, also
            // passes this check and shows the date.
            if(elapsedFactor <= MILLISECONDS_IN_YEAR)
            {
                if(years == 1)
                {
                    return "1 Year Ago";
                }
                else if(years > 1)
                {
                    return Integer.toString(years) + " Years Ago";
                }

                // Recent photos show their date
                final Date localDate = new Date(photoTimeInMillis);
                // Only photos with years still 0, that is at most 330 days old or newer than the
                // clock, reach the date format.
                return DATE_FORMAT.format(localDate);
            }

            elapsedFactor -= MILLISECONDS_IN_YEAR;
        }
        while(++years <= 20);

        // Reached once years passes 20 without the remainder fitting in a year, so very old photos
        // get an empty title.
        return "";
    }

    /**
     * True only when every shared item resolves to a non-video photo; an unresolved key counts as
     * not a photo. An empty key list leaves the initial true, and gallery-link mode returns false.
     */
    final boolean isSharingPhotosOnly()
    {
        boolean result = true;

        if(null != _sharedPhotoKey)
        {
            final Photo photo = _photoRequestManager.getPhoto(_sharedPhotoKey);
            result = ((null != photo) && !(photo.isVideo()));
        }
        else if(null != _sharedPhotoKeys)
        {
            for(String key : _sharedPhotoKeys)
            {
                final Photo photo = _photoRequestManager.getPhoto(key);
                result &= ((null != photo) && !(photo.isVideo()));
                if(!result)
                {
                    // No need to continue
                    break;
                }
            }
        }
        else
        {
            // Only a gallery link is shared
            result = false;
        }

        return result;
    }

    /**
     * Mirrors isSharingPhotosOnly with the video test inverted, so an empty key list makes both
     * checks return true.
     */
    final boolean isSharingVideosOnly()
    {
        boolean result = true;

        if(null != _sharedPhotoKey)
        {
            final Photo photo = _photoRequestManager.getPhoto(_sharedPhotoKey);
            result = ((null != photo) && (photo.isVideo()));
        }
        else if(null != _sharedPhotoKeys)
        {
            for(String key : _sharedPhotoKeys)
            {
                final Photo photo = _photoRequestManager.getPhoto(key);
                result &= ((null != photo) && (photo.isVideo()));
                if(!result)
                {
                    // No need to continue
                    break;
                }
            }
        }
        else
        {
            // Only a gallery link is shared
            result = false;
        }

        return result;
    }

    /**
     * Only Twitter and Instagram targets get hashtags, and only when the capture time is known;
     * every other case returns an empty string.
     */
    private String getHashtags(ResolveInfo shareTarget, Photo photo)
    {
        String result = "";
        final String packageName = shareTarget.activityInfo.packageName;

        if(packageName.contains(SHARE_TARGET_ID_TWITTER) || packageName.contains(SHARE_TARGET_ID_INSTAGRAM))
        {
            if(null != photo && photo.getTimeTaken() != -1L)
            {
                final long photoTimeInMillis = photo.getTimeTaken() * DateUtils.SECOND_IN_MILLIS;
                final long currentTimeInMillis = System.currentTimeMillis();
                final long timeElapsed = currentTimeInMillis - photoTimeInMillis;
                
                // The throwback tags are used when the photo is at least 180 days old, that is six
                // 30-day months.
                boolean thenMode = true;
                String hashTags = "";

                if(timeElapsed < (MILLISECONDS_IN_MONTH * 6))
                {
                    thenMode = false;
                }
                
                if(thenMode)
                {
                    // Example: an Instagram share of a year-old photo on a Thursday gives
                    // "#latergram #throwback #tbt". A Twitter share of a two-month-old photo gives
                    // "#pod #picoftheday".
                    hashTags = "#throwback";
                    
                    // Thursdays get the extra hash-tag
                    final Calendar cal = Calendar.getInstance();
                    // The day of the week is taken from the current date in the default time zone,
                    // not from the photo's capture date.
                    if(cal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                    {
                        hashTags += " #tbt";
                    }
                    
                    if(packageName.contains(SHARE_TARGET_ID_INSTAGRAM))
                    {
                        hashTags = "#latergram " + hashTags;
                    }
                }
                else if(packageName.contains(SHARE_TARGET_ID_INSTAGRAM))
                {
                    hashTags = "#latergram #picoftheday";
                }
                else
                {
                    hashTags = "#pod #picoftheday";
                }
                
                result = hashTags;
            }
        }

        return result;
    }
}
