/*
 * Reads story previews and their media from JSON bodies. parsePage handles a page of stories with
 * a has_more flag, and parseStoryResponse handles a single story. Both go through parseStory,
 * which builds a StoryPreview, records its media keys in story.actions and returns the decoded
 * MediaItems alongside for the caller. Results come back through the StoryPage and StoryItem
 * interfaces, backed by small holder classes.
 */
package com.milelix.shoebox.net.parse;

import com.milelix.shoebox.api.Response;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.story.StoryPreview;
import com.milelix.shoebox.net.AppUtils;
import com.milelix.shoebox.net.StoryHelper;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse JSON Story objects
 */
public final class StoryParser {
   public interface StoryPage {
      boolean          hasMore    ();
      List<StoryPreview> getStories ();
      List<MediaItem>   getMedia    ();
   }

   public interface StoryItem {
      StoryPreview getStory ();
      List<MediaItem>  getMedia ();
   }

   static final class StoryPageImpl implements StoryPage {
      private boolean          hasMore;
      private List<StoryPreview> stories;
      private List<MediaItem>   media;

      public StoryPageImpl (List<StoryPreview> stories, List<MediaItem> media, boolean hasMore) {
         this.stories = stories;
         this.media   = media;
         this.hasMore = hasMore;
      }

      @Override public final boolean          hasMore    () { return hasMore; }
      @Override public final List<StoryPreview> getStories () { return stories; }
      @Override public final List<MediaItem>    getMedia   () { return media;   }
   }

   static final class StoryItemImpl implements StoryItem {
      private StoryPreview story;
      private List<MediaItem>  media;

      public StoryItemImpl (StoryPreview story, List<MediaItem> media) {
         this.story = story;
         this.media = media;
      }

      @Override public final StoryPreview getStory () { return story; }
      @Override public final List<MediaItem>  getMedia () { return media; }
   }

   public static StoryItem parseStoryResponse (Response response) {
      // The response must be non-null, and its status code is not checked here, unlike
      // ResponseParser.parseStoryPage.
      String data = bytesToString(response.body);
      if (data == null) return null;
      try {
         return parseStory(new JSONObject(data));
      } catch (JSONException e) {
         AppUtils.logException(e);
         return null;
      }
   }

   /**
    * Returns null only for null bytes. A JSON error is logged, and the page built so far is still
    * returned. has_more is read before the loop, so if the third story fails the page holds the
    * first two and the real has_more; if stories is missing, both lists are empty and hasMore is
    * false.
    */
   static StoryPage parsePage (byte[] dataBytes) {
      String data = bytesToString(dataBytes);
      if (data == null) return null;

      List<StoryPreview>        stories  = new LinkedList<StoryPreview>();
      List<MediaItem>         media    = new LinkedList<MediaItem>();
      boolean                 hasMore  = false;

      try {
         final JSONObject json = new JSONObject(data);
         final JSONArray array = json.getJSONArray("stories");
         hasMore = json.getBoolean("has_more");
         final int count = array.length();
         for (int i = 0; i < count; ++i) {
            StoryItem item = parseStory(array.getJSONObject(i));
            // Media from all stories is merged into one list, while the stories keep server order.
            media.addAll(item.getMedia());
            stories.add(item.getStory());
         }
      } catch (JSONException e) {
         AppUtils.logException(e);
      }

      return new StoryPageImpl(stories, media, hasMore);
   }

   /**
    * title, layout, story_id, properties, reload_if_collection_changes and media are required and
    * throw when missing; action falls back to null through StoryHelper.
    */
   private static StoryItem parseStory (JSONObject json) throws JSONException {
      String title  = json.getString("title");
      String layout = json.getString("layout");
      String action = StoryHelper.optStringOrDefault(json, "action", null);
      String id     = json.getString("story_id");
      JSONObject props = json.getJSONObject("properties");
      boolean reload = json.getBoolean("reload_if_collection_changes");

      StoryPreview story = new StoryPreview(id, title, layout, action, props, reload);

      List<MediaItem> entries  = new LinkedList<MediaItem>();
      JSONObject      mediaSet = json.getJSONObject("media");
      List<MediaItem> items    = parseMediaList(mediaSet);
      for (MediaItem item : items) {
         // Keys follow the server's item order. The same items are returned for the caller to
         // cache.
         story.actions.add(item.key);
         entries.add(item);
      }

      // selection_distribution is copied into parity only when present; otherwise the StoryPreview
      // keeps its own value.
      String parity = StoryHelper.optStringOrDefault(mediaSet, "selection_distribution", null);
      if (parity != null) {
         story.parity = parity;
      }

      return new StoryItemImpl(story, entries);
   }

   /**
    * The list is sized to the item count up front; a non-object element throws and aborts the
    * enclosing story.
    */
   private static List<MediaItem> parseMediaList (JSONObject mediaSet) throws JSONException {
      JSONArray            array = mediaSet.getJSONArray("items");
      final int            count = array.length();
      final List<MediaItem> list = new ArrayList<MediaItem>(count);

      for (int i = 0; i < count; ++i) {
         list.add(ShoeboxData.newMediaItem(array.getJSONObject(i)));
      }

      return list;
   }

   /**
    * Decodes with the platform default charset; null stays null.
    */
   private static String bytesToString (byte[] bytes) {
      return bytes != null ? new String(bytes) : null;
   }
}
