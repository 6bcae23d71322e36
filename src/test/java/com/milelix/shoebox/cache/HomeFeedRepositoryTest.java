/*
 * Feeds HomeFeedRepository one parsed feed page through its sync listener and checks what reaches
 * the listener. A story with an empty media list is not shown, the repository's offset still
 * advances past both parsed stories, and a repeated answer for the old offset is dropped.
 */
package com.milelix.shoebox.cache;

import static org.junit.Assert.assertEquals;

import com.milelix.shoebox.AppTestRunner;
import com.milelix.shoebox.api.Response;
import com.milelix.shoebox.net.parse.ResponseParser;
import com.milelix.shoebox.story.StoryPreview;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class HomeFeedRepositoryTest {
    /**
     * Builds one story in the feed's JSON shape; items is the raw content of its media array, so
     * an empty string gives a story with no photos.
     */
    private static String story(String id, String items) {
        return "{\"title\":\"" + id + "\",\"layout\":\"rows_preview\",\"story_id\":\"" + id + "\",\"properties\":{},"
                + "\"reload_if_collection_changes\":true,\"action\":\"open-story\",\"media\":{\"items\":[" + items + "]}}";
    }

    @Test
    public void pageDropsStoriesWithoutPhotosAndLateAnswersAreIgnored() {
        List<StoryPreview> shown = new ArrayList<>();
        HomeFeedRepository feed = new HomeFeedRepository(new HomeFeedRepository.HomeFeedListener() {
            public void onItemsLoaded(List<? extends StoryPreview> items) { shown.addAll(items); }
            public void onStoryPreviewChanged(StoryPreview oldItem, StoryPreview newItem) {}
            public void onRefreshComplete() {}
            public void onEmpty() {}
            public void onEndReached() {}
            public void onLoadStarted() {}
        }, DataManager.getInstance(RuntimeEnvironment.getApplication()));
        String page = "{\"has_more\":true,\"stories\":[" + story("month-2019-03", "{\"key\":\"k1\",\"type\":\"photo\"}")
                + "," + story("month-2019-02", "") + "]}";
        // The real parser keeps the empty story, so dropping it is left to the repository.
        List<StoryPreview> stories = ResponseParser.parseStoryPage(new Response(200, page.getBytes())).getStories();

        // Answers a request at offset 0 for 3 stories with the two parsed stories.
        feed.syncListener.onHomefeedUpdate(0, 3, stories, true, false);
        assertEquals(1, shown.size());
        assertEquals("month-2019-03", shown.get(0).getStoryId());
        // the offset moves past the dropped story too, so an answer for offset 0 is now stale
        assertEquals(2, feed.offset);
        // The same answer again: its offset of 0 no longer matches feed.offset of 2, so nothing
        // more is shown.
        feed.syncListener.onHomefeedUpdate(0, 3, stories, true, false);
        assertEquals(1, shown.size());
    }
}
