/*
 * Wraps the app's backend HTTP API: most public methods build an OkHttp request through
 * newRequestBuilder, run it with HttpRequests.execute, turn the reply into a Response of status
 * code and body bytes via parseResponse and toResponse, and return a boolean, a parsed model
 * object or null. Any exception becomes a Response with status -1, and every failure is reported
 * to the registered ApiListeners as an integer error type. A photo cache and an ApiCache of
 * explore responses, metadata and media index maps are static, so all instances share them.
 * initCache creates both once, opens the ApiCache on a background thread and then tells listeners
 * it is ready. Methods that need an account call ensureLoggedIn first, and a 401 reply wipes the
 * credentials. The home feed, story, collection and media queries read the cache before the
 * network and write successful replies back.
 */
package com.milelix.shoebox.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;

import com.milelix.shoebox.net.cache.ApiCache;
import com.milelix.shoebox.net.cache.PhotoCache;
import com.milelix.shoebox.net.parse.ResponseParser;
import com.milelix.shoebox.net.parse.StoryDetailParser;
import com.milelix.shoebox.net.parse.StoryParser;
import com.milelix.shoebox.cache.FacetSummary;
import com.milelix.shoebox.cache.Gallery;
import com.milelix.shoebox.cache.GalleryList;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.PhotoSize;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.SocialConnections;
import com.milelix.shoebox.cache.Triple;
import com.milelix.shoebox.cache.UserQuota;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.HttpRequests;
import com.milelix.shoebox.net.VideoUtils;
import com.milelix.shoebox.provider.ContactSuggestions;
import com.milelix.shoebox.sync.ShoeboxSyncService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okio.BufferedSource;

import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ShoeboxApiClient {
    private static final String TAG = "a";
    /**
     * Set only by fetchHomeFeedWithCache: reset to false at the start of its fetch, and true when
     * the previews came from the explore cache instead of the network.
     */
    public boolean fromCache;
    /**
     * Set only by queryMedia: false at the start of every call, and true only when getCachedMedia
     * returned a complete page.
     */
    public boolean lastCacheHit;
    /**
     * Copied from the last story page parsed by fetchHomeFeed or fetchHomeFeedWithCache; it keeps
     * its old value when no page could be parsed.
     */
    public boolean hasMore;
    /**
     * Both null means logged out. login sets them, toResponse clears them on a 401, and
     * newRequestBuilder reads them for every request.
     */
    private String userName, password;
    public Context context;
    private OkHttpClient httpClient;
    /**
     * Limits ensureLoggedIn to one reload of the stored credentials for the life of this instance;
     * nothing resets it.
     */
    private boolean loginRetried;
    /**
     * Static and created in initCache. getCachedImage, removeCachedImage and getPhotoBytes
     * dereference it directly, so they need a logged-in instance to have been built first.
     */
    private static PhotoCache sCacheManager;
    /**
     * A non-null value means initCache already ran, but its storage may still be opening on the
     * background thread; code that writes to it checks storageReady.
     */
    private static ApiCache sResponseCache;
    /**
     * Guarded by synchronizing on the list itself; every notification loop runs while holding that
     * lock.
     */
    private static final List<ApiListener> sListeners = new LinkedList();
    /**
     * Replaced with a new registry by each constructor call, while the observer methods and the
     * fetch methods use ListenerRegistry's static methods.
     */
    private static ListenerRegistry sPageCache;

    /**
     * onApiError receives the error types produced by errorResponse, toResponse and
     * ensureLoggedIn. Callbacks run on whatever thread made the request, or on the cache thread
     * for onApiCacheReady.
     */
    public static interface ApiListener {
        public void onApiCacheReady();
        public void onApiError(int errorType);
        public void onApiNewAccount(String userId);
    }

    /**
     * Used only by downloadImage. Progress reports the bytes buffered so far and the reported
     * content length, and onDownloadComplete fires only when the bytes were read without error.
     */
    public static interface DownloadListener {
        public void onDownloadFailed();
        public void onDownloadProgress(long bytesReceived, long totalBytes);
        public void onDownloadComplete(byte[] imageBytes);
    }

    /**
     * Loads the stored account at once. That builds httpClient and, when a user name exists,
     * starts the shared cache setup, so the instance is usable as soon as the constructor returns.
     */
    public ShoeboxApiClient(Context context) {
        this.context = context;
        sPageCache = new ListenerRegistry();
        loadCredentials();
    }

    /**
     * Works without an instance. Each cache that has not been created yet is skipped. The response
     * cache is re-initialised for the given account and emptied only if its storage reports ready;
     * otherwise it is left as it is.
     */
    public static void clear(final Context context, final String accountName) {
        if (sResponseCache != null) {
            sResponseCache.init(context, accountName);
            if (sResponseCache.isReady()) {
                sResponseCache.exploreCache.removeAll();
                sResponseCache.metadataCache.removeAll();
            }
        }

        if (sCacheManager != null && sCacheManager.imageCache != null) {
            sCacheManager.imageCache.clear();
        }
    }

    /**
     * Reads the sync service's stored email and token. A missing value is passed through as null,
     * which leaves this instance logged out.
     */
    private void loadCredentials() {
        Context context = this.context;
        login(ShoeboxSyncService.getAccountEmail(context), ShoeboxSyncService.getAccountToken(context));
    }

    /**
     * Makes no network call, so a true result only means both values were non-null, not that the
     * server accepts them. httpClient is rebuilt on every call, with a 7000 ms connect timeout and
     * the default timeouts.
     */
    public final boolean login(String userName, String password) {
        this.userName = userName;
        this.password = password;
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();
        HttpRequests.withConnectTimeout(builder, 7000);
        HttpRequests.withDefaultTimeout(builder);
        boolean hasCredentials = (this.userName != null && this.password != null);
        if (this.userName != null && this.password != null) {
            HttpRequests.withAuthorization(builder, Credentials.basic(this.userName, this.password));
        }
        // Needs only the user name, so the cache is set up even without a password. Only the first
        // call in the process does anything, because initCache returns once sResponseCache exists.
        if (this.userName != null) {
            this.initCache(context, userName);
        }
        // Built last so that the timeouts and any authorization set above apply to every request
        // this instance makes.
        this.httpClient = builder.build();
        return hasCredentials;
    }

    /**
     * Registers the listener under the lock. If the cache is already open, onApiCacheReady runs at
     * once on the caller's thread, outside the lock; otherwise the init thread calls it later.
     */
    public static void addListener(ApiListener listener) {
        synchronized(sListeners) {
            sListeners.add(listener);
        }
        // Both flags must be set; a cache that exists but has not finished opening does not count
        // as ready.
        boolean storageReady = (sResponseCache != null && sResponseCache.storageReady && sResponseCache.cachesOpen);
        if (storageReady) {
            listener.onApiCacheReady();
        }
    }

    public static void removeListener(ApiListener listener) {
        synchronized(sListeners) {
            sListeners.remove(listener);
        }
    }

    /**
     * Observers are handed to ListenerRegistry, which the feed, story and preview methods notify
     * with the media of each page they parse.
     */
    public static void addObserver(Listener listener) {
        ListenerRegistry.addListener(listener);
    }

    public static void removeObserver(Listener listener) {
        ListenerRegistry.removeListener(listener);
    }

    /**
     * Assigns sResponseCache before starting the thread. Other code can therefore see a non-null
     * cache whose init has not finished, which is why writers check storageReady.
     */
    private void initCache(final Context context, final String accountName) {
        if (sResponseCache != null)
            return;
        sCacheManager = PhotoCache.instance.getValue(context);
        sResponseCache = new ApiCache();
        // Opens the response cache off the caller's thread, then notifies each registered listener
        // while holding the list lock.
        Thread THREADBODY = new Thread() {
            @Override
            public final void run() {
                sResponseCache.init(context, accountName);
                synchronized(sListeners) {
                    ApiListener apilistener;
                    // The update clause calls onApiCacheReady on the listener just taken by
                    // next(), so each listener is called once, in registration order.
                    for(Iterator iterator = sListeners.iterator(); iterator.hasNext();
                        apilistener.onApiCacheReady()) {
                        apilistener = (ApiListener)iterator.next();
                    }
                }
            }
        };
        // NORM_PRIORITY is 5, so the thread runs at priority 4, one step below normal.
        THREADBODY.setPriority(Thread.NORM_PRIORITY - 1);
        THREADBODY.start();
    }

    /**
     * Example: userName is null and loginRetried is false. The method sets loginRetried, reloads
     * the stored credentials and checks again. If they are still missing it reports error type 4
     * and returns false, and every later call skips the reload and fails at once.
     */
    private boolean ensureLoggedIn() {
        boolean isLoggedIn = (password != null && userName != null);
        if (!isLoggedIn && !loginRetried) {
            loginRetried = true;
            loadCredentials();
            isLoggedIn = (password != null && userName != null);
        }
        if (!isLoggedIn) {
            // Error type 4 is the same type that toResponse reports for a 401 and errorResponse
            // reports for an AuthenticationException.
            notifyError(4);
        }
        return isLoggedIn;
    }

    /**
     * Calls login with the new email and password first, so the request carries basic auth for the
     * new account; the password itself is not a form field. Success needs an OK response whose
     * body is exactly "true", and only then are listeners told the new user id.
     */
    public final boolean createAccount(String name, String email, String password, String platform, String installId) {
        boolean isSuccess = false;
        String userId = null;
        Response response = null;

        // The credentials stay set even if creation fails afterwards.
        login(email, password);

        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("name", name)
                    .addFormDataPart("platform", platform);
            if (installId != null) {
                builder.addFormDataPart("install_id", installId);
            }
            RequestBody body = builder.build();
            Request request = HttpRequests.buildPostRequest(newRequestBuilder(),
                    "https://secure.backend.example/api/create_account", body);
            okhttp3.Response httpResponse = HttpRequests.execute(context, httpClient, request);
            // Read before parseResponse consumes the body. OkHttp returns null for a missing
            // header, so listeners may receive a null id.
            userId = httpResponse.header("X-SbxUserId");
            response = parseResponse(httpResponse);
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }

        if (ResponseParser.isOk(response)) {
            String expected = "true";
            // Any body other than the four characters true, including an empty body, counts as
            // failure.
            isSuccess = expected.equals(response.body != null ? new String(response.body) : null);
        }

        if (isSuccess) {
            notifyNewAccount(userId);
        }

        return isSuccess;
    }


    /**
     * Sends name and email, and newPassword only when it is non-null, as a PATCH. This instance
     * keeps its current credentials; the method does not call login with the new values.
     */
    public final boolean updateAccount(String str1, String str2, String str34) {
        Response response = null;
        if (!ensureLoggedIn()) {
            return false;
        }
        try {
            MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                            .addFormDataPart("name", str1)
                            .addFormDataPart("email", str2);
            if (str34 != null) {
                builder.addFormDataPart("newPassword", str34);
            }
            RequestBody body = builder.build();
            Request request = HttpRequests.buildPatchRequest(newRequestBuilder(),
                    "https://secure.backend.example/api/update_account", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        } catch(Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        if(!ResponseParser.isOk(response)) {
            return false;
        }
        return "true".equals(response.body != null ? new String(response.body) : null);
    }
    /**
     * Sends an empty POST; the result is true only for an OK response whose body is exactly
     * "true".
     */
    public final boolean requestDelete() {
        Response response = null;
        if (!ensureLoggedIn()) {
            return false;
        }
        try {
            Request request = HttpRequests.buildEmptyPostRequest(newRequestBuilder(),
                "https://secure.backend.example/api/request_delete");
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        if (!ResponseParser.isOk(response))
            return false;

        return "true".equals(response.body != null ? new String(response.body)
                : null);
    }

    /**
     * Has no ensureLoggedIn check, so it can run while logged out; newRequestBuilder still adds
     * Authorization when credentials happen to be set.
     */
    public final boolean forgotPassword(String email) {
        Response response = null;
        try {
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("email", email).build();
            Request request = HttpRequests.buildPostRequest(newRequestBuilder(),
                    "https://secure.backend.example/forgot_password", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        if(!ResponseParser.isOk(response)) {
            return false;
        }
        return "true".equals(response.body != null ? new String(response.body) : null);
    }



    /**
     * Sends the three values as form fields; the result is true only for an OK response whose body
     * is exactly "true".
     */
    public final boolean registerDevice(String clientId, String uniqueId, String token) {
        Response response = null;

        if(!ensureLoggedIn()) {
            return false;
        }

        try {
            RequestBody body = (new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("client_id", clientId)
                    .addFormDataPart("unique_id", uniqueId)
                    .addFormDataPart("token", token)).build();
            Request request = HttpRequests.buildPostRequest(newRequestBuilder(),
                    "https://secure.backend.example/api/register_device", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        } catch(Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        if(!ResponseParser.isOk(response)) {
            return false;
        }
        return "true".equals(response.body != null ? new String(response.body) : null);
    }

    /**
     * Each contact becomes a JSON object with name and email, and the array is sent as one form
     * field. An empty collection sends "[]". Only the status counts: the reply body is ignored.
     */
    public final boolean sendEmailInvites(String referLink, Collection<ContactSuggestions.ContactInfo> recipients) {
        Response response = null;
        if(!ensureLoggedIn())
            return false;
        try {
            JSONArray recipientList = new JSONArray();
            Iterator iterator = recipients.iterator();
            // A loop over the iterator; the break on hasNext is its only exit.
            do {
                if(!iterator.hasNext())
                    break;
                ContactSuggestions.ContactInfo contact = (ContactSuggestions.ContactInfo)iterator.next();
                JSONObject recipient = new JSONObject();
                recipient.put("name", contact.getDisplayName());
                recipient.put("email", contact.getEmail());
                recipientList.put(recipient);
            } while(true);
            RequestBody body = (new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("refer_link", referLink)
                    .addFormDataPart("recipients", recipientList.toString())).build();
            Request request = HttpRequests.buildPostRequest(newRequestBuilder(),
                    "https://secure.backend.example/api/send_email_invites", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }catch(Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        return ResponseParser.isOk(response);
    }

    /**
     * The request is built outside the try. If the first count differs from the stored photo
     * count, the whole response cache is dropped and the new count saved. Example: stored 120,
     * server 125, so the cache is cleared and 125 stored. Null counts give -1, which changes
     * nothing.
     */
    public final Triple getCounts() {
        if (!ensureLoggedIn()) {
            return null;
        }

        Response response;
        Triple counts = null;
        Request request = HttpRequests.buildGetRequest(newRequestBuilder(),
                "https://secure.backend.example/api/counts");

        try {
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
            counts = ResponseParser.parseCounts(response);

            int storedCount = AppUtils.getPhotoCount(context);
            int newCount = counts != null ? counts.first : -1;
            // Cached pages and media maps reflect the old set of photos, so any change in the
            // count invalidates all of them.
            if (storedCount != newCount && newCount != -1) {
                // Clear the response cache when the photo count changes
                sResponseCache.clear();
                AppUtils.setPhotoCount(context, newCount);
            }
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }

        return counts;
    }

    /**
     * An OK body is parsed as a JSON object into a UserQuota. A failed request or an empty body
     * gives null.
     */
    public final UserQuota getUserInfo(String code) {
        if (!ensureLoggedIn()) {
            return null;
        }

        Response response;
        UserQuota userQuota = null;
        String url = "https://secure.backend.example/api/user_info";

        if (code != null) {
            List<NameValuePair> nvpArray = new LinkedList();
            NameValuePair nvp = new BasicNameValuePair("install_id", code);
            nvpArray.add(nvp);

            // URLEncodedUtils uses form encoding, so a code of "abc 1" becomes
            // "?install_id=abc+1".
            url = url + "?" + URLEncodedUtils.format(nvpArray, "utf-8");
        }

        Request request = HttpRequests.buildGetRequest(newRequestBuilder(), url);
        try {
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }

        if (ResponseParser.isOk(response)) {
            String resultString = response.body != null ? new String(response.body) : null;
            if (resultString != null) {
                JSONObject responseObject = ResponseParser.toJsonObject(resultString);
                userQuota = ShoeboxData.parseUserQuota(responseObject);
            }
        }
        return userQuota;
    }

    /**
     * Action 0 maps to "launch" and action 1 to "opened_mobile_notification". Any other action
     * returns false without sending a request.
     */
    public final boolean trackStat(final int action) {
        if (!ensureLoggedIn()) {
            return false;
        }

        String statName = null;

        switch (action) {
            case 0:
                statName = "launch";
                break;
            case 1:
                statName = "opened_mobile_notification";
                break;
            default:
                break;

        }

        if (statName == null) {
            return false;
        }

        List<NameValuePair> params = new LinkedList();
        NameValuePair nameParam = new BasicNameValuePair("name", statName);
        params.add(nameParam);
        String url = "https://secure.backend.example/api/track_stat?";

        url += URLEncodedUtils.format(params, "utf-8");

        Response response;
        try {
            Request request = HttpRequests.buildGetRequest(newRequestBuilder(), url);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }

        return ResponseParser.isOk(response);
    }

    /**
     * The event name is appended to the path without URL encoding, so it must already be
     * path-safe. The result reflects only the response status.
     */
    public final boolean trackEvent(final String eventName) {
        if (!ensureLoggedIn()) {
            return false;
        }

        String url = "https://secure.backend.example/api/track_event/";

        url += eventName;

        Response response;
        try {
            Request request = HttpRequests.buildEmptyPostRequest(newRequestBuilder(), url);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        return ResponseParser.isOk(response);
    }

    /**
     * Has no ensureLoggedIn check. The adid value is sent as client_id and deviceId as install_id,
     * both form-encoded into the query.
     */
    public final boolean adjustInstallCallback(final String deviceId, final String adid) {
        List<NameValuePair> nvpArray = new LinkedList();
        NameValuePair nvp = new BasicNameValuePair("client_id", adid);
        nvpArray.add(nvp);
        nvp = new BasicNameValuePair("install_id", deviceId);
        nvpArray.add(nvp);

        String url = "https://secure.backend.example/adjust_install_callback?";

        url += URLEncodedUtils.format(nvpArray, "utf-8");

        Response response;
        try {
            Request request = HttpRequests.buildGetRequest(newRequestBuilder(), url);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }

        return ResponseParser.isOk(response);
    }

    /**
     * Example: offset 20 and count 10 give the query "offset=20&count=10". The full URL also
     * serves as the explore cache key, so request headers never affect cache lookups.
     */
    private static String buildHomeFeedUrl(final int offset, final int count) {
        List<NameValuePair> nvpArray = new LinkedList();
        NameValuePair nvp = new BasicNameValuePair("offset", String.valueOf(offset));
        nvpArray.add(nvp);
        nvp = new BasicNameValuePair("count", String.valueOf(count));
        nvpArray.add(nvp);

        String url = "https://secure.backend.example/api/home_feed_v2?";

        url += URLEncodedUtils.format(nvpArray, "utf-8");

        return url;
    }

    /**
     * Example: {"grid","hero"} becomes the header value "grid,hero".
     */
    private static Map<String, String> acceptLayoutHeaders(String[] layouts) {
        Map<String, String> headers = new HashMap<String, String>();
        String layoutString = TextUtils.join(",",  layouts);
        headers.put("X-SBX-ACCEPT-LAYOUT", layoutString);

        return headers;
    }

    /**
     * Reads only the explore cache and never touches the network. It returns null on a cache miss,
     * on a failed parse, or when anything throws.
     */
    public final List<StoryPreview> fetchHomeFeed(final int offset, final int count) {
        String url = buildHomeFeedUrl(offset, count);

        StoryParser.StoryPage page = null;
        try {
            Response response = getCachedResponse(url);
            page = ResponseParser.parseStoryPage(response);

            if (page != null) {
                this.hasMore = page.hasMore();
                ListenerRegistry.notifyListeners(page.getMedia());
            }
        } catch (Exception e) {
            e.getMessage();
            page = null;
        }

        List<StoryPreview> previews = null;
        if (page != null) {
            previews = page.getStories();
        }

        return previews;
    }

    /**
     * With forceUpdate, the explore cache is emptied and the refresh time saved before fetching;
     * otherwise the cache is tried first. The network is used only when no previews were found. A
     * page fetched from the network is cached under the URL before its stories are returned.
     */
    public final List<StoryPreview> fetchHomeFeedWithCache(final int offset, final int count,
            final String[] layouts, final String[] actions, final boolean forceUpdate) {
        if (!ensureLoggedIn()) {
            return null;
        }

        String url = buildHomeFeedUrl(offset, count);

        List<StoryPreview> previews = null;

        if (forceUpdate) {
            // This clears every cached explore response, not just this page, so later pages are
            // also fetched again.
            sResponseCache.clearExplore();

            AppUtils.saveAutoRefreshTime(context);
        } else {
            previews = fetchHomeFeed(offset, count);
        }

        Response response;
        try {
            // Reset before the branch, so it is true only when cached previews are returned.
            this.fromCache = false;
            if (previews == null) {
                Map<String, String> extraHeaders = new HashMap();
                Map<String, String> headers = acceptLayoutHeaders(layouts);
                extraHeaders.putAll(headers);

                headers = new HashMap<String, String>();
                String actionString = TextUtils.join(",", actions);
                headers.put("X-SBX-ACCEPT-ACTION", actionString);
                extraHeaders.putAll(headers);

                Request request = HttpRequests.buildGetRequest(newRequestBuilder(), url, extraHeaders);
                response = parseResponse(HttpRequests.execute(context, httpClient, request));

                StoryParser.StoryPage page = null;
                page = ResponseParser.parseStoryPage(response);

                if (page != null) {
                    this.hasMore = page.hasMore();
                    // Written only after the page parsed, so unparseable bodies are never cached;
                    // cacheResponse also skips anything that is not a 200.
                    cacheResponse(url, response);
                    ListenerRegistry.notifyListeners(page.getMedia());
                    previews = page.getStories();
                }
            } else {
                this.fromCache = true;
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return previews;
    }

    /**
     * Always goes to the network and caches nothing; the layout is form-encoded into the query. It
     * returns null on a failed status, a failed parse or an exception.
     */
    public final StoryPreview getStoryPreview(final String uid, final String layout) {
        String url = "https://secure.backend.example/api/story_preview/";

        url += uid;
        Response response;

        try {
            List<NameValuePair> nvpArray = new LinkedList();
            NameValuePair nvp = new BasicNameValuePair("layout", layout);
            nvpArray.add(nvp);

            url += "?" + URLEncodedUtils.format(nvpArray, "utf-8");
            Request request = HttpRequests.buildGetRequest(newRequestBuilder(), url);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));

            StoryParser.StoryItem storyItem = ResponseParser.isOk(
                    response) ? StoryParser.parseStoryResponse(response) : null;

            if (storyItem != null) {
                ListenerRegistry.notifyListeners(storyItem.getMedia());
                return storyItem.getStory();
            }
        } catch (Exception e) {
            e.getMessage();
        }

        return null;
    }

    /**
     * Tries the explore cache first, keyed by the URL alone, and returns at once on a hit. On a
     * miss it requests with the layout headers, and caches the body only when it parses.
     */
    public final Story getStory(final String ttl, final String[] layouts) {
        String url = "https://secure.backend.example/api/story/";

        url += ttl;

        try {
            Response response = getCachedResponse(url);
            StoryDetailParser.StoryDetailResult result = ResponseParser.parseStoryDetail(response);
            if (result != null) {
                ListenerRegistry.notifyListeners(result.getMedia());
                return result.getStory();
            } else {
                Map<String, String> headers = acceptLayoutHeaders(layouts);
                Request request = HttpRequests.buildGetRequest(newRequestBuilder(), url, headers);

                response = parseResponse(HttpRequests.execute(context, httpClient, request));
                result = ResponseParser.parseStoryDetail(response);
            }

            // The cache-hit branch has already returned, so any result reaching this point came
            // from the network.
            if (result == null) {
                return null;
            } else {
                Story story = result.getStory();
                ListenerRegistry.notifyListeners(result.getMedia());
                // Note that listeners are notified before the response is cached, and
                // cacheResponse ignores anything that is not a 200.
                cacheResponse(url, response);
                return story;
            }
        } catch (Exception e) {
            e.getMessage();
            return null;
        }
    }

    /**
     * The set's query params are appended after "?". With no params the URL ends in a bare "?".
     * Any failure returns null.
     */
    public final PhotoSet[] getRelatedSets(final PhotoSet photoSet) {
        if (!ensureLoggedIn()) {
            return null;
        }

        String url = "https://secure.backend.example/api/related_sets?";

        List<NameValuePair> params = photoSet.queryParams;
        url += params != null ? URLEncodedUtils.format(params, "utf-8") : "";

        PhotoSet[] photoSets = null;
        try {
            Request request = HttpRequests.buildGetRequest(newRequestBuilder(), url);
            Response response = parseResponse(HttpRequests.execute(context, httpClient, request));
            photoSets = ResponseParser.parsePhotoSets(response);
        } catch (Exception e) {
            e.getMessage();
        }
        return photoSets;
    }

    /**
     * Caches the raw body in the metadata cache, keyed by the full URL including
     * include_event_dates=true and the optional comma-joined collections. A hit is turned into a
     * 200 Response without a request.
     */
    public final FacetSummary getCollectionInfo(String[] collections) {
        if (!ensureLoggedIn()) {
            return null;
        }

        List<NameValuePair> nvpArray = new LinkedList();
        NameValuePair nvp = new BasicNameValuePair("include_event_dates", "true");
        nvpArray.add(nvp);

        if (collections != null) {
            String collectionList = TextUtils.join(",", collections);
            nvp = new BasicNameValuePair("collections", collectionList);
            nvpArray.add(nvp);
        }

        String url = "https://secure.backend.example/api/collection_info?";

        url += URLEncodedUtils.format(nvpArray, "utf-8");

        Response response;
        // Called before the try and without a null check, so initCache must already have run.
        byte[] cachedData = sResponseCache.getMetadata(url);

        try {
            if (cachedData == null) {
                Request request = HttpRequests.buildGetRequest(newRequestBuilder(), url);
                response = parseResponse(HttpRequests.execute(context, httpClient, request));
                if (response != null && response.statusCode == 200) {
                    // Storing is skipped while the cache storage is still opening, so the next
                    // call fetches again.
                    if (response.statusCode == 200 && sResponseCache.storageReady) {
                        byte[] responseBytes = response.body;
                        if (url != null && responseBytes != null && responseBytes.length > 0) {
                            sResponseCache.putMetadata(url, responseBytes);
                        }
                    }
                }
            } else {
                // A status of 200 takes the default branch in toResponse, so replaying cached data
                // never notifies listeners.
                response = toResponse(200, cachedData);
            }
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }

        if (ResponseParser.isOk(response)) {
            String responseStr = response.body != null ? new String(response.body) : null;

            if (responseStr != null) {
                JSONObject result = ResponseParser.toJsonObject(responseStr);
                // The requested collections are passed along with the JSON so the summary can be
                // built for exactly those names.
                return ShoeboxData.parseFacetSummary(result, collections);
            }
        }

        return null;
    }

    /**
     * Builds offset and limit followed by the set's own params, in order. Example: offset 40,
     * limit 20 and params [type=photo] give "offset=40&limit=20&type=photo". Pages are served from
     * the media cache unless the set filters by dupe_of_key, asks for type=video, or is an album.
     */
    public final MediaItem[] queryMedia(PhotoSet photoSet, int offset, int limit) {
        if (!ensureLoggedIn()) {
            return null;
        }

        List<NameValuePair> nvpArray = new LinkedList();
        NameValuePair nvp = new BasicNameValuePair("offset", String.valueOf(offset));
        nvpArray.add(nvp);
        nvp = new BasicNameValuePair("limit", String.valueOf(limit));
        nvpArray.add(nvp);

        boolean dupeFilter = false;
        boolean typeFilter = false;
        List<NameValuePair> params = photoSet.queryParams;

        if (params != null) {
            Iterator<NameValuePair> iterator = params.iterator();
            while (true) {
                if (!iterator.hasNext()) {
                    break;
                }
                NameValuePair nameValuePair = iterator.next();
                String qParamName = nameValuePair.getName();
                String qParamValue = nameValuePair.getValue();

                nvp = new BasicNameValuePair(qParamName, qParamValue);
                nvpArray.add(nvp);

                // Once a dupe_of_key param is seen, the flag stays true for the rest of the list.
                if (!dupeFilter) {
                    dupeFilter = qParamName.equals("dupe_of_key");
                }

                // Only the exact pair type=video disables caching; any other type value still
                // allows it.
                if (!typeFilter && qParamName.equals("type") && qParamValue.equals("video")) {
                    typeFilter = true;
                }
            }
        }

        boolean useCache = !dupeFilter && !typeFilter && photoSet.isAlbum() == false;
        MediaItem[] mediaItems;
        this.lastCacheHit = false;
        // A hit returns without a request. A partial hit, such as a page cut short at a gap, is
        // still treated as a hit and returned as it is.
        if (useCache) {
            mediaItems = getCachedMedia(photoSet, offset, limit);
            if (mediaItems != null) {
                String message = "api-response: media cache hit - title=" + photoSet.getTitle() + "; offset="
                        + offset + "; limit=" + limit;
                this.lastCacheHit = true;
                return mediaItems;
            }
            String message = "api-response: media cache miss - title=" + photoSet.getTitle() + "; offset=" + offset
                    + "; limit=" + limit;
        }

        String url = "https://secure.backend.example/api/query_media?";
        url += URLEncodedUtils.format(nvpArray, "utf-8");
        Response response;
        try {
            Request httpRequest = HttpRequests.buildGetRequest(newRequestBuilder(), url);
            response = parseResponse(HttpRequests.execute(context, httpClient, httpRequest));
        } catch (Exception e) {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }

        // Parsed even when the request failed, so the result follows whatever parseMediaIndex
        // returns for a Response with status -1.
        mediaItems = ResponseParser.parseMediaIndex(response);

        // Cache the response
        if (useCache) {
            // cacheMediaResponse writes nothing unless the status is 200.
            cacheMediaResponse(response, photoSet, mediaItems, offset);
            String message = "api-response: media cache request - " + photoSet.getTitle() + "; offset=" + offset + "; limit=" + limit;
        }

        return mediaItems;
    }


    /**
     * Has no ensureLoggedIn check. The key is appended to the path unencoded, and the parsed media
     * is filled into the item passed in.
     */
    public final MediaItem getMediaInfo(String key, MediaItem item)
    {
        Response response = null;
        String url = (new StringBuilder())
           .append("https://secure.backend.example/api/media_info/")
           .append(key).toString();
        try
        {
            Request httpRequest = 
        		HttpRequests.buildGetRequest(newRequestBuilder(), url);
            response = parseResponse(HttpRequests.execute(context, httpClient, httpRequest));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        return ResponseParser.parseMedia(response, item);
    }

    /**
     * An OK body is parsed as a JSON array of galleries; any failure gives null.
     */
    public final GalleryList getGalleries()
    {
        if(!ensureLoggedIn())
            return null;
        Response response = null;
        try
        {
            Request request = 
            		HttpRequests.buildGetRequest(newRequestBuilder(), 
                "https://secure.backend.example/api/galleries");
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        if(!ResponseParser.isOk(response))
            return null;
        String resultString = response.body != null ? new String(response.body) : null;
        JSONArray array = resultString == null ? null : ResponseParser.toJsonArray(resultString);
        return array == null ? null : ShoeboxData.parseGalleries(array);
    }

    /**
     * Posts the name; an OK body is read as a JSON object describing the new gallery.
     */
    public final Gallery createGallery(String name)
    {
        if(!ensureLoggedIn())
            return null;
        Response response = null;
        try
        {
            RequestBody body = null;
            MultipartBody.Builder builder = (new MultipartBody.Builder()).setType(MultipartBody.FORM).addFormDataPart("name", name);
            body = builder.build();
            Request request = 
            	HttpRequests.buildPostRequest(newRequestBuilder(), 
            		"https://secure.backend.example/api/gallery", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        if(!ResponseParser.isOk(response))
            return null;
        String resultString = response.body != null ? new String(response.body) : null;
        return resultString == null ? 
        			null : ShoeboxData.newGallery(ResponseParser.toJsonObject(resultString));
    }

    /**
     * Example: keys k1, k2 and k3 are sent as "k1,k2,k3". An empty array sends an empty keys
     * field.
     */
    public final boolean addMediaToGallery(Gallery gallery, MediaItem items[])
    {
        if(!ensureLoggedIn())
            return false;
        Response response = null;
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < items.length; i++)
        {
            sb.append(items[i].key);
            if(i != items.length - 1)
                sb.append(',');
        }

        try
        {
            RequestBody body = null;
            MultipartBody.Builder builder = 
            		(new MultipartBody.Builder()).setType(MultipartBody.FORM)
            			.addFormDataPart("gallery_id", String.valueOf(gallery.galleryId))
            			.addFormDataPart("keys", sb.toString());
            body = builder.build();
            Request request = 
            	HttpRequests.buildPostRequest(newRequestBuilder(), 
            			"https://secure.backend.example/api/gallery_medias", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        return ResponseParser.isOk(response);
    }

    /**
     * The URL uses the item's galleryItemId, not its media key.
     */
    public final boolean deleteGalleryMedia(MediaItem items)
    {
        if(!ensureLoggedIn())
            return false;
        Response response = null;
        String url = (new StringBuilder())
           .append("https://secure.backend.example/api/gallery_media/")
           .append(items.galleryItemId).toString();
        try
        {
            Request request = 
            		HttpRequests.buildDeleteRequest(newRequestBuilder(), url);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        return ResponseParser.isOk(response);
    }

    /**
     * Sends the new name as a PATCH to the gallery's path.
     */
    public final boolean renameGallery(String galleryId, String newName)
    {
        if(!ensureLoggedIn())
            return false;
        Response response = null;
        String url = (new StringBuilder())
           .append("https://secure.backend.example/api/gallery/")
           .append(galleryId).toString();
        try
        {
            RequestBody body = null;
            MultipartBody.Builder builder = 
            	(new MultipartBody.Builder()).setType(MultipartBody.FORM).addFormDataPart("name", newName);
            body = builder.build();
            Request request = 
            		HttpRequests.buildPatchRequest(newRequestBuilder(), url, body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        return ResponseParser.isOk(response);
    }

    /**
     * Sends a DELETE to the gallery's path; only the status counts.
     */
    public final boolean deleteGallery(String galleryId)
    {
        if(!ensureLoggedIn())
            return false;
        Response response = null;
        String url = (new StringBuilder())
           .append("https://secure.backend.example/api/gallery/")
           .append(galleryId).toString();
        try
        {
            Request request = 
            		HttpRequests.buildDeleteRequest(newRequestBuilder(), url);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        return ResponseParser.isOk(response);
    }

    /**
     * The response cache is cleared even when the delete fails, so cached feeds and media pages
     * are fetched again.
     */
    public final boolean deletePhoto(MediaItem items)
    {
        if(!ensureLoggedIn())
            return false;
        Response response = null;
        try
        {
            RequestBody body = null;
            MultipartBody.Builder builder = (new MultipartBody.Builder()).setType(MultipartBody.FORM)
            				.addFormDataPart("key", items.key);
            body = builder.build();
            Request request = 
            HttpRequests.buildPostRequest(newRequestBuilder(),
                    "https://secure.backend.example/api/v2/delete_photo", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        sResponseCache.clear();
        return ResponseParser.isOk(response);
    }

    /**
     * Example: {"a","b"} is sent as "a,b". The whole response cache is dropped afterwards,
     * whatever the outcome.
     */
    public final boolean deletePhotos(String keys[])
    {
        if(!ensureLoggedIn())
            return false;
        Response response = null;
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < keys.length; i++)
        {
            sb.append(keys[i]);
            if(i != keys.length - 1)
                sb.append(',');
        }

        try
        {
            RequestBody body = null;
            MultipartBody.Builder builder = 
            (new MultipartBody.Builder()).setType(MultipartBody.FORM)
            	.addFormDataPart("keys", sb.toString());
            body = builder.build();
            Request request = 
            HttpRequests.buildPostRequest(newRequestBuilder(),
                    "https://secure.backend.example/api/delete_photos", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        sResponseCache.clear();
        return ResponseParser.isOk(response);
    }

    /**
     * An OK body is parsed as a JSON array into the connected platforms; any failure gives null.
     */
    public final SocialConnections getConnectedAccounts()
    {
        if(!ensureLoggedIn())
            return null;
        Response response = null;
        try
        {
            Request request = 
            		HttpRequests.buildGetRequest(newRequestBuilder(), 
                "https://secure.backend.example/api/connected_accounts");
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        if(!ResponseParser.isOk(response))
            return null;
        String resultString = response.body != null ? new String(response.body) : null;
        JSONArray array = resultString == null ? null : ResponseParser.toJsonArray(resultString);
        return array == null ? null : ShoeboxData.parsePlatforms(array);
    }

    /**
     * The platform is always "facebook". The account name goes in platform_user_id along with the
     * token; only the status counts.
     */
    public final boolean connectFacebookAccount(String fbAccountName, String token)
    {
        if(!ensureLoggedIn())
            return false;
        Response response = null;
        try
        {
            RequestBody body = null;
            MultipartBody.Builder builder = (new MultipartBody.Builder()).setType(MultipartBody.FORM).addFormDataPart("platform", "facebook").addFormDataPart("platform_user_id", fbAccountName).addFormDataPart("access_token", token);
            body = builder.build();
            Request request = 
            		HttpRequests.buildPostRequest(newRequestBuilder(), 
            				"https://secure.backend.example/api/connect_account", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        return ResponseParser.isOk(response);
    }

    /**
     * Sends the purchase data and its signature; success needs an OK response whose body is
     * exactly "true".
     */
    public final boolean applyPurchase(String purchaseData, String signature)
    {
        if(!ensureLoggedIn())
            return false;
        Response response = null;
        HttpPost httppost = new HttpPost("https://secure.backend.example/api/apply_purchase_android");
        try
        {
            RequestBody body = null;
            MultipartBody.Builder builder = (new MultipartBody.Builder()).setType(MultipartBody.FORM).addFormDataPart("purchase_data", purchaseData).addFormDataPart("signature", signature);
            body = builder.build();
            Request request = 
            		HttpRequests.buildPostRequest(newRequestBuilder(), 
            			"https://secure.backend.example/api/apply_purchase_android", body);
            response = parseResponse(HttpRequests.execute(context, httpClient, request));
        }
        catch(Exception e)
        {
            response = errorResponse(e, e.getMessage());
            e.getMessage();
        }
        if(!ResponseParser.isOk(response))
            return false;
        Response res = response;
        return "true".equals(res.body != null ? new String(res.body) : null);
    }

    /**
     * Static, and dereferences sCacheManager without a check, so initCache must have run first.
     */
    public static byte[] getCachedImage(String imageId, PhotoSize photoSize)
    {
        return sCacheManager.get(imageId, photoSize);
    }

    /**
     * Checks the shared image cache first, then gives up when offline. A video with a sourceId
     * gets a locally generated thumbnail. Everything else is downloaded with size-specific limits
     * and cached.
     */
    public final byte[] getPhotoBytes(MediaItem mediaItem, PhotoSize photoSize) {

        // First check the cache
        byte[] photoBytes = getCachedImage(mediaItem.key, photoSize);

        if (photoBytes != null) {
            // Photo found in cache
            String message = "api-response: photo found in cache: " + photoSize + " - " + mediaItem.key;
            return photoBytes;
        }

        if (!AppUtils.isOnline(context)) {
            return null;
        }

        if (mediaItem.isVideo() && mediaItem.sourceId != null) {
            photoBytes = null;
            if (mediaItem != null && mediaItem.isVideo() && mediaItem.sourceId != null) {
                // Every size except TINY asks for the larger thumbnail.
                boolean biggerThumb = photoSize != PhotoSize.TINY;
                Bitmap videoThumb = VideoUtils.getThumbnailForVideo(context, mediaItem, biggerThumb);

                if (videoThumb != null) {
                    ByteArrayOutputStream imageBytes = new ByteArrayOutputStream();
                    // Compressed to JPEG at quality 75. The thumbnail bytes are not written to the
                    // image cache, so they are regenerated on each call.
                    videoThumb.compress(Bitmap.CompressFormat.JPEG, 75, imageBytes);
                    photoBytes = imageBytes.toByteArray();
                }
            }

        } else {
            // Photo wasn't in the cache - get it from the server
            String imageUrl = mediaItem.getUrl(context, photoSize);

            // Download the photo
            int maxBytes = PhotoSize.Companion.getMaxBytes(photoSize);
            // The byte limit and timeout both come from the requested size; downloadImage uses the
            // byte value only as the starting buffer capacity.
            int timeout = PhotoSize.Companion.getTimeoutMillis(photoSize);
            byte[] downloadedBytes = downloadImage(imageUrl, maxBytes, timeout, null);

            if (downloadedBytes != null && downloadedBytes.length > 0) {
                // Cache the image
                sCacheManager.put(mediaItem.key, photoSize, downloadedBytes);
                photoBytes = downloadedBytes;
            }
        }

        return photoBytes;
    }

    /**
     * Streams the body into memory in 2048-byte reads, reporting progress after each read. Any
     * exception reports an error, calls onDownloadFailed and returns null. Otherwise
     * onDownloadComplete gets the bytes, which are also returned. The Accept header adds WebP on
     * KitKat or later.
     */
    public final byte[] downloadImage(final String url, int maxBytes,
            int timeoutMillis, DownloadListener listener) {
        // Save the response stream
        ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream(maxBytes);
        byte[] downloadBuffer = new byte[2048];
        byte[] imageBytes = null;
        long byteCount = 0;

        // Download the photo
        ResponseBody responseBody = null;

        try {
            String acceptHeaderValue = AppUtils.isKitKatOrLater()
                    ? "image/webp,image/jpeg,image/png" : "image/jpeg,image/png";

            // Create the request based on the URL
            Request.Builder builder = HttpRequests.newRequestBuilder(context);
            builder.addHeader("Accept", acceptHeaderValue);

            Request request = builder.url(url).method("GET", null).build();

            // Use a client with the timeout for this single request
            OkHttpClient newClient = httpClient.newBuilder().readTimeout(timeoutMillis, TimeUnit.MILLISECONDS).build();

            // Get a handle to the response input stream
            okhttp3.Response response = HttpRequests.execute(context, newClient, request);
            responseBody = response.body();
            // OkHttp reports -1 when the length is unknown, and that value is passed to the
            // listener unchanged.
            byteCount = responseBody.contentLength();

            int bytesRead = 0;
            BufferedSource bufferedSource = response.body().source();
            imageBuffer.reset();

            while ((bytesRead = bufferedSource.read(downloadBuffer)) != -1) {
                imageBuffer.write(downloadBuffer, 0, bytesRead);

                // Listener exceptions are swallowed so that a failing callback cannot abort the
                // download.
                try {
                    if (listener != null) {
                        listener.onDownloadProgress(imageBuffer.size(), byteCount);
                    }
                } catch (Exception e) {
                }
            }

            imageBuffer.flush();

        } catch (Exception e) {
            // Called only to notify listeners of the error type; the Response it returns is
            // discarded.
            errorResponse(e, e.getMessage());

            e.getMessage();
            try {
                if (listener != null) {
                    listener.onDownloadFailed();
                }
            } catch (Exception ex) {
            }
            // Quit loading the image - some sort of error occurred
            imageBuffer = null;

        } finally {
            if (responseBody != null) {
                // Closed on every path, including failures, so the connection is released.
                responseBody.close();
            }
        }

        // Did we save out the bytes?
        if (imageBuffer != null) {
            imageBytes = imageBuffer.toByteArray();
        }

        if (imageBuffer != null) {
            imageBuffer.reset();
            imageBuffer = null;
        }

        try {
            if (listener != null && imageBytes != null) {
                listener.onDownloadComplete(imageBytes);
            }
        } catch (Exception e) {
        }

        return imageBytes;
    }
    /**
     * Static, and needs sCacheManager to exist; it returns whatever the cache reports for the
     * removal.
     */
    public static boolean removeCachedImage(String imageId, PhotoSize photoSize)
    {
	  return sCacheManager.remove(imageId, photoSize);
	}

    /**
     * Stores only 200 responses, with the body as a string keyed by the full request URL. Errors
     * are printed and swallowed, so a failed write never fails the caller.
     */
    private static void cacheResponse(String url, Response response) {
        final int statusCode = response.statusCode;
        if (statusCode != 200) {
            return;
        }

        try {
            String responseBody = new String(response.body);
            sResponseCache.putExplore(url, responseBody);
        } catch (Exception e) {
            e.printStackTrace();
            String message = "api-error: error=" + e.getMessage();
        }
    }

    /**
     * An empty cached string counts as a miss. A hit becomes a synthetic 200 Response, which
     * parses the same way as a network reply.
     */
    private Response getCachedResponse(String url) {
        String responseBody = sResponseCache.getExplore(url);
        if (responseBody != null && responseBody.length() > 0) {
            return toResponse(200,responseBody.getBytes());
        }

        return null;
    }


    /**
     * The body must be a JSON array. Each object with a "key" records position offset+i mapped to
     * that key, and its own JSON is stored as metadata. Example: offset 40 puts element 0 at 40
     * and element 1 at 41. The resulting map holds only this page and is stored under the set's
     * cache key.
     */
    private static void cacheMediaResponse(Response response, PhotoSet photoSet, MediaItem[] items, int offset) {
        final int statusCode = response.statusCode;
        if (statusCode != 200) {
            return;
        }
        // An empty page writes nothing, so a cached empty result is never served.
        if (items.length == 0) {
            return;
        }

        try {
            // Cache the response
            byte[] responseBytes = response.body;
            String responseBody = responseBytes != null ? new String(responseBytes) : null;

            SparseArray<String> mediaIndex = new SparseArray<String>();

            // Cache all items in the response
            if (responseBody != null) {
                String uniqueKey = buildCacheKey(photoSet);

                JSONArray mediaList = new JSONArray(responseBody);
                int mediaCount = mediaList.length();

                for (int i = 0; i < mediaCount; i++) {
                    JSONObject mediaObject = mediaList.getJSONObject(i);
                    // Objects without a key leave a hole at their position, and getCachedMedia
                    // later treats that hole as a gap.
                    if (mediaObject != null && mediaObject.has("key")) {
                        String mediaKey = mediaObject.getString("key");

                        // Cache the individual media metadata
                        mediaIndex.put(offset + i, mediaKey);
                        sResponseCache.putMetadata(ApiCache.toKey(mediaKey), mediaObject.toString().getBytes());
                    }
                }

                sResponseCache.putMediaMap(uniqueKey, mediaIndex);
            }
        } catch (Exception e) {
            String message = "api-error: error=" + e.getMessage();
        }
    }

    /**
     * Returns the run of cached ids that starts at offset, at most limit of them, or null when
     * there is no map or the first slot is empty. Example: limit 5 at offset 40, with ids cached
     * for 40 to 42 only, gives 3 items. If any id in that run lacks metadata, the whole result is
     * null.
     */
    private MediaItem[] getCachedMedia(PhotoSet photoSet, int offset, int limit) {
        String uniqueKey = buildCacheKey(photoSet);

        SparseArray<String> mediaMap = sResponseCache.getMediaMap(uniqueKey);

        String[] fullListFromCache = null;
        if (mediaMap != null) {
            // Sized to the requested limit; trailing slots stay null when the run is shorter.
            fullListFromCache = new String[limit];
        }

        int itemCount = fullListFromCache != null ? fullListFromCache.length : 0;
        int firstInvalidIndex = -1;
        boolean hasAtLeastOneValidItem = false;

        for (int i = 0; i < itemCount; i++) {
            String imageId = mediaMap.get(offset + i);
            if (imageId != null) {
                // Stop loading items after a new gap is detected
                if (firstInvalidIndex != -1) {
                    break;
                }

                fullListFromCache[i] = imageId;
                hasAtLeastOneValidItem = true;
            } else if (firstInvalidIndex == -1) {
                firstInvalidIndex = i;
            }
        }

        // Cut off the list when the first invalid item is found
        String[] validItemsFromCache = hasAtLeastOneValidItem && firstInvalidIndex != -1
                ? new String[firstInvalidIndex] : null;
        if (validItemsFromCache != null) {
            System.arraycopy(fullListFromCache, 0, validItemsFromCache, 0, firstInvalidIndex);
        } else {
            validItemsFromCache = hasAtLeastOneValidItem ? fullListFromCache : null;
        }

        if (validItemsFromCache == null) {
            // No media ids found for this query
            return null;
        }

        MediaItem[] results = new MediaItem[validItemsFromCache.length];

        // Load the media items from the cache only if all of their media ids
        // have been cached previously.
        for (int i = 0; i < validItemsFromCache.length; i++) {

            MediaItem mediaItem = null;

            String imageId = validItemsFromCache[i];
            if (imageId != null) {

                byte[] mediaBytes = sResponseCache.getMetadata(ApiCache.toKey(imageId));
                String mediaStr = mediaBytes != null ? new String(mediaBytes) : null;
                mediaBytes = mediaStr != null ? mediaStr.getBytes() : null;

                if (mediaBytes != null) {
                    Response response = toResponse(200, mediaBytes);
                    // Cached metadata goes through a synthetic 200 Response, so it parses exactly
                    // like a media_info reply.
                    mediaItem = ResponseParser.parseMedia(response, null);
                } else {
                    // Media metadata isn't in the cache
                }
            } else {
                // Image id is missing
                mediaItem = null;
            }

            results[i] = mediaItem;

            // Break out of the loop if any of the items are invalid
            if (results[i] == null) {
                // A single missing or unparseable item rejects the whole page, so queryMedia falls
                // back to the network.
                results = null;
                break;
            }
        }

        return results;
    }

    /**
     * Example: params [(collection,c1),(type,photo)] give "collection:c1,type:photo". Order
     * matters, so the same params in another order give a different key. Sets with no params all
     * share the empty key.
     */
    private static String buildCacheKey(PhotoSet photoSet) {

        StringBuilder querySet = new StringBuilder();

        List<NameValuePair> params = photoSet.queryParams;
        if (params != null) {
            Iterator<NameValuePair> iterator = params.iterator();
            for (; iterator.hasNext();) {
                NameValuePair nameValuePair = iterator.next();
                String nvp1 = nameValuePair.getName();
                String nvp2 = nameValuePair.getValue();
                querySet.append(nvp1).append(':').append(nvp2);

                if (iterator.hasNext())
                {
                    querySet.append(',');
                }
            }
        }
        return querySet.toString();
    }

    /**
     * Reads the whole body into memory; OkHttp's bytes() also closes the body. toResponse then
     * runs the status checks.
     */
    private Response parseResponse(okhttp3.Response httpresponse) throws IOException {
        int statusCode = httpresponse.code();
        byte body[] = httpresponse.body().bytes();
        Response response = toResponse(statusCode, body);
        return response;
    }

    /**
     * Wraps the status and body, and notifies listeners for selected HTTP statuses: 401
     * Unauthorized, 429 Too Many Requests, 426 Upgrade Required and 500 Internal Server Error.
     * Other statuses pass through silently.
     */
    private Response toResponse(int statusCode, byte body[]) {
        Response response = new Response(statusCode, body);

        switch(statusCode){
            default:
                break;
            case 401:
                // Clears the credentials and rebuilds the client without auth. Later
                // ensureLoggedIn calls fail unless this instance's single credential reload is
                // still unused.
                login((String)null, (String)null);
                notifyError(4);
                break;
            case 429:
                notifyError(8);
                break;
            case 426:
                notifyError(5);
                break;
            case 500:
                notifyError(7);
                break;
        }
        return response;
    }
    /**
     * Maps the exception type to an error type, with 6 for anything unlisted, and notifies every
     * listener. It returns status -1 with the message bytes as the body, and a null message
     * becomes "unknown error".
     */
    private static Response errorResponse(Exception e, String message) {

        int errorId;

        if(e instanceof UnknownHostException)
            errorId = 0;
        else if(e instanceof NoHttpResponseException)
            errorId = 1;
        else if(e instanceof ConnectTimeoutException)
            errorId = 3;
        else if(e instanceof SocketTimeoutException)
            errorId = 9;
        else
            if(e instanceof AuthenticationException){
                errorId = 4;
            }else{
                errorId = 6;
            }
        notifyError(errorId);

        if(message == null)
            message = "unknown error";
        return new Response(-1, message.getBytes());
    }
    /**
     * Calls each listener in registration order while holding the list lock. A listener must not
     * add or remove listeners from inside the callback on the same thread, because the lock is
     * reentrant and the list would change mid-iteration.
     */
    private static void notifyError(int i)
    {
        synchronized(sListeners)
        {
            ApiListener listener;
            // The update clause fires onApiError on the listener just taken by next().
            for(Iterator<ApiListener> iterator = sListeners.iterator(); iterator.hasNext(); listener.onApiError(i))
                listener = (ApiListener)iterator.next();

        }
    }

    /**
     * Same locking and ordering as notifyError, passing the id from createAccount, which may be
     * null.
     */
    private static void notifyNewAccount(String uid)
    {
        synchronized(sListeners)
        {
            ApiListener listener;
            for(Iterator<ApiListener> iterator = sListeners.iterator(); iterator.hasNext(); listener.onApiNewAccount(uid))
                listener = (ApiListener)iterator.next();

        }
    }

    /**
     * Reads the credential fields on every call, so a login or a 401 reset applies from the next
     * request built. Authorization is added only when both values are set.
     */
    private Request.Builder newRequestBuilder()
    {
        Request.Builder builder = HttpRequests.newRequestBuilder(context);
        if(userName != null && password != null)
        {
            builder.addHeader("Authorization", Credentials.basic(userName, password));
        }
        return builder;
    }

}
