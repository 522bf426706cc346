/*
 * Tests HttpConnection's retries and its mapping of failures to error codes against the test
 * server, with connectivity set through Robolectric's ConnectivityManager shadow. connection
 * builds a request with a fixed URL and body and no headers, sets the retry delay and a callback
 * that stores the error, then starts it. assertFails waits for that error and checks its code and
 * message.
 */
package com.baidu.appx.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;

import adserver.AdServer;
import com.baidu.appx.AdTestHost;
import com.baidu.appx.model.AdError;
import com.baidu.appx.protocol.ProtocolDataReceiver;
import com.baidu.appx.util.AppInfo;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest {
	private AdServer server;
	private ConnectivityManager connectivity;
	private volatile AdError error;

	@Before
	public void setUp() {
		AppInfo.setContext(RuntimeEnvironment.getApplication());
		connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(AdTestHost.wifi());
		server = AdServer.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private HttpConnection connection(final String url, final byte[] body, int retryDelay) {
		HttpConnection connection = new HttpConnection(new HttpRequest() {
			public String getUrl() {
				return url;
			}

			public byte[] encode() {
				return body;
			}

			public HashMap<String, String> getHeaders() {
				return null;
			}
		}, new ProtocolDataReceiver());
		connection.retryDelay = retryDelay;
		connection.callback = (c, e, result) -> error = e;
		// The error is cleared before start so that assertFails waits for this connection's error,
		// not one left over from an earlier call.
		error = null;
		connection.start();
		return connection;
	}

	private void assertFails(int code, String message) throws InterruptedException {
		AdTestHost.await(() -> error != null);
		assertEquals(code, error.code);
		assertEquals(message, error.message);
	}

	@Test
	public void triesThreeTimesRetryDelayApart() throws Exception {
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		connection(server.baseUrl() + "/missing", new byte[1], 700);
		for (int attempt = 1; attempt < 3; attempt++) {
			// Waits until a retry is scheduled on the main looper. At that point exactly attempt
			// requests have reached the server, and the retry is due 700 ms from now.
			AdTestHost.await(() -> main.getNextScheduledTaskTime().toMillis() > 0);
			assertEquals(attempt, server.hits().size());
			assertEquals(SystemClock.uptimeMillis() + 700, main.getNextScheduledTaskTime().toMillis());
			// Advancing 700 ms runs the retry. After the third failure nothing more is scheduled
			// and the 404 is reported, giving three hits in all.
			main.idleFor(Duration.ofMillis(700));
		}
		assertFails(-2, "http status code 404");
		assertEquals(3, server.hits().size());
	}

	@Test
	public void mapsFailuresToErrorCodes() throws Exception {
		// With no active network the call fails with -1 before any request is sent.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		connection(server.baseUrl() + "/x", new byte[1], 0);
		assertFails(-1, "Net not available");
		assertTrue(server.hits().isEmpty());

		shadowOf(connectivity).setActiveNetworkInfo(AdTestHost.wifi());
		int closedPort;
		// Binding and then closing a socket yields a local port that is very likely free, so
		// connecting to it is refused and maps to -2.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closedPort = socket.getLocalPort();
		}
		connection("http://127.0.0.1:" + closedPort + "/", new byte[1], 0);
		assertFails(-2, "network error");
		// A null body from encode ends in the fallback code Integer.MIN_VALUE.
		connection(server.baseUrl() + "/x", null, 0);
		assertFails(Integer.MIN_VALUE, "unknow error");
	}
}
