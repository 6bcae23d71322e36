/*
 * Lets the user pick or create an album and adds to it either cached photos named by key or one
 * image shared in through ACTION_SEND. onCreate checks the intent and fills the list from the
 * cached gallery list, or fetches that list on a worker thread. Each later network step runs on
 * its own thread behind a spinner or the loading view, and checks _closed before it goes on to the
 * UI. Keyed photos go through ShoeboxApiClient and open ShoeboxShareActivity on success, while a
 * shared URI is read into memory, checked by MD5 with the server and uploaded as multipart form
 * data. Upload results end in a toast that finishes the activity, and validation or loading errors
 * show a dialog whose close or cancel also finishes it.
 */
package com.milelix.shoebox;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.milelix.shoebox.api.ShoeboxApiClient;
import com.milelix.shoebox.cache.DataManager;
import com.milelix.shoebox.cache.Gallery;
import com.milelix.shoebox.cache.GalleryList;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoCache;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.HttpRequests;
import com.milelix.shoebox.sync.ShoeboxSyncService;
import com.milelix.shoebox.ui.common.CustomEditText;
import com.milelix.shoebox.ui.common.TouchFeedback;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import okhttp3.Credentials;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ShoeboxShareToGalleryActivity extends ShoeboxBaseActivity {
    private static final String TAG = "ShoeboxShareToGalleryActivity";

    /**
     * Filled from the "sharedPhotoKeys" list or a single "sharedPhotoKey"; null means the photo
     * came as a URI instead.
     */
    private List<String> _sharedPhotoKeys;
    /**
     * EXTRA_STREAM value, used only when there are no photo keys and only if it is a Uri.
     */
    private Parcelable _sharedPhotoUri;
    private ListView _galleryList;
    private View _loadingView;
    private View _createGalleryBtn;
    /**
     * The current create-album dialog, held so its Enter-key and button handlers can dismiss it.
     */
    private Dialog _shareDialog;
    /**
     * Set in onDestroy and read by worker threads after their network calls, so they stop before
     * showing results on a finished activity.
     */
    private boolean _closed;

    private ShoeboxApiClient _shoeboxApi;

    private PhotoCache _photoRequestManager;
    private GalleryList _galleryInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Parse intent data
        final Intent intent = getIntent();
        // If both extras are present the list wins, because the single key is wrapped in a
        // one-element list only when no list was given.
        _sharedPhotoKeys = intent.getStringArrayListExtra("sharedPhotoKeys");
        _sharedPhotoUri = intent.getExtras().getParcelable(Intent.EXTRA_STREAM);

        final String singleKey = intent.getStringExtra("sharedPhotoKey");
        if (singleKey != null && _sharedPhotoKeys == null) {
            _sharedPhotoKeys = new LinkedList<String>();
            _sharedPhotoKeys.add(singleKey);
        }

        // Validate screen parameters
        final String action = intent.getAction();
        final String type = intent.getType();

        // With photo keys the action and MIME type go unchecked; without them the intent must be
        // ACTION_SEND with an image/ type, so a SEND of video/mp4 with no keys fails isValidType.
        boolean isValidAction = (_sharedPhotoKeys != null) || Intent.ACTION_SEND.equals(action);
        boolean isValidType = (_sharedPhotoKeys != null) || (type != null && type.startsWith("image/"));

        // Bail if parameters are invalid
        if (!isValidAction || !isValidType) {
            // The dialog finishes the activity when closed or cancelled. Returning here leaves the
            // API client, cache and views unset, which onDestroy handles through its null checks.
            showErrorDialog(this, "Invalid photo action or type.");
            return;
        }

        _shoeboxApi = new ShoeboxApiClient(this);

        // The cache instance is shared through getInstance; the listener added here is removed in
        // onDestroy.
        _photoRequestManager = PhotoCache.getInstance(this);
        _photoRequestManager.addListener(this);

        // Initialize view and parameters
        this.setContentView(R.layout.view_pickgalleryscreen);
        AppUtils.applyStatusBarPadding(this, this.findViewById(R.id.pickGalleryView));

        _loadingView = this.findViewById(R.id.sharedGalleryLoadingView);

        _galleryList = (ListView) this.findViewById(R.id.sharedGalleryList);

        // One-pixel divider in the list separator colour, with no fading edge and a transparent
        // cache hint.
        _galleryList.setDivider( new ColorDrawable(AppUtils.getColor(this, R.color.simple_list_separator)));
        _galleryList.setDividerHeight(1);
        _galleryList.setFadingEdgeLength(0);
        _galleryList.setDrawSelectorOnTop(false);
        _galleryList.setCacheColorHint(Color.TRANSPARENT);

        _galleryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The rows are built from this same GalleryList's names, so the row position is
                // used as the index into it; a click before any list is loaded only shows a toast.
                if (_galleryInfo != null) {
                    addToSharedGallery(ShoeboxShareToGalleryActivity.this, _galleryInfo.getGallery(position));
                } else {
                    Toast.makeText(ShoeboxShareToGalleryActivity.this, "Sorry, we were unable to add to the Album. Please try again later.", Toast.LENGTH_LONG).show();
                }
            }
        });

        final View closeButton = this.findViewById(R.id.closeButton);
        TouchFeedback.setOnClickWithFeedback(closeButton, R.color.touch_feedback_dark,
                new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                finish();
            }
        });

        _createGalleryBtn = this.findViewById(R.id.createSharedGalleryBtn);
        TouchFeedback.setOnClickWithFeedback(_createGalleryBtn, R.color.button_green_background,
                new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                showCreateGalleryDialog(ShoeboxShareToGalleryActivity.this);
            }
        });

        // Populate gallery items
        _galleryInfo = ShoeboxData.getPhotoList();
        populateSharedGalleryList(_galleryInfo);
    }

    @Override
    protected boolean useCustomFinishTransition() {
        return false;
    }

    @Override
    protected boolean useCustomFinishTransitionSlideTop() {
        return false;
    }

    /**
     * Of the three transition flags, only the empty finish transition is turned on.
     */
    @Override
    protected boolean useEmptyFinishTransition() {
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The listener is always removed. Only external shares (no photo keys) also shut down the
        // cache obtained from getInstance in onCreate.
        if (_photoRequestManager != null) {
            _photoRequestManager.removeListener(this);
        }
        // The API client reference is also dropped only for external shares.
        if (isExternalShareSource()) {
            if (_photoRequestManager != null) {
                _photoRequestManager.shutdown();
                _photoRequestManager = null;
            }

            if (_shoeboxApi != null) {
                _shoeboxApi = null;
            }
        }

        _closed = true;
    }

    /**
     * No keys means the photo arrived as an EXTRA_STREAM URI through ACTION_SEND, which onCreate's
     * validation then required.
     */
    private boolean isExternalShareSource() {
        return (_sharedPhotoKeys == null);
    }

    private void populateSharedGalleryList(GalleryList galleries) {
        final ArrayList<String> items = new ArrayList<>();
        final ArrayList<Integer> itemIds = new ArrayList<>();

        // The loading view shows only while there is no list yet, and its visibility is changed
        // only when it differs.
        final int visibility = galleries == null ? View.VISIBLE : View.GONE;
        if (_loadingView.getVisibility() != visibility) _loadingView.setVisibility(visibility);
        // The fetch calls back into this method on the UI thread with a non-null list, so at most
        // one fetch runs per call, or the fetch ends in an error dialog.
        if (galleries == null) {
            loadSharedGalleries(this);
            return;
        }

        itemIds.addAll(galleries.getGalleryIds());
        items.addAll(galleries.getGalleryNames());

        // The names become a fixed array for ArrayAdapter; rows are added all at once with no
        // incremental updates.
        final String[] galleryNames = new String[items.size()];
        items.toArray(galleryNames);

        // Initialize list view adapter (all at once)
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this, R.layout.item_simple_list_entry_add, R.id.list_content, galleryNames);

        _galleryList.setAdapter(adapter);
    }

    private void loadSharedGalleries(final Context context) {
        new Thread(new Runnable() {
            @Override
            public final void run() {
                // Runs off the UI thread; _closed is checked only after the blocking call returns.
                final GalleryList galleries = _shoeboxApi.getGalleries();
                if (_closed) return;

                if (galleries != null) {
                    // Stores the fetched list in the shared cache, so a later getPhotoList call
                    // returns it without another fetch.
                    ShoeboxData.setPhotoList(galleries);

                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            _galleryInfo = galleries;
                            populateSharedGalleryList(galleries);
                        }
                    });
                } else {
                    String error = AppUtils.getStringRes(context, R.string.error_text_add_photo_fail);
                    // showErrorDialog posts its own work to the UI thread, so calling it from this
                    // worker is fine.
                    showErrorDialog(context, error);
                }
            }
        }).start();
    }

    private void createSharedGallery(final Context context, final String galleryName) {
        // An empty or null name returns without a message; the name dialog is already dismissed by
        // then and the activity stays open.
        if (galleryName == null || galleryName.length() == 0) {
            return;
        }

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Creating new album...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public final void run() {
                // The spinner is dismissed whether or not creation worked, and before the _closed
                // check.
                final Gallery gallery = _shoeboxApi.createGallery(galleryName);

                progress.dismiss();
                if (_closed) return;

                if (gallery != null) {
                    // The new album is appended to the cached list, and the shared photos are then
                    // added to it right away on the UI thread.
                    ShoeboxData.getPhotoList().addGallery(gallery);
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            addToSharedGallery(context, gallery);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            final String errorTitle = AppUtils.getStringRes(context, R.string.error_title_general_fail);
                            final String errorText = AppUtils.getStringRes(context, R.string.error_text_create_gallery_fail);
                            AppUtils.showAlertDialog(ShoeboxShareToGalleryActivity.this, errorTitle, errorText).show();
                        }
                    });
                }
            }
        }).start();
    }

    private void addToSharedGallery(final Context context, final Gallery gallery) {
        // Photo keys take priority; a non-Uri stream with no keys falls through and does nothing.
        if (_sharedPhotoKeys != null) {
            addToSharedGallery(context, gallery, _sharedPhotoKeys);
        } else if (_sharedPhotoUri instanceof Uri) {
            final Uri contentUri = (Uri) _sharedPhotoUri;
            final ContentResolver resolver = super.getContentResolver();
            final String mimeType = resolver.getType(contentUri);
            final MimeTypeMap mime = MimeTypeMap.getSingleton();
            // The extension comes from the content's MIME type, so image/png gives "png" and is
            // accepted, while image/gif gives "gif" and shows the unsupported-type message with
            // that extension in it.
            final String extension = mime.getExtensionFromMimeType(mimeType);

            if ("jpeg".equals(extension) || "jpg".equals(extension) || "png".equals(extension)) {
                // The whole image is read into memory on the calling UI thread before the upload
                // thread starts; a read failure returns null.
                byte[] data = getPhotoData(contentUri);
                if (data != null) {
                    // The URI string serves as the source path and as the file name of the
                    // uploaded image part.
                    addToSharedGallery(this, gallery, _sharedPhotoUri.toString(), data);
                } else {
                    showErrorDialog(this, "A problem occurred while retrieving the selected photo. Please try again later.");
                }

            } else {
                showErrorDialog(this, "Sorry, this photo type is not supported (" + extension + ").");
            }
        }
    }

    private void addToSharedGallery(final Context context, final Gallery gallery, final List<String> photoKeys) {
        // Builds "Adding item to" for exactly one key and "Adding items to" otherwise, followed by
        // the album name.
        final StringBuilder sb = new StringBuilder()
                .append("Adding ").append((photoKeys.size() == 1) ? "item" : "items").append(' ')
                .append("to ").append(gallery.name).append("...");

        final ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage(sb.toString());
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        new Thread(new Runnable() {
            @Override
            public final void run() {
                boolean result = false;

                try {
                    List<MediaItem> photos = new LinkedList<>();
                    // Keys the cache cannot resolve are skipped; if none resolve, nothing is sent
                    // and result stays false.
                    for (String key : photoKeys) {
                        MediaItem photo = _photoRequestManager.getPhoto(key);
                        if (photo != null) {
                            photos.add(photo);
                        }
                    }

                    if (photos.size() > 0) {
                        MediaItem[] photoArr = new MediaItem[photos.size()];
                        photos.toArray(photoArr);

                        _shoeboxApi.addMediaToGallery(gallery, photoArr);

                        // Refresh the gallery list
                        DataManager.getInstance(context).refreshGalleries(true);

                        // result becomes true once addMediaToGallery and the refresh return
                        // without throwing; any exception leaves it false.
                        result = true;
                    }
                } catch (Exception e) {
                }

                // Once the activity is closed, the thread ends here without dismissing the spinner
                // or starting anything.
                if (_closed) return;
                progress.dismiss();

                if (result) {
                    // On success the share screen gets the album id, the share URL built from the
                    // album and its name, and this activity finishes.
                    final Intent intent = new Intent(ShoeboxShareToGalleryActivity.this, ShoeboxShareActivity.class);
                    final Bundle extras = new Bundle();
                    extras.putString("galleryId", String.valueOf(gallery.galleryId));
                    extras.putString("galleryUrl", AppUtils.buildShareUrl(gallery));
                    extras.putString("galleryName", gallery.name);
                    intent.putExtras(extras);

                    startActivityWithBottomSlideAnimation(intent);
                    finish();

                } else {
                    final String message = "Error adding photos to '"
                            + gallery.name + "' album. Please try again later.";
                    runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    private void addToSharedGallery(final Context context, final Gallery gallery, final String photoUri, final byte[] photoData) {
        ProgressDialog progress = new ProgressDialog(context);
        progress.setMessage("Adding photo to " + gallery.name + "...");
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setIndeterminate(true);
        progress.show();

        final ProgressDialog finalProgressDialog = progress;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                boolean result = false;

                try {
                    // The MD5 of the bytes lets the server report whether it already holds this
                    // photo before the full upload is sent.
                    final String md5Hash = AppUtils.md5Hex(photoData);

                    final String email = ShoeboxSyncService.getAccountEmail(context);
                    final String token = ShoeboxSyncService.getAccountToken(context);
                    // OkHttp builds a Basic authorization value from the account email and token;
                    // the same value also goes into each request built below.
                    final String authToken = Credentials.basic(email, token);

                    OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
                    // 6 * 60 * 1000 is 360000, which is six minutes when read as milliseconds, for
                    // both the connect and read timeouts.
                    HttpRequests.withConnectTimeout(builder, 6 * 60 * 1000);
                    HttpRequests.withReadTimeout(builder, 6 * 60 * 1000);
                    HttpRequests.withAuthorization(builder, authToken);
                    OkHttpClient client = builder.build();

                    // A photo the server already has counts as added
                    result = shouldSendPhoto(context, client, md5Hash, gallery, authToken)
                            ? sendPhotoToGallery(context, client, photoUri, photoData, gallery, authToken)
                            : true;

                } catch (Exception e) {
                }

                // As in the keyed path, a closed activity leaves the spinner and shows no toast.
                if (_closed) return;
                finalProgressDialog.dismiss();

                // Any exception in the check or the upload, or a non-"true" upload reply, gives
                // the error text here.
                final String message = result
                        ? "Photo added to " + gallery.name + "."
                        : "Error adding photo to '" + gallery.name + "' album. Please try again later.";

                runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        }).start();
    }

    private void showCreateGalleryDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("Create New Album")
                .setMessage("Album Name:");

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
        // The field is inflated without a parent and placed in a vertical LinearLayout so the
        // margins set below take effect inside the dialog.
        final CustomEditText input = (CustomEditText) inflater.inflate(R.layout.item_dialog_edittext, null);

        // Apply margins to EditText
        final int margin = AppUtils.getDimensionPx(this,  R.dimen.dialog_edittext_margin);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, 0, margin, 0);
        input.setLayoutParams(layoutParams);

        // Set style and apply padding
        final int padding = AppUtils.getDimensionPx(this,  R.dimen.dialog_edittext_padding);
        input.setPadding(padding, padding, padding, padding);
        input.setTextColor(Color.BLACK);
        AppUtils.setBackgroundCompat(input, getResources().getDrawable(R.drawable.edittext));

        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public final boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts on the key-down only, so a single Enter press creates the album once and
                // the key-up is left to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        // dismiss does not fire the cancel listener below, so the activity stays
                        // open while the album is created.
                        _shareDialog.dismiss();
                        createSharedGallery(context, input.getText().toString());
                        return true;
                    }
                }
                return false;
            }
        });

        LinearLayout container = new LinearLayout(this);
        container.setLayoutParams(
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.setOrientation(LinearLayout.VERTICAL);
        container.addView(input);
        builder.setView(container);

        builder.setPositiveButton("Create Album", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                _shareDialog.dismiss();

                createSharedGallery(context, input.getText().toString());
            }
        });

        AlertDialog alert = builder.create();
        // Back or a tap outside cancels the dialog and finishes the whole activity.
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                finish();
            }
        });

        // The dialog is stored before show so both handlers can reach it through _shareDialog.
        _shareDialog = alert;
        _shareDialog.show();

        // Posting waits until the field is attached to the shown dialog, because showSoftInput
        // needs a view that is attached.
        input.post(new Runnable() {
            public void run() {
                InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(input, 0);
            }
        });
    }

    private byte[] getPhotoData(Uri photoUri) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        try {
            ContentResolver resolver = super.getContentResolver();
            InputStream is = resolver.openInputStream(photoUri);

            // Copies the stream in 4096-byte chunks until read returns -1; any IOException,
            // including a URI that cannot be opened, makes the method return null.
            byte[] data = new byte[1024 * 4];
            for (int i = is.read(data); i != -1; i = is.read(data)) {
                buffer.write(data, 0, i);
            }

            is.close();

        } catch (IOException e) {
            buffer = null;
        }

        return (buffer != null) ? buffer.toByteArray() : null;
    }

    private boolean shouldSendPhoto(Context context, OkHttpClient client, String hash, Gallery gallery, String authToken)
            throws IOException {
        boolean shouldSend = true;
        String query = "";

        final String galleryId = Integer.toString(gallery.galleryId);

        List<NameValuePair> parameters = new LinkedList<>();
        // Form-encodes hash and gallery_id as UTF-8 query parameters, for example
        // hash=ab12&gallery_id=7.
        parameters.add(new BasicNameValuePair("hash", hash));
        parameters.add(new BasicNameValuePair("gallery_id", galleryId));
        query = URLEncodedUtils.format(parameters, "utf-8");

        String url = "https://secure.photostore.example/api/shouldSend?" + query;
        String result = HttpRequests.execute(context, client,
                HttpRequests.buildGetRequest(context, url, authToken)).body().string();

        // The body must be exactly "true" or "false"; anything else, even "true" followed by a
        // newline, throws, and the caller's catch turns that into a failed upload.
        if ("false".equals(result)) {
            shouldSend = false;
        } else if ("true".equals(result)) {
            shouldSend = true;
        } else {
            throw new IOException("Unexpected response for whether to upload");
        }

        return shouldSend;
    }

    private boolean sendPhotoToGallery(Context context, OkHttpClient client, String photoKey, byte[] photoData, Gallery gallery, String authToken)
            throws IOException {
        boolean success = false;
        final String galleryId = Integer.toString(gallery.galleryId);
        final String clientId = "YOUR_CLIENT_ID"; // id of this client at the upload API
        final String deviceName = AppUtils.getDeviceModel();
        final String deviceId = AppUtils.getDeviceId(context);
        final String sourcePath = photoKey;

        // Seconds since the epoch, truncated by integer division, so 1234567 ms becomes "1234";
        // updated_at uses the same value.
        final String createdAt = Long.toString(System.currentTimeMillis() / 1000L);
        final String updatedAt = createdAt;
        // The counters describe a batch of one photo, with one pending and none sent or failed.
        final String total = "1";
        final String pending = "1";
        final String errors = "0";
        final String sent = "0";

        // Multipart form with the album id, client and device identity, the source path, the
        // timestamps and counters, and the photo bytes as an octet-stream part named by photoKey.
        final MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("gallery_id", galleryId)
                .addFormDataPart("client_id", clientId)
                .addFormDataPart("source_name", deviceName)
                .addFormDataPart("source_unique_id", deviceId)
                .addFormDataPart("source_path", sourcePath)
                .addFormDataPart("created_at", createdAt)
                .addFormDataPart("updated_at", updatedAt)
                .addFormDataPart("total", total)
                .addFormDataPart("pending", pending)
                .addFormDataPart("errors", errors)
                .addFormDataPart("sent", sent)
                .addFormDataPart("image", photoKey, RequestBody.create(HttpRequests.OCTET_STREAM, photoData, 0, photoData.length))
                .build();

        String url = "https://secure.photostore.example/api/upload";
        String resultStr = HttpRequests.execute(context, client,
                HttpRequests.buildPostRequest(context, url, requestBody, authToken)).body().string();

        // Only a body of exactly "true" counts as success; any other reply returns false without
        // throwing, unlike shouldSendPhoto.
        if ("true".equals(resultStr)) {
            success = true;
        }

        return success;
    }

    private void showErrorDialog(final Context context, final String message) {
        // The strings are resolved on the calling thread, which may be a worker, and only building
        // and showing the dialog is posted to the UI thread.
        final String title = AppUtils.getStringRes(context, R.string.error_title_share_fail);
        final String positiveBtnText = AppUtils.getStringRes(context, R.string.dialog_close);

        // Both the close button and cancelling finish the activity, so every error shown here ends
        // the share screen.
        final DialogInterface.OnClickListener positiveBtnHandlerCb = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        };
        final DialogInterface.OnCancelListener cancelHandlerCb = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                finish();
            }
        };
        runOnUiThread(new Runnable() {
            public final void run() {
                AppUtils.showAlertDialog(
                        ShoeboxShareToGalleryActivity.this,
                        title,
                        message,
                        positiveBtnText, positiveBtnHandlerCb,
                        null, null,
                        cancelHandlerCb).show();
            }
        });
    }
}
