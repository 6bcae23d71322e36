/*
 * Fetches a real feed page and a real story from the local server with basic auth, edits the JSON
 * to add the broken or unknown entries the parsers must tolerate, and parses the result through
 * ResponseParser. The two items signed up in setUp fall in one month, and the page built from them
 * yields one month story with two media.
 */
package com.milelix.shoebox.net.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.LocalServerRule;
import com.milelix.shoebox.api.Response;
import com.milelix.shoebox.story.Story;
import com.milelix.shoebox.ui.PhotoAccount;
import java.time.LocalDate;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The feed and story parsers fed what the server answers, and that answer broken the ways the parsers guard. */
@RunWith(AppTestRunner.class)
public class StoryParserTest {
    @Rule public final LocalServerRule server = new LocalServerRule();

    @Before
    public void setUp() throws Exception {
        PhotoAccount.signUp(PhotoAccount.at(LocalDate.of(2019, 3, 5)), PhotoAccount.at(LocalDate.of(2019, 3, 9)));
    }

    /**
     * A raw GET that returns parsed JSON, so the server's answer can be changed before the parsers
     * see it.
     */
    private JSONObject get(String path) throws Exception {
        Request request = new Request.Builder().url(server.get().getUrl() + path)
                .header("Authorization", Credentials.basic("tess@example.com", "secret")).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    @Test
    public void feedPageKeepsTheStoriesBeforeOneWithoutARequiredKey() throws Exception {
        JSONObject page = get("/api/home_feed_v2?offset=0&count=3");
        JSONArray stories = page.getJSONArray("stories");
        // Copies are made through toString so the edits leave the original story intact, and it is
        // appended again after the broken entries.
        JSONObject empty = new JSONObject(stories.getJSONObject(0).toString());
        empty.getJSONObject("media").put("items", new JSONArray());
        JSONObject noId = new JSONObject(stories.getJSONObject(0).toString());
        noId.remove("story_id");
        // The page is now: the server's story, a copy with no media items, a copy with no
        // story_id, then the server's story again.
        stories.put(empty).put(noId).put(stories.getJSONObject(0));
        page.put("has_more", true);

        StoryParser.StoryPage parsed = ResponseParser.parseStoryPage(new Response(200, page.toString().getBytes()));
        // Parsing keeps the two stories before the one with no story_id, the empty copy included,
        // and nothing after it.
        assertEquals(2, parsed.getStories().size());
        assertEquals("month-2019-03", parsed.getStories().get(0).getStoryId());
        // The first story has two actions and the empty copy none; the media list holds only the
        // first story's two items.
        assertEquals(2, parsed.getStories().get(0).getActionCount());
        assertEquals(0, parsed.getStories().get(1).getActionCount());
        assertEquals(2, parsed.getMedia().size());
        // has_more was forced to true above, and a 500 status gives null whatever the body holds.
        assertEquals(true, parsed.hasMore());
        assertNull(ResponseParser.parseStoryPage(new Response(500, page.toString().getBytes())));
    }

    @Test
    public void storySkipsUnknownSectionsAndNeedsItsId() throws Exception {
        JSONObject story = get("/api/story/month-2019-03");
        // Adds a section with a layout the parser does not know.
        story.getJSONArray("sections").put(new JSONObject().put("layout", "poll").put("properties", new JSONObject())
                .put("media", new JSONObject().put("count", 1).put("items", new JSONArray())));
        // a jumbotron's backup_media is optional
        story.getJSONArray("sections").put(new JSONObject().put("layout", Story.JUMBOTRON).put("properties", new JSONObject()));

        StoryDetailParser.StoryDetailResult parsed =
                ResponseParser.parseStoryDetail(new Response(200, story.toString().getBytes()));
        // Two sections were added and four remain, so the poll section is skipped and the bare
        // jumbotron kept, which means the server's story had three sections.
        assertEquals(4, parsed.getStory().sections.size());
        assertEquals(2, parsed.getMedia().size());
        assertEquals(Story.GALLERY, parsed.getStory().sections.get(1).type);
        // Section 1 is a gallery that counts both media.
        assertEquals(2, parsed.getStory().sections.get(1).gallery.photoCount);

        // Without story_id the whole detail is rejected, not just one section.
        story.remove("story_id");
        assertNull(ResponseParser.parseStoryDetail(new Response(200, story.toString().getBytes())));
    }
}
