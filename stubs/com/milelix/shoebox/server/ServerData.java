/*
 * Part of the local server that stands in for the app's servers (see LocalServer): the accounts,
 * their uploaded photos and videos and their albums, with the listings and date facets computed
 * from them. Kept in memory, and saved to a folder when one is given.
 */
package com.milelix.shoebox.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

final class ServerData implements Serializable {
    private static final long serialVersionUID = 1L;

    static final class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        String id, email, password, name, platform, installId, facebookUser, facebookToken;
        long created;
        int purchasedSeconds;
        final Map<String, String> devices = new LinkedHashMap<>();
        final Map<String, Integer> events = new LinkedHashMap<>();
        final List<String> invites = new ArrayList<>();
        final List<String> purchases = new ArrayList<>();
        final Map<String, Media> media = new LinkedHashMap<>();
        final Map<Integer, Album> albums = new LinkedHashMap<>();
        // should_send_video tells the duration, upload_video does not
        final Map<String, Integer> videoSeconds = new HashMap<>();
        final Map<String, String> exportTokens = new LinkedHashMap<>();

        int videoSecondsUsed() {
            int used = 0;
            for (Media m : media.values()) {
                used += m.isVideo() ? m.duration : 0;
            }
            return used;
        }
    }

    static final class Media implements Serializable {
        private static final long serialVersionUID = 1L;
        String key, type, filename, ext, mime, md5, sourcePath;
        // from the photo's EXIF (Images.readExif)
        String make, model, iso;
        Double latitude, longitude;
        long date;
        int width, height, duration;
        boolean preview;

        boolean isVideo() {
            return "video".equals(type);
        }
    }

    static final class Album implements Serializable {
        private static final long serialVersionUID = 1L;
        int id;
        String name, accessKey;
        long editedAt;
        // gallery item id -> media key
        final Map<String, String> items = new LinkedHashMap<>();
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, String> installs = new LinkedHashMap<>();
    int nextId = 1;
    private transient File dir;
    private transient Map<String, byte[]> blobs;
    private transient SecureRandom random;

    static ServerData open(File dir) throws IOException {
        ServerData data = new ServerData();
        File state = dir != null ? new File(dir, "state.bin") : null;
        if (state != null && state.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(state))) {
                data = (ServerData) in.readObject();
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            }
        }
        data.dir = dir;
        data.blobs = new HashMap<>();
        data.random = new SecureRandom();
        if (dir != null) {
            new File(dir, "media").mkdirs();
        }
        return data;
    }

    void save() throws IOException {
        if (dir == null) {
            return;
        }
        File tmp = new File(dir, "state.bin.tmp");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(tmp))) {
            out.writeObject(this);
        }
        Files.move(tmp.toPath(), new File(dir, "state.bin").toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    void putBlob(String key, byte[] bytes) throws IOException {
        if (dir == null) {
            blobs.put(key, bytes);
        } else {
            Files.write(new File(dir, "media/" + key).toPath(), bytes);
        }
    }

    byte[] blob(String key) throws IOException {
        if (dir == null) {
            return blobs.get(key);
        }
        File file = new File(dir, "media/" + key);
        return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
    }

    void removeMedia(Account account, String key) {
        account.media.remove(key);
        for (Album album : account.albums.values()) {
            album.items.values().removeIf(key::equals);
        }
        blobs.remove(key);
        if (dir != null) {
            new File(dir, "media/" + key).delete();
        }
    }

    String newKey() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 20; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    Account account(String email) {
        for (Account a : accounts.values()) {
            if (a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    /** Any account's media: the image host serves by key alone. */
    Media media(String key) {
        for (Account a : accounts.values()) {
            Media m = a.media.get(key);
            if (m != null) {
                return m;
            }
        }
        return null;
    }

    Media byHash(Account account, String md5) {
        for (Media m : account.media.values()) {
            if (md5.equals(m.md5)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The account's media that match every filter (gallery_id, dupe_of_key, type and the facets of
     * facet()), newest first, oldest first for order=natural, shuffled alike on every page for
     * order=random.
     */
    List<Media> query(Account account, Map<String, ?> filters) {
        List<Media> result = new ArrayList<>();
        Album album = null;
        if (filters.containsKey("gallery_id")) {
            album = account.albums.get(parseInt(String.valueOf(filters.get("gallery_id")), -1));
            if (album == null) {
                return result;
            }
        }
        Media dupeOf = account.media.get(String.valueOf(filters.get("dupe_of_key")));
        outer:
        for (Media m : account.media.values()) {
            for (Map.Entry<String, ?> f : filters.entrySet()) {
                String name = f.getKey();
                String value = String.valueOf(f.getValue());
                boolean match;
                if (name.equals("order")) {
                    match = true;
                } else if (name.equals("gallery_id")) {
                    match = album.items.containsValue(m.key);
                } else if (name.equals("dupe_of_key")) {
                    match = dupeOf != null && dupeOf != m && dupeOf.md5.equals(m.md5);
                } else if (name.equals("type")) {
                    match = value.equals(m.type);
                } else {
                    match = value.equals(facet(m, name));
                }
                if (!match) {
                    continue outer;
                }
            }
            result.add(m);
        }
        Object order = filters.get("order");
        Comparator<Media> byDate = Comparator.comparingLong((Media m) -> m.date).thenComparing(m -> m.key);
        result.sort("natural".equals(order) ? byDate : byDate.reversed());
        if ("random".equals(order)) {
            Collections.shuffle(result, new Random(filters.toString().hashCode()));
        }
        return result;
    }

    private static final String[] DAYS = {"Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun"};
    private static final String[] SEASONS = {"Winter", "Spring", "Summer", "Fall"};

    /** The value of a facet for one item (dates in UTC), or null where the server knows none. */
    static String facet(Media m, String facet) {
        LocalDateTime t = LocalDateTime.ofEpochSecond(m.date, 0, ZoneOffset.UTC);
        int month = t.getMonthValue();
        switch (facet) {
            case "year":
                return Integer.toString(t.getYear());
            case "month":
                return Integer.toString(month);
            case "year_month":
                return String.format("%d-%02d", t.getYear(), month);
            case "day":
                return String.format("%d-%02d-%02d", t.getYear(), month, t.getDayOfMonth());
            case "month_day":
                return month + "-" + t.getDayOfMonth();
            case "dow":
                return DAYS[t.getDayOfWeek().getValue() - 1];
            case "season":
                return SEASONS[(month % 12) / 3];
            case "camera_model":
                return m.model;
            default:
                // places would come from the photo's GPS position through a geocoder, which this server does not have
                return null;
        }
    }

    static String monthTitle(String yearMonth) {
        String[] parts = yearMonth.split("-");
        return Month.of(Integer.parseInt(parts[1])).getDisplayName(TextStyle.FULL, Locale.US) + " " + parts[0];
    }

    /** The sets of one facet: {name, count, preview{key}, year, month, day}, newest or largest first. */
    static List<Object> facetSets(List<Media> newestFirst, String facet) {
        Map<String, List<Media>> groups = new LinkedHashMap<>();
        for (Media m : newestFirst) {
            String value = facet(m, facet);
            if (value != null) {
                groups.computeIfAbsent(value, k -> new ArrayList<>()).add(m);
            }
        }
        List<Map.Entry<String, List<Media>>> entries = new ArrayList<>(groups.entrySet());
        boolean dated = facet.equals("year") || facet.equals("year_month") || facet.equals("day");
        if (!dated) {
            entries.sort((a, b) -> b.getValue().size() - a.getValue().size());
        }
        List<Object> sets = new ArrayList<>();
        for (Map.Entry<String, List<Media>> e : entries) {
            Media first = e.getValue().get(0);
            LocalDateTime t = LocalDateTime.ofEpochSecond(first.date, 0, ZoneOffset.UTC);
            Map<String, Object> set = Wire.obj("name", e.getKey(), "count", e.getValue().size(),
                    "preview", Wire.obj("key", first.key));
            if (dated) {
                set.put("year", t.getYear());
            }
            if (facet.equals("year_month") || facet.equals("day")) {
                set.put("month", t.getMonthValue());
            }
            if (facet.equals("day")) {
                set.put("day", t.getDayOfMonth());
            }
            sets.add(set);
        }
        return sets;
    }

    static int parseInt(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (RuntimeException e) {
            return fallback;
        }
    }
}
