package com.drarodex.lastestrecorder.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.drarodex.lastestrecorder.free.model.VideoItem;
import com.drarodex.lastestrecorder.free.storage.VideoRepository;

import java.io.File;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoRepositoryTest {

    /** The host's MediaStore: answers the video query with the rows a test made. */
    public static class MediaProvider extends ContentProvider {
        static MatrixCursor rows;
        static String sortOrder;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            sortOrder = order;
            return rows;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private File logger;

    @Before
    public void setUp() {
        logger = new File(Environment.getExternalStorageDirectory().getPath(), "logger");
        logger.mkdirs();
        MediaProvider.rows = new MatrixCursor(new String[] {
                MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE });
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
    }

    private String addRow(int id, File file, boolean create, int durationMs) throws Exception {
        if (create) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        MediaProvider.rows.addRow(new Object[] { id, "t" + id, "album", "artist", file.getName(),
                "video/mp4", file.getPath(), durationMs, 1000L + id });
        return file.getPath();
    }

    @Test
    public void listsRecordingsDirectlyInLoggerWithFormattedLength() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String newest = addRow(1, new File(logger, "b.mp4"), true, 125400);
        addRow(2, new File(logger, "gone.mp4"), false, 1000);
        addRow(3, new File(new File(logger, "sub"), "c.mp4"), true, 1000);
        addRow(4, new File(Environment.getExternalStorageDirectory(), "d.mp4"), true, 1000);
        String older = addRow(5, new File(logger, "a.mp4"), true, 59999);

        List<VideoItem> videos = new VideoRepository(context).getVideos();

        assertEquals(MediaStore.Video.Media.DATE_MODIFIED + " desc", MediaProvider.sortOrder);
        assertEquals(2, videos.size());
        assertEquals(newest, videos.get(0).getPath());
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
        assertEquals(a, b);
        assertEquals(a.hashCode(), b.hashCode());
        assertNotEquals(a, new VideoItem(1, "a", null, null, "x.mp4", "video/webm", "/x.mp4", 1, "1"));
        assertNotEquals(a, new VideoItem(1, "a", null, null, "x.mp4", "video/mp4", "/z.mp4", 1, "1"));
        assertEquals(new VideoItem(), new VideoItem());
    }
}
