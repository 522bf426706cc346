/*
 * Tests that AppLog writes lines and exception traces to a log file in external storage only when
 * debug mode is on. Debug mode is switched here through the loggable level of the log tag. After
 * changing that switch, each test installs a sink with pickSinkByRule, and restore puts back the
 * sink that was in place when the test was constructed.
 */
package com.baidu.appx.util;

import static org.junit.Assert.*;

import android.content.Intent;
import android.util.Log;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppLogTest {

	private final AppLog.LogSink loaded = AppLog.logger;
	private final File file = new File(FileUtils.getExternalStorageDir(), "BdAppX_Log.txt");

	@After
	public void restore() {
		AppLog.logger = loaded;
	}

	// the sink AppLog's class-load rule picks for the current debug switch
	private static void pickSinkByRule() {
		AppLog.logger = HostConfig.instance.isDebugMode() ? new AppLog.AsyncLogger() : new AppLog.NoOpLogger();
	}

	private String awaitLog(String last) throws Exception {
		String text = "";
		// Polls the file every 20 ms for up to 10 seconds until it contains last. On timeout it
		// returns whatever was read, so the failure shows up in the caller's assertion with the
		// text.
		for (long end = System.currentTimeMillis() + 10000; !text.contains(last) && System.currentTimeMillis() < end; Thread.sleep(20)) {
			text = file.exists() ? new String(Files.readAllBytes(file.toPath())) : "";
		}
		return text;
	}

	@Test
	public void debugModeWritesLinesAndExceptionsToTheLogFileOtherwiseNothing() throws Exception {
		assertFalse(HostConfig.instance.isDebugMode());
		pickSinkByRule();
		AppLog.logInfo("dropped line");
		AppLog.logException(new IllegalStateException("dropped"));
		assertEquals("", AppLog.formatObject("x"));
		assertFalse(file.exists());

		// Making the tag loggable at DEBUG is what turns isDebugMode to true for the second half.
		ShadowLog.setLoggable("BdAppX", Log.DEBUG);
		assertTrue(HostConfig.instance.isDebugMode());
		pickSinkByRule();
		AppLog.logInfo("hello log");
		AppLog.logException(new IllegalStateException("boom"));
		// Waits for a stack-frame line, so the whole exception trace is in the file before it is
		// checked.
		String text = awaitLog("\tat ");
		assertTrue(text, text.contains("BdAppX  hello log\njava.lang.IllegalStateException: boom\n"));
		assertFalse(text.contains("dropped"));
	}

	@Test
	public void asyncLoggerTruncatesOldLogAndDescribesObjects() throws Exception {
		Files.write(file.toPath(), "old run\n".getBytes());
		ShadowLog.setLoggable("BdAppX", Log.DEBUG);
		pickSinkByRule();
		AppLog.logObject(new Intent("act.X").putExtra("k", 5).putExtra("n", (String) null));
		AppLog.logObject(null);
		String text = awaitLog("<null object>");
		// The earlier file content must be gone, so the sink starts the file anew rather than
		// appending to it.
		assertFalse(text, text.contains("old run"));
		assertTrue(text, text.contains("act.X") && text.contains(" { k:5, n:null,  } "));
	}
}
