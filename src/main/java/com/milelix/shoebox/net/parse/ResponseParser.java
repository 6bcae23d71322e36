/*
 * Turns Response objects into model values. Each public parse method first requires a non-null
 * response with status 200, then decodes the body with the platform default charset; a failed
 * check or a null body gives null, or false for parseBoolean. The count and list parsers also
 * return null for malformed JSON. List parsers keep one slot per input element and leave null
 * where an element could not be read.
 */
package com.milelix.shoebox.net.parse;

import com.milelix.shoebox.api.Response;
import com.milelix.shoebox.cache.MediaItem;
import com.milelix.shoebox.cache.PhotoSet;
import com.milelix.shoebox.cache.ShoeboxData;
import com.milelix.shoebox.cache.Triple;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ResponseParser {
   public static Triple parseCounts (Response response) {
      if (!isOk(response)) {
         return null;
      }

      byte[] body = response.body;
      String data = body != null ? new String(body) : null;
      if (data != null) {
         final JSONObject json = toJsonObject(data);
         if (json == null) {
            return null;
         }

         try {
            // All three fields must be present and readable as ints, or the whole result is null.
            return new Triple(json.getInt("total"), json.getInt("photos"), json.getInt("videos"));
         } catch (JSONException e) {
            return null;
         }
      }

      return null;
   }

   public static PhotoSet[] parsePhotoSets (Response response) {
      if (!isOk(response)) {
         return null;
      }

      PhotoSet[] sets = null;
      byte[] body = response.body;
      String data = body != null ? new String(body) : null;
      if (data != null) {
         final JSONArray array = toJsonArray(data);
         if (array == null) {
            return null;
         }
         // Example: an input of [valid, malformed] yields [set, null], keeping positions aligned
         // with the input array.
         sets = new PhotoSet[array.length()];
         for (int i = 0; i < sets.length; ++i) {
            try {
               final JSONObject set  = array.getJSONObject(i);
               final String    name = set.getString("description");
               sets[i] = ShoeboxData.parseSet(set.getJSONObject("set"), name);
            } catch (JSONException e) {
               // set failed to deserialize in this instance
               sets[i] = null;
            }
            // Gives other threads a chance to run between elements during long lists.
            Thread.yield();
         }
      }
      return sets;
   }

   public static MediaItem[] parseMediaIndex (Response response) {
      if (!isOk(response)) {
         return null;
      }

      MediaItem[] indexItems = null;

      byte[] body = response.body;
      String data = body != null ? new String(body) : null;
      if (data != null) {
         JSONArray array = toJsonArray(data);
         if (array == null) {
            return null;
         }
         indexItems = new MediaItem[array.length()];
         for (int i = 0; i < indexItems.length; ++i) {
            try {
               MediaItem item = ShoeboxData.newMediaItem(array.getJSONObject(i));
               indexItems[i] = item;
            } catch (JSONException e) {
               // item failed to deserialize in this instance
               indexItems[i] = null;
            }
            Thread.yield();
         }
      }

      return indexItems;
   }

   public static MediaItem parseMedia (Response response, MediaItem existing) {
      if (!isOk(response)) {
         return null;
      }

      MediaItem media = null;
      byte[]    body  = response.body;
      String    data  = body != null ? new String(body) : null;
      if (data != null) {
         JSONObject photoObj = toJsonObject(data);
         // With no existing item a new one is built. Otherwise existing is updated in place and
         // returned only when update returns true; false gives null.
         if (existing == null) {
            media = ShoeboxData.newMediaItem(photoObj);
         } else {
            if (existing.update(photoObj)) {
               media = existing;
            }
         }
      }

      return media;
   }

   /**
    * Any exception while parsing becomes null, so callers must check the result.
    */
   public static JSONObject toJsonObject (String s) {
      JSONObject object = null;
      try {
         object = new JSONObject(s);
      } catch (Exception e) {
         // swallow and return null
      }
      return object;
   }

   public static JSONArray toJsonArray (String s) {
      JSONArray array = null;
      try {
         array = new JSONArray(s);
      } catch (Exception e) {
         // swallow and return null
      }
      return array;
   }

   public static boolean parseBoolean (Response response) {
      if (!isOk(response)) {
         return false;
      }

      byte[] body = response.body;
      String data = body != null ? new String(body) : null;

      // Only the exact body text true counts; "True" or "true" with trailing whitespace gives
      // false.
      return "true".equals(data);
   }

   public static StoryDetailParser.StoryDetailResult parseStoryDetail (Response response) {
      if (!isOk(response)) {
         return null;
      }

      return StoryDetailParser.parseStoryDetail(response);
   }

   public static StoryParser.StoryPage parseStoryPage (Response response) {
      if (!isOk(response)) {
         return null;
      }

      return StoryParser.parsePage(response.body);
   }

   /**
    * Only status 200 counts as success; other 2xx codes such as 204 are treated as failures.
    */
   public static boolean isOk (Response response) {
      return response != null && response.statusCode == 200;
   }
}
