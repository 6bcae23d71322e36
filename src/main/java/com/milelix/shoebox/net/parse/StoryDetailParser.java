/*
 * Builds a Story, plus a flat list of every MediaItem its sections reference, from one JSON body.
 * parseStoryDetail reads the id and title. parseSections then turns each section into a Section
 * chosen by its layout and attaches a Gallery built by parseMediaSet, which also appends that
 * gallery's items to the shared media list. Any missing required field throws JSONException, which
 * is logged and turns the whole result into null.
 */
package com.milelix.shoebox.net.parse;

import com.milelix.shoebox.api.Response;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.story.Gallery;
import com.milelix.shoebox.story.GallerySection;
import com.milelix.shoebox.story.HeadingSection;
import com.milelix.shoebox.story.JumbotronSection;
import com.milelix.shoebox.story.Section;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.story.TimelineLinkSection;
import com.milelix.shoebox.net.AppUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parse a Story model object with its sections and media.
 */
public final class StoryDetailParser {
   public interface StoryDetailResult {
      Story         getStory ();
      List<MediaItem> getMedia ();
   }

   final static class StoryDetailResultImpl implements StoryDetailResult {
      private Story         story;
      private List<MediaItem> media;

      public StoryDetailResultImpl (Story story, List<MediaItem> media) {
         this.story = story;
         this.media = media;
      }

      @Override public final Story          getStory () { return story; }
      @Override public final List<MediaItem> getMedia () { return media; }
   }

   public static StoryDetailResult parseStoryDetail (Response response) {
      byte[] body = response.body;
      // The response must be non-null; a null body returns null before any parsing.
      if (body == null) return null;
      String data = new String(body);

      final List<MediaItem> media = new LinkedList<MediaItem>();

      try {
         final JSONObject json = new JSONObject(data);
         final String id       = json.getString("story_id");
         final String title    = json.getString("title");
         final Story  story    = new Story(id, title);
         parseSections(story, media, json.getJSONArray("sections"));
         return new StoryDetailResultImpl(story, media);
      } catch (JSONException e) {
         AppUtils.logException(e);
      }

      return null;
   }

   private static void parseSections (Story story, List<MediaItem> media, JSONArray sections) throws JSONException {
      // Sections are collected here and added to the story only after every entry parsed, in
      // server order.
      final List<Section> sectionList = new LinkedList<Section>();
      for (int i = 0, c = sections.length(); i < c; ++i) {
         final JSONObject section = sections.getJSONObject(i);
         final String     layout  = section.getString("layout");
         final JSONObject props   = section.getJSONObject("properties");
         Section result = null;
         // Layouts other than these four produce no Section and are skipped together with their
         // media.
         switch (layout) {
            case "heading":
               result = new HeadingSection(layout, props);
               break;

            case "jumbotron_v2":
               // Backup media is parsed with a null list, so its items are not added to the
               // returned media.
               Gallery backup = props.optJSONObject("backup_media") == null ? null : parseMediaSet(props.optJSONObject("backup_media"), null);
               result = new GallerySection(layout, backup, props);
               break;

            case "gallery":
               result = new GallerySection(layout, null, props);
               break;

            case "timeline_link":
               result = new TimelineLinkSection(layout, props);
               break;
         }

         if (result != null) {
            // The media reference is optional; when present, its items join the shared list and
            // its gallery is assigned after construction.
            final JSONObject setRef = section.optJSONObject("media");
            if (setRef != null) {
               final Gallery gallery = parseMediaSet(setRef, media);
               result.gallery = gallery;
            }
            sectionList.add(result);
         }
      }

      story.sections.addAll(sectionList);
   }

   private static Gallery parseMediaSet (JSONObject section, List<MediaItem> mediaList) throws JSONException {
      // count is required, while truncated defaults to false when absent.
      final int      count      = section.getInt("count");
      boolean        truncated  = section.optBoolean("truncated");
      final Gallery  gallery    = new Gallery(count, truncated);

      final JSONObject query = section.optJSONObject("query");
      if (query != null) {
         for (Iterator<String> it = query.keys(); it.hasNext();) {
            final String key   = it.next();
            final String value = query.getString(key);
            gallery.metadata.put(key, value);
         }
      }

      final JSONArray items   = section.getJSONArray("items");
      // Each item is added to mediaList when one is given, and its key to the gallery, in server
      // order; a non-object element throws and aborts the whole story.
      for (int j = 0, d = items.length(); j < d; ++j) {
         final MediaItem item = ShoeboxData.newMediaItem(items.getJSONObject(j));
         if (mediaList != null) {
            mediaList.add(item);
         }
         gallery.addPhoto(item.key);
      }
      return gallery;
   }
}
