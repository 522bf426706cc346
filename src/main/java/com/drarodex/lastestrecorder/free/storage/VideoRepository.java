/*
 * Lists the videos the media store knows about that sit directly in a "logger" folder at the root
 * of external storage, newest first. getVideos asks the content resolver for every column of the
 * external video collection and walks the cursor row by row. Rows whose file no longer exists or
 * whose parent directory is not recordingsDir are skipped. Each kept row becomes a VideoItem whose
 * duration has been turned into display text by formatVideoLength. A null context, or a null
 * cursor, yields an empty list.
 */
package com.drarodex.lastestrecorder.free.storage;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;

import com.drarodex.lastestrecorder.free.R;
import com.drarodex.lastestrecorder.free.model.VideoItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class VideoRepository {

    private Context context;

    /**
     * Compared with File.equals, which matches path strings, so a file in a subfolder of logger is
     * not listed.
     */
    private static final File recordingsDir =
            new File(Environment.getExternalStorageDirectory().getPath(), "logger");

    public VideoRepository(Context context) {
        this.context = context;
    }

    /**
     * Integer division drops the leftover milliseconds: 65999 ms gives 65 s, which
     * formatElapsedTime shows as 01:05 before it is placed into the video_length string.
     */
    private String formatVideoLength(Context context, long videoLengthMillis) {
        long videoLengthSeconds = videoLengthMillis / 1_000;
        return context.getString(
                R.string.video_length,
                DateUtils.formatElapsedTime(videoLengthSeconds));
    }

    public List<VideoItem> getVideos() {

        List<VideoItem> videos = new ArrayList<>();

        if (context != null) {

            ContentResolver contentResolver = context.getContentResolver();

            Uri collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

            // A null projection returns all columns, and the null selection keeps every row.
            Cursor cursor = contentResolver.query(
                    collection,
                    null,
                    null,
                    null,
                    MediaStore.Video.Media.DATE_MODIFIED + " desc");        // Order the rows newest to oldest
            if (cursor != null) {
                // The finally block closes the cursor even when getColumnIndexOrThrow throws for a
                // missing column.
                try {
                    while (cursor.moveToNext()) {

                        int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        String title = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE));
                        String album = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ALBUM));
                        String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.ARTIST));
                        String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
                        String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE));
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                        File file = new File(path);

                        // Checked before reading duration and size, so skipped rows cost no
                        // further column reads.
                        if (!file.exists() || !file.getParentFile().equals(recordingsDir)) {
                            continue;
                        }

                        long duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                        long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE));

                        VideoItem video = new VideoItem(id, title, album, artist, displayName,
                                mimeType, path, size, formatVideoLength(context, duration));

                        videos.add(video);

                    }
                } finally {
                    cursor.close();
                }
            }
        }

        return videos;
    }
}
