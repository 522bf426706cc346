/*
 * Tests the SDK's resource icons and its image cache against the test server. ResourceManager is a
 * shared singleton whose files live under ImageCache in external storage. setUp clears its cache
 * so each test starts with no ResourceVersion file and with bare icon names. The tests cover the
 * version fetch at init, the float comparison of versions, and ImageDownloader's cache. The last
 * test runs against a raw socket server whose chunked replies can be held open or broken off.
 */
package com.baidu.appx.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.baidu.appx.AdTestHost;
import com.baidu.appx.BaiduAppX;
import com.baidu.appx.util.FileUtils;
import com.baidu.appx.util.ImageDownloader;

import adserver.AdServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResourceManagerTest {

	private AdServer server;
	private final ResourceManager rm = ResourceManager.getInstance();
	private final String dir = FileUtils.getExternalStorageDir() + "/ImageCache/";

	@Rule
	public final AdTestHost adHost = new AdTestHost();

	@Before
	public void setUp() {
		server = adHost.server;
		rm.clearCache();
	}

	private String version() throws Exception {
		File f = new File(dir + "ResourceVersion");
		// Returns null when no version has been stored, which is the state right after clearCache.
		return f.exists() ? new String(Files.readAllBytes(f.toPath())) : null;
	}

	@Test
	public void initFetchesNewerIconsStoresVersionAndSendsAppList() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		PackageInfo pi = new PackageInfo();
		pi.packageName = "com.example.notes";
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = pi.packageName;
		pi.applicationInfo.nonLocalizedLabel = "Fake Notes";
		shadowOf(app.getPackageManager()).installPackage(pi);
		// Before any fetch, the getters return bare names with no directory, the same as after the
		// clearCache at the end.
		assertEquals("appx_download", rm.getDownloadIconPath());
		assertEquals("appx_logo", rm.getCornerIconPath());

		// started is reset through reflection so init does its startup work again, even if an
		// earlier test already set the flag.
		Field started = BaiduAppX.class.getDeclaredField("started");
		started.setAccessible(true);
		started.set(null, false);
		BaiduAppX.init(app, "appid");
		// Both waits are needed, because the assertions below read the 102 params and the stored
		// version file.
		AdTestHost.await(() -> server.count(102) == 1);
		AdTestHost.await(() -> new File(dir + "ResourceVersion").exists());

		// With nothing stored, the 101 request sends version "0". The server answers 2, which is
		// newer, so the icons are fetched and "2" is stored.
		assertEquals("0", server.params(101).get(0).getString("resourceVersion"));
		assertEquals("2", version());
		assertEquals(dir + "DownloadIcon.png", rm.getDownloadIconPath());
		assertEquals(dir + "CloseIcon.png", rm.getCloseIconPath());
		assertEquals(dir + "CornerIcon.png", rm.getCornerIconPath());
		// A non-empty corner icon shows that the file was actually written, not only that its path
		// changed.
		assertTrue(new File(rm.getCornerIconPath()).length() > 0);
		// The installed package's label appears in the Applist sent with the 102 request.
		assertTrue(server.params(102).get(0).getJSONArray("Applist").toString().contains("\"Fake Notes\""));

		rm.clearCache();
		assertNull(version());
		assertEquals("appx_download", rm.getDownloadIconPath());
	}

	// inventory() is a copy: set the version the stand-in serves in its own
	private void serve(String version) throws Exception {
		// The field is changed on the server object itself, so the replies to later requests carry
		// the new version.
		Field f = AdServer.class.getDeclaredField("inventory");
		f.setAccessible(true);
		((org.json.JSONObject) f.get(server)).put("resourceVersion", version);
	}

	@Test
	public void versionsCompareAsFloats() throws Exception {
		serve("10");
		rm.fetchVersion();
		AdTestHost.await(() -> new File(dir + "ResourceVersion").exists());
		assertEquals("10", version());
		// With the file gone, getCloseIconPath returns the bare name appx_close. It stays that way
		// only if 9.5 triggers no refetch, while the untouched download icon keeps its full path.
		new File(dir + "CloseIcon.png").delete();

		// "9.5" sorts after "10" as text, but is older as a number: nothing is cleared or fetched
		serve("9.5");
		int asked = server.count(102);
		rm.fetchVersion();
		// A higher 102 count shows the fetch has reached the server. Idling the main looper then
		// runs any work posted from it before the checks.
		AdTestHost.await(() -> server.count(102) > asked);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("10", version());
		assertEquals("appx_close", rm.getCloseIconPath());
		assertEquals(dir + "DownloadIcon.png", rm.getDownloadIconPath());
	}

	@Test
	public void imageDownloaderFetchesOnceThenAnswersFromCache() throws Exception {
		ImageDownloader d = ImageDownloader.getInstance();
		// A key unique to each run keeps an image cached by an earlier run or test from answering
		// the first call.
		String key = "k" + System.nanoTime(), url = server.baseUrl() + "/img/20x10/3366cc.png";
		String[] got = new String[3];
		d.loadImageWithKey(url, key, (e, u, p) -> got[0] = p);
		AdTestHost.await(() -> got[0] != null);
		assertTrue(new File(got[0]).length() > 0);
		d.loadImageWithKey(url, key, (e, u, p) -> got[1] = p);
		// The second call answers from the cache inside the call itself, since got[1] is checked
		// without waiting, and the server still shows a single hit.
		assertEquals(got[0], got[1]);
		assertEquals(1, server.hits().size());

		d.loadImage(server.baseUrl() + "/missing" + key + ".png", (e, u, p) -> got[2] = p);
		AdTestHost.await(() -> got[2] != null);
		// A failed download calls back with an empty path, not null, which is why the wait for a
		// non-null value ends.
		assertEquals("", got[2]);
	}

	// answers each GET with a chunk "GIF89", then (after hold) the end, or a broken chunk for /cut
	private static ServerSocket chunkedServer(CountDownLatch hold) throws IOException {
		// The listener binds to loopback on a system-chosen port. Once the test closes the socket,
		// accept throws, the catch ignores it, and the loop ends on isClosed.
		ServerSocket ss = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (!ss.isClosed()) {
				try (Socket s = ss.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
					boolean cut = in.readLine().contains("/cut");
					// Reads and discards the request headers up to the blank line, so the reply is
					// written only after the whole request has arrived.
					while (!in.readLine().isEmpty()) {
					}
					OutputStream out = s.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nGIF89\r\n".getBytes());
					out.flush();
					if (!cut) {
						hold.await();
					}
					// The try closes the socket after this final write, which ends the reply.
					out.write((cut ? "zz\r\n" : "0\r\n\r\n").getBytes());
				} catch (Exception e) {
				}
			}
		}).start();
		return ss;
	}

	@Test
	public void imageDownloaderCachesOnlyWholeFiles() throws Exception {
		CountDownLatch hold = new CountDownLatch(1);
		ServerSocket ss = chunkedServer(hold);
		ImageDownloader d = ImageDownloader.getInstance();
		String key = "w" + System.nanoTime(), base = "http://" + ss.getInetAddress().getHostAddress() + ":" + ss.getLocalPort();
		String[] got = new String[4];
		// a download broken off midway fails, and leaves nothing that a later request takes for the image
		d.loadImageWithKey(base + "/cut.gif", key, (e, u, p) -> got[0] = p);
		AdTestHost.await(() -> got[0] != null);
		assertEquals("", got[0]);
		// got[1] is still null right after the call, so no partial file from the broken download
		// was taken as cached. The request goes out again and its callback is awaited.
		d.loadImageWithKey(base + "/cut.gif", key, (e, u, p) -> got[1] = p);
		assertNull(got[1]);
		AdTestHost.await(() -> got[1] != null);

		// a request made while the same image is being written waits for the whole file
		d.loadImageWithKey(base + "/a.gif", key, (e, u, p) -> got[2] = p);
		File dir = new File((String) ReflectionHelpers.getStaticField(ImageDownloader.class, "cacheDir"));
		// Polls the cache directory until a file for the key exists. That means the /a.gif
		// download has started writing and is blocked on hold.
		AdTestHost.await(() -> dir.list((f, n) -> n.startsWith(key)).length > 0);
		d.loadImageWithKey(base + "/a.gif", key, (e, u, p) -> got[3] = p);
		// Still null: the second request waits instead of returning the partial file. Releasing
		// hold finishes the write, and both callbacks then get the same 5-byte file.
		assertNull(got[3]);
		hold.countDown();
		AdTestHost.await(() -> got[3] != null);
		assertEquals(got[2], got[3]);
		assertEquals(5, new File(got[3]).length());
		ss.close();
	}
}
