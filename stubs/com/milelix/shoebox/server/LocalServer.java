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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.milelix.shoebox.server.Wire.obj;

public final class LocalServer {
    // the app's own fallback text for a new account's video time is "15 minutes"
    private static final int FREE_VIDEO_SECONDS = 15 * 60;
    // the app's default for max_video_length
    private static final int MAX_VIDEO_SECONDS = 180;
    // the one in-app product the app sells: an hour of video backup time
    private static final String VIDEO_HOUR_PRODUCT = "videobackuptime1hr";
    // an account is avid after more launches than the app's own bar for asking a rating (HomeScreenActivity)
    private static final int AVID_LAUNCHES = 5;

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
                return json(Stories.homeFeed(data, a, ServerData.parseInt(c.query.get("offset"), 0),
                        ServerData.parseInt(c.query.get("count"), 20), accepted(c, "X-SBX-ACCEPT-LAYOUT"), accepted(c, "X-SBX-ACCEPT-ACTION")));
            case "GET /api/related_sets":
                return json(Stories.relatedSets(data, a, c.query));
            case "GET /api/collection_info":
                return json(Stories.collectionInfo(data, a, c.query.get("collections")));
            case "GET /api/query_media": {
                Map<String, String> filters = new LinkedHashMap<>(c.query);
                int offset = Math.max(0, ServerData.parseInt(filters.remove("offset"), 0));
                int limit = ServerData.parseInt(filters.remove("limit"), Integer.MAX_VALUE);
                List<Media> found = data.query(a, filters);
                Album album = a.albums.get(ServerData.parseInt(filters.get("gallery_id"), -1));
                List<Object> items = new ArrayList<>();
                for (Media m : found.subList(Math.min(offset, found.size()), (int) Math.min((long) offset + Math.max(0, limit), found.size()))) {
                    items.add(Stories.mediaJson(a, m, album));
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
                return json(obj("export_token", token));
            }
            case "GET /api/export_list": {
                // one media item a line, with its size in bytes; a copy of an earlier line's photo is a duplicate
                StringBuilder lines = new StringBuilder();
                Set<String> listed = new HashSet<>();
                for (Media m : data.query(a, Collections.emptyMap())) {
                    Map<String, Object> item = Stories.mediaJson(a, m, null);
                    byte[] blob = data.blob(m.key);
                    item.put("size", blob != null ? blob.length : 0);
                    item.put("duplicate", !listed.add(m.md5));
                    lines.append(Wire.json(item)).append('\n');
                }
                return text(200, lines.toString());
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
            Map<String, Object> story = Stories.story(data, a, last, p.startsWith("/api/story/"), c.query.get("layout"),
                    accepted(c, "X-SBX-ACCEPT-LAYOUT"), accepted(c, "X-SBX-ACCEPT-ACTION"));
            return story != null ? json(story) : text(404, "no such story");
        }
        if (c.method.equals("GET") && p.startsWith("/api/media_info/")) {
            Media m = a.media.get(last);
            return m != null ? json(Stories.mediaJson(a, m, null)) : text(404, "no such photo");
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
                "avid", a.events.getOrDefault("stat:launch", 0) > AVID_LAUNCHES,
                "video_time_used", a.videoSecondsUsed(), "video_time_total", FREE_VIDEO_SECONDS + a.purchasedSeconds,
                "subscription", subscription));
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

    private static List<String> accepted(Call c, String header) {
        String value = c.headers.getFirst(header);
        return value == null || value.isEmpty() ? null : Arrays.asList(value.split(","));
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
            int[] size = Images.size(image.data);
            m.width = size[0];
            m.height = size[1];
            data.putBlob(m.key, image.data);
            Images.readExif(m, image.data);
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
        byte[] scaled;
        switch (parts[2]) {
            case "tiny":
                scaled = Images.scaled(bytes, 100, 0);
                break;
            case "medium":
                scaled = Images.scaled(bytes, 320, 0);
                break;
            case "large":
                scaled = Images.scaled(bytes, 1024, 0);
                break;
            case "fullscreen":
                // max_size is the byte budget in KB that the app picks by connection speed
                scaled = Images.scaled(bytes, 2048, 1024 * ServerData.parseInt(c.query.get("max_size"), 400));
                break;
            default:
                return text(404, "not found");
        }
        // bytes that do not decode (a video's key) go out as they are
        return scaled != null ? new Reply(200, "image/jpeg", scaled) : new Reply(200, m.mime, bytes);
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
