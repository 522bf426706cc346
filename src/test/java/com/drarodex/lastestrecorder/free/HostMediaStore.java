/*
 * Plays the device's MediaStore for tests. register installs this provider under the MediaStore
 * authority with an empty cursor, and addVideo appends rows to it. query returns that same cursor
 * whatever its URI, projection or selection, and records only the sort order. The state is static,
 * so register must run before addVideo, and it resets the rows for each test.
 */
package com.drarodex.lastestrecorder.free;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.robolectric.Robolectric;

/**
 * The host's MediaStore in tests: answers the video query with the rows that were added.
 */
public class HostMediaStore extends ContentProvider {
    static MatrixCursor rows;
    static String sortOrder;

    /** Registers the provider for the MediaStore authority with no rows. */
    public static void register() {
        // The columns are in the order addVideo fills them. A new cursor drops any rows from an
        // earlier test.
        rows = new MatrixCursor(new String[] {
                MediaStore.Video.Media._ID, MediaStore.Video.Media.TITLE, MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.ARTIST, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.MIME_TYPE, MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE });
        Robolectric.buildContentProvider(HostMediaStore.class).create(MediaStore.AUTHORITY);
    }

    /** Adds a row for the file, creating the file first when asked. */
    public static String addVideo(int id, File file, boolean create, int durationMs) throws Exception {
        if (create) {
            file.getParentFile().mkdirs();
            // With create false the row points at a file that does not exist, so tests can check
            // how missing files are handled.
            file.createNewFile();
        }
        rows.addRow(new Object[] { id, "t" + id, "album", "artist", file.getName(),
                "video/mp4", file.getPath(), durationMs, 1000L + id });
        return file.getPath();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        // The sort order is kept so a test can check what the caller asked for; the rows come back
        // in the order they were added.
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
