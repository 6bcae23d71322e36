/*
 * Stands in for the app's servers, which are not reachable here: the API host
 * (secure.backend.example), the image host (img2.photoarchive.example), the upload hosts
 * (secure.photostore.example for album shares, secure.photo-backup.example for the backup) and
 * the export endpoints. It answers the endpoints that the app calls with the status codes and
 * bodies that its parsers read, and computes every answer from the accounts, uploads and albums
 * stored in it (ServerData). The app sends its requests here when the system property
 * shoebox.server names this server (HttpRequests.serverUrl).
 *
 *   java -cp target/classes com.milelix.shoebox.server.LocalServer [port] [folder]
 *
 * Tests start it in-process with LocalServer.start(0, null) and read getUrl().
 */
package com.milelix.shoebox.server;

import com.milelix.shoebox.server.ServerData.Account;
import com.milelix.shoebox.server.ServerData.Album;
import com.milelix.shoebox.server.ServerData.Media;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import static com.milelix.shoebox.server.Wire.obj;

public final class LocalServer {
    // the app's own fallback text for a new account's video time is "15 minutes"
    private static final int FREE_VIDEO_SECONDS = 15 * 60;
    // the app's default for max_video_length
    private static final int MAX_VIDEO_SECONDS = 180;
    // the one in-app product the app sells: an hour of video backup time
    private static final String VIDEO_HOUR_PRODUCT = "videobackuptime1hr";
    private static final List<String> FACETS = Arrays.asList("year", "month", "year_month", "day", "month_day", "dow", "season");
    private static final List<String> STORY_SECTIONS = Arrays.asList("heading", "gallery", "timeline_link");

    private final HttpServer http;
    private final ExecutorService pool;
    private final ServerData data;

    private LocalServer(HttpServer http, ExecutorService pool, ServerData data) {
        this.http = http;
        this.pool = pool;
        this.data = data;
    }

    /** Starts a server on 127.0.0.1:port (0 takes a free port), its state in memory or in folder. */
    public static LocalServer start(int port, File folder) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ServerData data = ServerData.open(folder);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ExecutorService pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "local-server");
            t.setDaemon(true);
            return t;
        });
        LocalServer server = new LocalServer(http, pool, data);
        http.createContext("/", server::handle);
        http.setExecutor(pool);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The value for the system property shoebox.server. */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        LocalServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? new File(args[1]) : null);
        System.out.println("Serving the app's hosts on " + server.getUrl() + " (run the app with -Dshoebox.server="
                + server.getUrl() + "); state " + (args.length > 1 ? "in " + args[1] : "in memory"));
    }

    private static final class Call {
        String method, path;
        Map<String, String> query;
        Headers headers;
        Map<String, Wire.Part> form;

        String form(String name) {
            Wire.Part part = form.get(name);
            return part != null ? part.text() : null;
        }
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply text(int status, String text) {
        return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply json(Object value) {
        return new Reply(200, "application/json", Wire.json(value).getBytes(StandardCharsets.UTF_8));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call();
            call.method = exchange.getRequestMethod();
            call.path = exchange.getRequestURI().getPath();
            call.query = Wire.query(exchange.getRequestURI().getRawQuery());
            call.headers = exchange.getRequestHeaders();
            call.form = Wire.multipart(call.headers.getFirst("Content-Type"), Wire.readAll(exchange.getRequestBody()));
            reply = route(call);
        } catch (Exception e) {
            reply = text(500, String.valueOf(e));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply route(Call c) throws IOException {
        if (c.method.equals("GET") && (c.path.startsWith("/images/") || c.path.startsWith("/videos/"))) {
            return media(c);
        }
        synchronized (data) {
            Reply reply;
            if (c.path.equals("/api/create_account") || c.path.equals("/forgot_password")
                    || c.path.equals("/adjust_install_callback") || c.path.equals("/export_oauth_setup")) {
                reply = open(c);
            } else {
                Account account = login(c.headers);
                reply = account == null ? text(401, "unauthorized") : api(c, account);
            }
            data.save();
            return reply;
        }
    }

    private static String[] credentials(Headers headers) {
        String value = headers.getFirst("Authorization");
        if (value == null || !value.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(value.substring(6).trim()), StandardCharsets.ISO_8859_1).split(":", 2);
        return pair.length == 2 ? pair : null;
    }

    private Account login(Headers headers) {
        String[] pair = credentials(headers);
        Account account = pair != null ? data.account(pair[0]) : null;
        return account != null && account.password.equals(pair[1]) ? account : null;
    }

    /** The endpoints that need no account. */
    private Reply open(Call c) throws IOException {
        switch (c.path) {
            case "/api/create_account": {
                String[] pair = credentials(c.headers);
                if (pair == null) {
                    return text(401, "unauthorized");
                }
                if (data.account(pair[0]) != null) {
                    return text(409, "error_email_taken");
                }
                Account a = new Account();
                a.id = Integer.toString(data.nextId++);
                a.email = pair[0];
                a.password = pair[1];
                a.name = c.form("name");
                a.platform = c.form("platform");
                a.installId = c.form("install_id");
                a.created = now();
                data.accounts.put(a.id, a);
                Reply reply = text(200, "true");
                reply.headers.put("X-SbxUserId", a.id);
                return reply;
            }
            case "/forgot_password":
                return data.account(String.valueOf(c.form("email"))) != null ? text(200, "true") : text(404, "false");
            case "/adjust_install_callback":
                data.installs.put(String.valueOf(c.query.get("install_id")), String.valueOf(c.query.get("client_id")));
                return text(200, "true");
            default: {
                // export_oauth_setup is opened in the browser, with the token from generate_export_token
                String token = String.valueOf(c.query.get("export_token"));
                for (Account a : data.accounts.values()) {
                    if (a.exportTokens.containsKey(token)) {
                        return new Reply(200, "text/html; charset=utf-8", ("<html><body><p>Export of " + a.email
                                + " to " + a.exportTokens.get(token) + " is set up.</p></body></html>").getBytes(StandardCharsets.UTF_8));
                    }
                }
                return text(404, "unknown export token");
            }
        }
    }

    private Reply api(Call c, Account a) throws IOException {
        String p = c.path;
        String last = p.substring(p.lastIndexOf('/') + 1);
        switch (c.method + " " + p) {
            case "PATCH /api/update_account": {
                String email = c.form("email");
                if (email != null && data.account(email) != null && data.account(email) != a) {
                    return text(409, "error_email_taken");
                }
                a.name = c.form("name") != null ? c.form("name") : a.name;
                a.email = email != null ? email : a.email;
                a.password = c.form("newPassword") != null ? c.form("newPassword") : a.password;
                return text(200, "true");
            }
            case "POST /api/request_delete":
                for (String key : new ArrayList<>(a.media.keySet())) {
                    data.removeMedia(a, key);
                }
                data.accounts.remove(a.id);
                return text(200, "true");
            case "POST /api/register_device":
                a.devices.put(c.form("unique_id"), c.form("token"));
                return text(200, "true");
            case "POST /api/send_email_invites":
                a.invites.add(c.form("recipients"));
                return text(200, "true");
            case "GET /api/counts": {
                int videos = data.query(a, obj("type", "video")).size();
                return json(obj("total", a.media.size(), "photos", a.media.size() - videos, "videos", videos));
            }
            case "GET /api/user_info":
                a.installId = c.query.getOrDefault("install_id", a.installId);
                return userInfo(a);
            case "GET /api/track_stat":
                a.events.merge("stat:" + c.query.get("name"), 1, Integer::sum);
                return text(200, "true");
            case "GET /api/home_feed_v2":
                return homeFeed(c, a);
            case "GET /api/related_sets":
                return relatedSets(c, a);
            case "GET /api/collection_info": {
                String wanted = c.query.get("collections");
                List<Media> all = data.query(a, Collections.emptyMap());
                Map<String, Object> collections = new LinkedHashMap<>();
                for (String facet : wanted != null ? Arrays.asList(wanted.split(",")) : FACETS) {
                    collections.put(facet, obj("order", facet.endsWith("day") ? "natural" : "recent",
                            "header_format", facet.equals("day") ? "%B %e, %Y" : "%B %Y", "sets", ServerData.facetSets(all, facet)));
                }
                return json(obj("collections", collections));
            }
            case "GET /api/query_media": {
                Map<String, String> filters = new LinkedHashMap<>(c.query);
                int offset = Math.max(0, ServerData.parseInt(filters.remove("offset"), 0));
                int limit = ServerData.parseInt(filters.remove("limit"), Integer.MAX_VALUE);
                List<Media> found = data.query(a, filters);
                Album album = a.albums.get(ServerData.parseInt(filters.get("gallery_id"), -1));
                List<Object> items = new ArrayList<>();
                for (Media m : found.subList(Math.min(offset, found.size()), (int) Math.min((long) offset + Math.max(0, limit), found.size()))) {
                    items.add(mediaJson(a, m, album));
                }
                return json(items);
            }
            case "GET /api/galleries": {
                List<Object> albums = new ArrayList<>();
                for (Album album : a.albums.values()) {
                    albums.add(albumJson(album));
                }
                return json(albums);
            }
            case "POST /api/gallery": {
                Album album = new Album();
                album.id = data.nextId++;
                album.name = c.form("name");
                album.accessKey = data.newKey();
                album.editedAt = now();
                a.albums.put(album.id, album);
                return json(albumJson(album));
            }
            case "POST /api/gallery_medias": {
                Album album = a.albums.get(ServerData.parseInt(c.form("gallery_id"), -1));
                if (album == null) {
                    return text(404, "no such album");
                }
                for (String key : String.valueOf(c.form("keys")).split(",")) {
                    if (a.media.containsKey(key)) {
                        addToAlbum(album, key);
                    }
                }
                return text(200, "true");
            }
            case "POST /api/v2/delete_photo":
            case "POST /api/delete_photos": {
                String keys = c.form(p.endsWith("delete_photo") ? "key" : "keys");
                boolean found = false;
                for (String key : String.valueOf(keys).split(",")) {
                    found |= a.media.containsKey(key);
                    data.removeMedia(a, key);
                }
                return found ? text(200, "true") : text(404, "no such photo");
            }
            case "GET /api/connected_accounts":
                return json(a.facebookUser == null ? Collections.emptyList() : Collections.singletonList(
                        obj("platform", "facebook", "platform_name", "Facebook", "auth_status", "connected")));
            case "POST /api/connect_account":
                if (!"facebook".equals(c.form("platform"))) {
                    return text(400, "unknown platform");
                }
                a.facebookUser = c.form("platform_user_id");
                a.facebookToken = c.form("access_token");
                return text(200, "true");
            case "POST /api/apply_purchase_android": {
                String purchase = String.valueOf(c.form("purchase_data"));
                Matcher product = Pattern.compile("\"productId\"\\s*:\\s*\"([^\"]*)\"").matcher(purchase);
                if (a.purchases.contains(purchase) || !product.find()) {
                    return text(400, "false");
                }
                a.purchases.add(purchase);
                a.purchasedSeconds += VIDEO_HOUR_PRODUCT.equals(product.group(1)) ? 3600 : 0;
                return text(200, "true");
            }
            case "GET /api/generate_export_token": {
                String token = data.newKey();
                a.exportTokens.put(token, String.valueOf(c.query.get("platform")));
                return text(200, token);
            }
            case "GET /api/shouldSend":
                return shouldSend(c, a);
            case "POST /api/upload":
                return upload(c, a);
            case "GET /api/should_send_video":
                return shouldSendVideo(c, a);
            case "POST /api/upload_video":
                return uploadVideo(c, a);
            default:
                break;
        }
        if (c.method.equals("POST") && p.startsWith("/api/track_event/")) {
            a.events.merge(p.substring("/api/track_event/".length()), 1, Integer::sum);
            return text(200, "true");
        }
        if (c.method.equals("GET") && (p.startsWith("/api/story_preview/") || p.startsWith("/api/story/"))) {
            return story(c, a, last, p.startsWith("/api/story/"));
        }
        if (c.method.equals("GET") && p.startsWith("/api/media_info/")) {
            Media m = a.media.get(last);
            return m != null ? json(mediaJson(a, m, null)) : text(404, "no such photo");
        }
        if (c.method.equals("DELETE") && p.startsWith("/api/gallery_media/")) {
            for (Album album : a.albums.values()) {
                if (album.items.remove(last) != null) {
                    album.editedAt = now();
                    return text(200, "true");
                }
            }
            return text(404, "no such album item");
        }
        if (p.startsWith("/api/gallery/")) {
            Album album = a.albums.get(ServerData.parseInt(last, -1));
            if (album == null) {
                return text(404, "no such album");
            }
            if (c.method.equals("PATCH")) {
                album.name = c.form("name");
                album.editedAt = now();
                return text(200, "true");
            }
            if (c.method.equals("DELETE")) {
                a.albums.remove(album.id);
                return text(200, "true");
            }
        }
        return text(404, "not found");
    }

    private Reply userInfo(Account a) {
        int videos = data.query(a, obj("type", "video")).size();
        Map<String, Object> subscription = obj("plan_id", "free", "pro_user", false, "trialing", false, "cancelled", false,
                "delinquent", false, "full_features", false, "joined_date", a.created, "subscription_changed_date", a.created,
                "trial_days_remaining", 0);
        return json(obj("name", a.name, "id", a.id, "count", a.media.size(), "photo_count", a.media.size() - videos,
                "video_count", videos, "has_desktop", false, "max_video_length", MAX_VIDEO_SECONDS,
                "video_time_used", a.videoSecondsUsed(), "video_time_total", FREE_VIDEO_SECONDS + a.purchasedSeconds,
                "subscription", subscription));
    }

    private Map<String, Object> mediaJson(Account a, Media m, Album album) {
        String itemId = null;
        if (album != null) {
            for (Map.Entry<String, String> item : album.items.entrySet()) {
                itemId = item.getValue().equals(m.key) ? item.getKey() : itemId;
            }
        }
        int dupes = 0;
        for (Media other : a.media.values()) {
            dupes += other != m && other.md5.equals(m.md5) ? 1 : 0;
        }
        return obj("key", m.key, "type", m.type, "filename", m.filename, "orig_ext", m.ext, "width", m.width,
                "height", m.height, "date", m.date, "dupe_count", dupes, "gallery_item_id", itemId,
                "video_duration", m.isVideo() ? m.duration : null, "mime_type", m.mime,
                "day", ServerData.facet(m, "day"), "exif", obj());
    }

    private static Map<String, Object> albumJson(Album album) {
        return obj("id", album.id, "name", album.name, "access_key", album.accessKey, "edited_at", album.editedAt);
    }

    private void addToAlbum(Album album, String key) {
        if (!album.items.containsValue(key)) {
            album.items.put(Integer.toString(data.nextId++), key);
            album.editedAt = now();
        }
    }

    /** The account's media by month, newest first: one story each. */
    private Map<String, List<Media>> months(Account a) {
        Map<String, List<Media>> months = new LinkedHashMap<>();
        for (Media m : data.query(a, Collections.emptyMap())) {
            months.computeIfAbsent(ServerData.facet(m, "year_month"), k -> new ArrayList<>()).add(m);
        }
        return months;
    }

    private static List<String> accepted(Call c, String header) {
        String value = c.headers.getFirst(header);
        return value == null || value.isEmpty() ? null : Arrays.asList(value.split(","));
    }

    private Map<String, Object> storyPreview(Account a, String yearMonth, List<Media> media, String layout, List<String> actions) {
        List<Object> items = new ArrayList<>();
        for (Media m : media.subList(0, Math.min(8, media.size()))) {
            items.add(mediaJson(a, m, null));
        }
        Map<String, Object> story = obj("title", ServerData.monthTitle(yearMonth), "layout", layout,
                "story_id", "month-" + yearMonth, "properties", obj(), "reload_if_collection_changes", true,
                "media", obj("items", items));
        if (actions == null || actions.contains("open-story")) {
            story.put("action", "open-story");
        }
        return story;
    }

    private Reply homeFeed(Call c, Account a) {
        List<String> layouts = accepted(c, "X-SBX-ACCEPT-LAYOUT");
        String layout = layouts == null || layouts.contains("rows_preview") ? "rows_preview" : layouts.get(0);
        List<Map.Entry<String, List<Media>>> months = new ArrayList<>(months(a).entrySet());
        int offset = Math.max(0, ServerData.parseInt(c.query.get("offset"), 0));
        int end = (int) Math.min((long) offset + Math.max(0, ServerData.parseInt(c.query.get("count"), 20)), months.size());
        List<Object> stories = new ArrayList<>();
        for (int i = offset; i < end; i++) {
            stories.add(storyPreview(a, months.get(i).getKey(), months.get(i).getValue(), layout, accepted(c, "X-SBX-ACCEPT-ACTION")));
        }
        return json(obj("stories", stories, "has_more", end < months.size()));
    }

    private Reply story(Call c, Account a, String storyId, boolean full) {
        String yearMonth = storyId.startsWith("month-") ? storyId.substring(6) : "";
        List<Media> media = months(a).get(yearMonth);
        if (media == null) {
            return text(404, "no such story");
        }
        if (!full) {
            String layout = c.query.getOrDefault("layout", "rows_preview");
            return json(storyPreview(a, yearMonth, media, layout, accepted(c, "X-SBX-ACCEPT-ACTION")));
        }
        String title = ServerData.monthTitle(yearMonth);
        List<String> layouts = accepted(c, "X-SBX-ACCEPT-LAYOUT");
        List<Object> sections = new ArrayList<>();
        for (String layout : STORY_SECTIONS) {
            if (layouts != null && !layouts.contains(layout)) {
                continue;
            }
            Map<String, Object> section = obj("layout", layout, "properties",
                    layout.equals("heading") ? obj("text", title) : layout.equals("gallery") ? obj("caption", title) : obj());
            if (layout.equals("gallery")) {
                List<Object> items = new ArrayList<>();
                for (Media m : media.subList(0, Math.min(40, media.size()))) {
                    items.add(mediaJson(a, m, null));
                }
                section.put("media", obj("count", media.size(), "truncated", media.size() > items.size(),
                        "query", obj("year_month", yearMonth), "items", items));
            }
            sections.add(section);
        }
        return json(obj("story_id", storyId, "title", title, "sections", sections));
    }

    /** The date sets around the newest item of the given set: its day, month, year and the same day in other years. */
    private Reply relatedSets(Call c, Account a) {
        List<Media> media = data.query(a, c.query);
        List<Object> related = new ArrayList<>();
        if (media.isEmpty()) {
            return json(related);
        }
        Media first = media.get(0);
        String[][] kinds = {{"day", "More from this day"}, {"year_month", "More from this month"},
                {"year", "More from this year"}, {"month_day", "This day in other years"}};
        for (String[] kind : kinds) {
            String value = ServerData.facet(first, kind[0]);
            if (value.equals(c.query.get(kind[0]))) {
                continue;
            }
            Map<String, Object> filters = obj(kind[0], value, "order", kind[0].endsWith("day") ? "natural" : "recent");
            int count = data.query(a, filters).size();
            LocalDateTime t = LocalDateTime.ofEpochSecond(first.date, 0, ZoneOffset.UTC);
            String monthName = t.getMonth().getDisplayName(TextStyle.FULL, Locale.US);
            String title = kind[0].equals("year") ? value : kind[0].equals("year_month") ? monthName + " " + t.getYear()
                    : monthName + " " + t.getDayOfMonth() + (kind[0].equals("day") ? ", " + t.getYear() : "");
            related.add(obj("description", kind[1], "set", obj("count", count, "title", title,
                    "subtitle", count + (count == 1 ? " photo" : " photos"), "header_format", kind[0].equals("day") ? "%B %e, %Y" : "%B %Y",
                    "filters", filters)));
        }
        return json(related);
    }

    private Reply shouldSend(Call c, Account a) {
        String hash = String.valueOf(c.query.get("hash"));
        Media m = data.byHash(a, hash);
        if (c.query.containsKey("gallery_id")) {
            Album album = a.albums.get(ServerData.parseInt(c.query.get("gallery_id"), -1));
            if (album == null) {
                return text(404, "no such album");
            }
            // a photo the account already has goes into the album without a new upload
            if (m != null) {
                addToAlbum(album, m.key);
                return text(200, "false");
            }
            return text(200, "true");
        }
        // a preview is replaced by the full photo later
        return text(200, m != null && !m.preview ? "false" : "true");
    }

    private Reply upload(Call c, Account a) throws IOException {
        Wire.Part image = c.form.get("image");
        Album album = c.form("gallery_id") != null ? a.albums.get(ServerData.parseInt(c.form("gallery_id"), -1)) : null;
        if (image == null || (c.form("gallery_id") != null && album == null)) {
            return text(400, "false");
        }
        String fingerprint = c.form("preview_of_fingerprint");
        String md5 = fingerprint != null ? fingerprint : md5(image.data);
        Media m = data.byHash(a, md5);
        if (m == null || m.preview) {
            m = m != null ? m : newMedia(a, "photo", md5, c, image.filename);
            m.preview = fingerprint != null;
            m.ext = extension(m.filename, "jpg");
            m.mime = m.ext.equals("png") ? "image/png" : "image/jpeg";
            try {
                BufferedImage decoded = ImageIO.read(new ByteArrayInputStream(image.data));
                m.width = decoded != null ? decoded.getWidth() : 0;
                m.height = decoded != null ? decoded.getHeight() : 0;
            } catch (IOException e) {
                m.width = m.height = 0;
            }
            data.putBlob(m.key, image.data);
        }
        if (album != null) {
            addToAlbum(album, m.key);
        }
        return text(200, "true");
    }

    private Reply shouldSendVideo(Call c, Account a) {
        String md5 = String.valueOf(c.query.get("source_video_md5"));
        int seconds = ServerData.parseInt(c.query.get("video_duration"), 0);
        if (data.byHash(a, md5) != null) {
            return text(200, "false");
        }
        if (seconds > MAX_VIDEO_SECONDS) {
            return text(415, "error_video_too_long");
        }
        if (a.videoSecondsUsed() + seconds > FREE_VIDEO_SECONDS + a.purchasedSeconds) {
            return text(409, "error_not_enough_video_time");
        }
        a.videoSeconds.put(md5, seconds);
        return text(200, "true");
    }

    private Reply uploadVideo(Call c, Account a) throws IOException {
        Wire.Part video = c.form.get("video");
        String md5 = c.form("source_video_md5");
        if (video == null || md5 == null) {
            return text(415, "error_invalid_video");
        }
        Media m = data.byHash(a, md5);
        if (m == null) {
            int seconds = a.videoSeconds.getOrDefault(md5, 0);
            if (a.videoSecondsUsed() + seconds > FREE_VIDEO_SECONDS + a.purchasedSeconds) {
                return text(409, "error_not_enough_video_time");
            }
            m = newMedia(a, "video", md5, c, video.filename);
            m.duration = seconds;
            m.ext = "mp4";
            m.mime = "video/mp4";
            data.putBlob(m.key, video.data);
        }
        // the app keeps a key that comes back in place of "true"
        return text(200, m.key);
    }

    private Media newMedia(Account a, String type, String md5, Call c, String partFilename) {
        Media m = new Media();
        m.key = data.newKey();
        m.type = type;
        m.md5 = md5;
        m.sourcePath = c.form("source_path");
        String name = partFilename != null ? partFilename : String.valueOf(m.sourcePath);
        m.filename = name.substring(name.lastIndexOf('/') + 1);
        long created = ServerData.parseInt(c.form("created_at"), -1);
        m.date = created >= 0 ? created : now();
        a.media.put(m.key, m);
        return m;
    }

    /** The image host: /images/<tiny|medium|large|fullscreen>/<key>, /images/download/<key>/<ext>, /videos/<stream|download>/<key>/<ext>. */
    private Reply media(Call c) throws IOException {
        String[] parts = c.path.split("/");
        if (parts.length < 4) {
            return text(404, "not found");
        }
        Media m;
        byte[] bytes;
        synchronized (data) {
            m = data.media(parts[3]);
            bytes = m != null ? data.blob(m.key) : null;
        }
        if (bytes == null) {
            return text(404, "no such photo");
        }
        if (parts[1].equals("videos") || parts[2].equals("download")) {
            return new Reply(200, m.mime, bytes);
        }
        switch (parts[2]) {
            case "tiny":
                return scaled(m, bytes, 100, 0);
            case "medium":
                return scaled(m, bytes, 320, 0);
            case "large":
                return scaled(m, bytes, 1024, 0);
            case "fullscreen":
                // max_size is the byte budget in KB that the app picks by connection speed
                return scaled(m, bytes, 2048, 1024 * ServerData.parseInt(c.query.get("max_size"), 400));
            default:
                return text(404, "not found");
        }
    }

    /** A JPEG no larger than maxSide pixels (and maxBytes when given), or the original bytes when they do not decode. */
    private static Reply scaled(Media m, byte[] bytes, int maxSide, int maxBytes) {
        try {
            BufferedImage source = ImageIO.read(new ByteArrayInputStream(bytes));
            if (source == null) {
                return new Reply(200, m.mime, bytes);
            }
            double scale = Math.min(1.0, (double) maxSide / Math.max(source.getWidth(), source.getHeight()));
            int w = Math.max(1, (int) Math.round(source.getWidth() * scale));
            int h = Math.max(1, (int) Math.round(source.getHeight() * scale));
            BufferedImage target = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = target.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(source, 0, 0, w, h, null);
            g.dispose();
            byte[] jpeg = null;
            for (float quality = 0.85f; jpeg == null || (maxBytes > 0 && jpeg.length > maxBytes && quality > 0.2f); quality -= 0.15f) {
                jpeg = jpeg(target, quality);
            }
            return new Reply(200, "image/jpeg", jpeg);
        } catch (IOException | RuntimeException e) {
            return new Reply(200, m.mime, bytes);
        }
    }

    private static byte[] jpeg(BufferedImage image, float quality) throws IOException {
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(quality);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    private static String extension(String filename, String fallback) {
        int dot = filename.lastIndexOf('.');
        return dot > 0 && dot < filename.length() - 1 ? filename.substring(dot + 1).toLowerCase() : fallback;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
