/*
 * Static file helpers: choosing storage and cache directories, closing streams quietly, copying a
 * stream into a file and turning a content or file Uri into a path. Directory lookups given a null
 * context fall back to AppInfo's stored context.
 */
package com.baidu.appx.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

	/**
	 * External cache first, then internal cache; null when there is no context or neither
	 * directory is available.
	 */
	public static String getCacheDirPath(Context context) {

		String cacheDir = getCacheDir(context, true);
		if (cacheDir == null) {
			cacheDir = getCacheDir(context, false);
		}

		return cacheDir;
	}

	/**
	 * Mounted storage counts, and so does unmounted storage that is not removable; otherwise null.
	 */
	public static String getExternalStorageDir() {

		boolean available = false;
		String appPath = null;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			available = true;
		} else {

			available = false;
		}

		if (!available) {

			available = !Environment
					.isExternalStorageRemovable();
		}
		if (available) {

			appPath = Environment.getExternalStorageDirectory().toString();
		}

		return appPath;
	}

	public static String getCacheDir(Context context, boolean preferExternal) {
		if (context == null) {
			context = AppInfo.getAppContext();
			if (context == null) {
				return null;
			}
		}
		File dir = null;
		if (preferExternal) {
			dir = context.getExternalCacheDir();
		} else {
			dir = context.getCacheDir();
		}
		return (dir == null) ? null : dir.getAbsolutePath();
	}

	/**
	 * Never throws: false for a null stream or a failed close, true otherwise.
	 */
	public static boolean closeQuietly(InputStream stream) {

		if (stream == null) {
			return false;
		}

		try {

			stream.close();

		} catch (Exception e) {
			return false;
		}
		return true;

	}

	public static boolean isExternalStorageMounted() {
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns without doing anything for an empty path or null input and overwrites an existing
	 * file, copying 1 KB at a time; once the output file is open, both streams, including the
	 * caller's input, are closed even if the copy fails.
	 */
	public static void writeStreamToFile(String filePath, InputStream input)
			throws IOException {

		if (filePath == null || filePath.length() == 0 || input == null) {
			return;
		}

		byte[] buffer = new byte[1024];
		int len = 0;
		BufferedInputStream bin = new BufferedInputStream(input);
		FileOutputStream fout = new FileOutputStream(filePath);
		try {
			while ((len = bin.read(buffer)) != -1) {

				fout.write(buffer, 0, len);
			}
		} finally {
			fout.close();
			bin.close();
		}
	}

	/**
	 * Content URIs are looked up through their DATA column and file URIs give their own absolute
	 * path; any other scheme gives null.
	 */
	public static String getFilePathFromUri(Context context, Uri uri) {
		String path = null;
		if ("content".equals(uri.getScheme())) {
			String[] proj = { MediaStore.Images.Media.DATA };
			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri, proj, null, null, null);
			// No cursor, no row or no DATA column gives null.
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnIndex = cursor
							.getColumnIndex(MediaStore.Images.Media.DATA);
					path = columnIndex < 0 ? null : cursor.getString(columnIndex);
				}
				cursor.close();
			}
		} else if ("file".equals(uri.getScheme())) {
			File file = new File(uri.getPath());
			path = file.getAbsolutePath();
		}
		System.out.println("filePath=" + path);

		return path;
	}
}
