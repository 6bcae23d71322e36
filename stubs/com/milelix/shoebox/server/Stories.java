/*
 * Part of the local server that stands in for the app's servers (see LocalServer): the JSON of
 * media items, and the home feed, stories, related sets and date facets built from an account's
 * uploads. A story is one month of photos, newest month first.
 */
package com.milelix.shoebox.server;

import com.milelix.shoebox.server.ServerData.Account;
import com.milelix.shoebox.server.ServerData.Album;
import com.milelix.shoebox.server.ServerData.Media;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static com.milelix.shoebox.server.Wire.obj;

final class Stories {
    private static final List<String> FACETS = Arrays.asList("year", "month", "year_month", "day", "month_day", "dow", "season", "camera_model");
    private static final List<String> SECTIONS = Arrays.asList("heading", "gallery", "timeline_link");

    private Stories() {
    }

    /** A media item as the app's MediaItem reads it; gallery_item_id when listed from an album. */
    static Map<String, Object> mediaJson(Account a, Media m, Album album) {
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
                "day", ServerData.facet(m, "day"), "latitude", m.latitude, "longitude", m.longitude,
                "exif", obj("make", m.make, "model", m.model, "iso", m.iso));
    }

    /** The account's media by month, newest first: one story each. */
    private static Map<String, List<Media>> months(ServerData data, Account a) {
        Map<String, List<Media>> months = new LinkedHashMap<>();
        for (Media m : data.query(a, Collections.emptyMap())) {
            months.computeIfAbsent(ServerData.facet(m, "year_month"), k -> new ArrayList<>()).add(m);
        }
        return months;
    }

    private static Map<String, Object> preview(Account a, String yearMonth, List<Media> media, String layout, List<String> actions) {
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

    /** layouts and actions: what the app accepts (null = anything). */
    static Map<String, Object> homeFeed(ServerData data, Account a, int offset, int count, List<String> layouts, List<String> actions) {
        String layout = layouts == null || layouts.contains("rows_preview") ? "rows_preview" : layouts.get(0);
        List<Map.Entry<String, List<Media>>> months = new ArrayList<>(months(data, a).entrySet());
        int start = Math.max(0, offset);
        int end = (int) Math.min((long) start + Math.max(0, count), months.size());
        List<Object> stories = new ArrayList<>();
        for (int i = start; i < end; i++) {
            stories.add(preview(a, months.get(i).getKey(), months.get(i).getValue(), layout, actions));
        }
        return obj("stories", stories, "has_more", end < months.size());
    }

    /** The story's preview in the given layout, or its sections when full; null for an unknown story. */
    static Map<String, Object> story(ServerData data, Account a, String storyId, boolean full, String layout,
            List<String> layouts, List<String> actions) {
        String yearMonth = storyId.startsWith("month-") ? storyId.substring(6) : "";
        List<Media> media = months(data, a).get(yearMonth);
        if (media == null) {
            return null;
        }
        if (!full) {
            return preview(a, yearMonth, media, layout != null ? layout : "rows_preview", actions);
        }
        String title = ServerData.monthTitle(yearMonth);
        List<Object> sections = new ArrayList<>();
        for (String kind : SECTIONS) {
            if (layouts != null && !layouts.contains(kind)) {
                continue;
            }
            // the heading describes the gallery section that follows it
            Map<String, Object> section = obj("layout", kind, "properties", kind.equals("heading")
                    ? obj("text", title, "describes_section_id", sections.size() + 1)
                    : kind.equals("gallery") ? obj("caption", title) : obj());
            if (kind.equals("gallery")) {
                List<Object> items = new ArrayList<>();
                for (Media m : media.subList(0, Math.min(40, media.size()))) {
                    items.add(mediaJson(a, m, null));
                }
                section.put("media", obj("count", media.size(), "truncated", media.size() > items.size(),
                        "query", obj("year_month", yearMonth), "items", items));
            }
            sections.add(section);
        }
        return obj("story_id", storyId, "title", title, "sections", sections);
    }

    /** The date sets around the newest item of the given set: its day, month, year and the same day in other years. */
    static List<Object> relatedSets(ServerData data, Account a, Map<String, String> setFilters) {
        List<Media> media = data.query(a, setFilters);
        List<Object> related = new ArrayList<>();
        if (media.isEmpty()) {
            return related;
        }
        Media first = media.get(0);
        LocalDateTime t = LocalDateTime.ofEpochSecond(first.date, 0, ZoneOffset.UTC);
        String monthName = t.getMonth().getDisplayName(TextStyle.FULL, Locale.US);
        String[][] kinds = {{"day", "More from this day"}, {"year_month", "More from this month"},
                {"year", "More from this year"}, {"month_day", "This day in other years"}};
        for (String[] kind : kinds) {
            String value = ServerData.facet(first, kind[0]);
            if (value.equals(setFilters.get(kind[0]))) {
                continue;
            }
            Map<String, Object> filters = obj(kind[0], value, "order", order(kind[0]));
            int count = data.query(a, filters).size();
            String title = kind[0].equals("year") ? value : kind[0].equals("year_month") ? monthName + " " + t.getYear()
                    : monthName + " " + t.getDayOfMonth() + (kind[0].equals("day") ? ", " + t.getYear() : "");
            related.add(obj("description", kind[1], "set", obj("count", count, "title", title,
                    "subtitle", count + (count == 1 ? " photo" : " photos"), "header_format", headerFormat(kind[0]),
                    "filters", filters)));
        }
        return related;
    }

    /** {collections: {facet: {order, header_format, sets}}} for the wanted facets (null = all it knows). */
    static Map<String, Object> collectionInfo(ServerData data, Account a, String wanted) {
        List<Media> all = data.query(a, Collections.emptyMap());
        Map<String, Object> collections = new LinkedHashMap<>();
        for (String facet : wanted != null ? Arrays.asList(wanted.split(",")) : FACETS) {
            collections.put(facet, obj("order", order(facet), "header_format", headerFormat(facet),
                    "sets", ServerData.facetSets(all, facet)));
        }
        return obj("collections", collections);
    }

    // a day is listed oldest first, the rest newest first (ServerData.query)
    private static String order(String facet) {
        return facet.endsWith("day") ? "natural" : "recent";
    }

    private static String headerFormat(String facet) {
        return facet.equals("day") ? "%B %e, %Y" : "%B %Y";
    }
}
