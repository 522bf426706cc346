/*
 * Static logging facade that forwards every call to one LogSink picked at class load from
 * HostConfig's debug flag: AsyncLogger when debugging, NoOpLogger otherwise, which drops
 * everything and formats objects as "". AsyncLogger hands each message to its own HandlerThread,
 * which prints it to a log file and to logcat, so callers never wait on file I/O. The log file is
 * created or emptied the first time that thread writes.
 */
package com.baidu.appx.util;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class AppLog {
	public static String TAG = "BdAppX";
	/**
	 * Chosen once when AppLog is first loaded; a later change to debug mode has no effect on this
	 * field.
	 */
	protected static LogSink logger = HostConfig.instance.isDebugMode() ? new AsyncLogger()
			: new NoOpLogger();

	public static void logException(Exception e) {

		logger.logException(e);
	}

	public static void logObject(Object obj) {
		logInfo(formatObject(obj));
	}

	public static void logInfo(String text) {
		logWithTag(TAG, text);
	}

	public static void logWithTag(String tag, String text) {
		logger.logWithTag(tag, text);
	}

	public static String formatObject(Object object) {
		return logger.format(object);
	}

	protected static interface LogSink {
		public void logException(Exception e);

		public void logWithTag(String tag, String text);

		public String format(Object obj);
	}

	/**
	 * Only an object whose class is exactly Intent gets its extras listed, as in the Intent's own
	 * text followed by " { k:1,  } "; subclasses and every other object fall back to toString, and
	 * null gives a placeholder.
	 */
	protected static String describe(Object obj) {
		if (obj == null) {
			return "<null object>";
		}
		if (obj.getClass().equals(Intent.class)) {
			Intent intent = (Intent) obj;
			StringBuilder sb = new StringBuilder();
			sb.append(intent.toString());
			Bundle extras = intent.getExtras();
			if (extras != null) {
				sb.append(" { ");
				for (String key : extras.keySet()) {
					Object objValue = extras.get(key);
					sb.append(key);
					sb.append(":");
					sb.append(String.valueOf(objValue));
					sb.append(", ");
				}
				sb.append(" } ");
			}
			return sb.toString();
		}
		return obj.toString();
	}

	protected static class NoOpLogger implements LogSink {

		@Override
		public void logException(Exception e) {
		}

		@Override
		public void logWithTag(String tag, String text) {
		}

		@Override
		public String format(Object object) {
			return "";
		}
	}

	protected static class AsyncLogger implements LogSink {
		private PrintStream printStream;
		private HandlerThread thread = null;
		private Handler handler = null;
		/**
		 * Set on the first call to createLogFile so the file is opened at most once, even when
		 * opening fails.
		 */
		private boolean fileOpenAttempted = false;

		private String getTimestamp() {
			Context appContext = AppInfo.getAppContext();
			Locale locale = (appContext == null) ? Locale.US : appContext
					.getApplicationContext().getResources().getConfiguration().locale;
			Date stamp = new Date(System.currentTimeMillis());
			String dateFormat = "yyyy-MM-dd HH:mm:ss.SSS  ";
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, locale);
			// Timezone is not set. Default timezone is being used
			return sdf.format(stamp);
		}

		/**
		 * Prefers the external storage root and falls back to the app cache directory, giving a
		 * path such as <root>/<TAG>_Log.txt.
		 */
		private String getLogFilePath() {
			String path = FileUtils.getExternalStorageDir();
			if (path == null || path.length() <= 0) {
				path = FileUtils.getCacheDirPath(null);
			}

			if (!path.endsWith("/")) {

				path += "/";
			}
			path += TAG + "_Log.txt";
			Log.d(TAG, "log file path : " + path);
			return path;
		}

		/**
		 * An existing file is truncated to empty, so each process starts a new log; a failed
		 * creation returns null, as does any call after the first.
		 */
		private File createLogFile() {
			if (fileOpenAttempted) {
				return null;
			}
			fileOpenAttempted = true;
			File logFile = new File(getLogFilePath());

			if (!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					Log.d(TAG, "cannot create log file");
					AppLog.logException(e);
					logFile = null;
				}
			} else {
				try {
					FileWriter fw = new FileWriter(logFile);
					fw.write("");
					fw.flush();
					fw.close();
				} catch (Exception e) {
					Log.d(TAG, "cannot clear log content");
					AppLog.logException(e);
				}
			}

			return logFile;
		}

		public AsyncLogger() {
			printStream = null;
			thread = new HandlerThread(TAG + " LogThread");
			thread.start();
			handler = new Handler(thread.getLooper()) {

				// Runs on the log thread, which is the only caller of getPrintStream, so the file
				// stream is touched from one thread and needs no locking.
				@Override
				public void handleMessage(android.os.Message msg) {

					super.handleMessage(msg);
					if (String.class.isInstance(msg.obj)) {
						String errMsg = (String) msg.obj;
						getPrintStream().println(errMsg);
						Log.d(TAG, errMsg);
					} else if (Exception.class.isInstance(msg.obj)) {
						Exception ex = (Exception) msg.obj;
						ex.printStackTrace(getPrintStream());
						ex.printStackTrace();
					} else {
						Log.w(TAG, "------not support error msg------");
					}
				};
			};
		}

		/**
		 * If the file cannot be opened, this call and every later one write to System.err, since
		 * fileOpenAttempted stays true.
		 */
		private PrintStream getPrintStream() {
			if (printStream == null && !fileOpenAttempted) {
				try {
					printStream = new PrintStream(createLogFile());
				} catch (Exception e) {
					Log.d(TAG, "cannot write log");
					AppLog.logException(e);
					printStream = null;
				}
			}
			return (printStream != null) ? printStream : System.err;
		}

		@Override
		public void logException(Exception e) {
			Message msg = handler.obtainMessage();
			msg.obj = e;
			handler.sendMessage(msg);
		}

		@Override
		public void logWithTag(String tag, String text) {
			// The timestamp is taken on the calling thread, so it records when the call was made,
			// not when the log thread gets to it.
			String execMsg = getTimestamp() + tag + "  " + text;
			Message msg = handler.obtainMessage();
			msg.obj = execMsg;
			handler.sendMessage(msg);
		}

		@Override
		public String format(Object object) {
			return describe(object);
		}

	}

}
