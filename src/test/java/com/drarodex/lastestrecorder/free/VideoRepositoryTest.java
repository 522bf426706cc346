/*
 * Tests VideoRepository against HostMediaStore. Of the rows the store returns, getVideos should
 * keep those whose file exists directly in the logger folder of external storage, in the store's
 * order, and format each duration as minutes and seconds. The file also covers a null context and
 * VideoItem equality.
 */
package com.drarodex.lastestrecorder.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import com.drarodex.lastestrecorder.free.model.VideoItem;
import com.drarodex.lastestrecorder.free.storage.VideoRepository;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRepositoryTest {

    private File logger;

    @Before
    public void setUp() {
        logger = new File(Environment.getExternalStorageDirectory().getPath(), "logger");
        logger.mkdirs();
        HostMediaStore.register();
    }

    @Test
    public void listsRecordingsDirectlyInLoggerWithFormattedLength() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String newest = HostMediaStore.addVideo(1, new File(logger, "b.mp4"), true, 125400);
        // Row 2's file is never created, row 3 sits in a subfolder, and row 4 sits outside logger,
        // so none of the three should be listed.
        HostMediaStore.addVideo(2, new File(logger, "gone.mp4"), false, 1000);
        HostMediaStore.addVideo(3, new File(new File(logger, "sub"), "c.mp4"), true, 1000);
        HostMediaStore.addVideo(4, new File(Environment.getExternalStorageDirectory(), "d.mp4"), true, 1000);
        String older = HostMediaStore.addVideo(5, new File(logger, "a.mp4"), true, 59999);

        List<VideoItem> videos = new VideoRepository(context).getVideos();

        assertEquals(MediaStore.Video.Media.DATE_MODIFIED + " desc", HostMediaStore.sortOrder);
        assertEquals(2, videos.size());
        // HostMediaStore ignores the sort order, so this list order is simply the order the rows
        // were added in.
        assertEquals(newest, videos.get(0).getPath());
        // 125400 ms is 125 whole seconds, which is 2 minutes 5, giving "02:05". 59999 ms drops the
        // fraction and gives 59 seconds, "00:59".
        assertEquals(context.getString(R.string.video_length, "02:05"), videos.get(0).getDuration());
        assertEquals(older, videos.get(1).getPath());
        assertEquals(context.getString(R.string.video_length, "00:59"), videos.get(1).getDuration());
    }

    @Test
    public void nullContextGivesAnEmptyList() {
        assertTrue(new VideoRepository(null).getVideos().isEmpty());
    }

    @Test
    public void videoItemsAreEqualByMimeTypeAndPath() {
        VideoItem a = new VideoItem(1, "a", null, null, "x.mp4", "video/mp4", "/x.mp4", 1, "1");
        VideoItem b = new VideoItem(2, "b", "al", "ar", "y.mp4", "video/mp4", "/x.mp4", 2, "2");
        // Equality uses only MIME type and path: a and b differ in every other field and are still
        // equal, with equal hash codes.
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new VideoItem(1, "a", null, null, "x.mp4", "video/webm", "/x.mp4", 1, "1"));
        assertNotEquals(a, new VideoItem(1, "a", null, null, "x.mp4", "video/mp4", "/z.mp4", 1, "1"));
        assertEquals(new VideoItem(), new VideoItem());
    }
}
