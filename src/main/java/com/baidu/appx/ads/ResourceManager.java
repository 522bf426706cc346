/*
 * Keeps three UI icons (download, close and corner) cached in an ImageCache folder on external
 * storage, next to a file holding the resource version. fetchVersion asks the server for the
 * current version and the icon URLs. When the remote version is numerically higher, the cache is
 * cleared and all three icons are downloaded, and the new version is written only once three icon
 * saves have succeeded since then. The path getters look up a cached icon by name and fall back to
 * a fixed resource name when the folder or file is missing. One shared instance reads the local
 * version from disk when it is first created.
 */
package com.baidu.appx.ads;

import com.baidu.appx.model.AdError;
import com.baidu.appx.http.HttpConnection;
import com.baidu.appx.protocol.AdTask;
import com.baidu.appx.protocol.ApiClient;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.FileUtils;
import com.baidu.appx.util.ImageDownloader;
import com.baidu.appx.util.JsonUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONObject;

public class ResourceManager {

	private String localVersion;
	private String remoteVersion;
	private final String versionKey = "ResourceVersion";
	
	private final String downloadIconName = "DownloadIcon";
	private final String closeIconName = "CloseIcon";
	private final String cornerIconName = "CornerIcon";
	
	private final String gifExtension = ".gif";
	private final String jpgExtension = ".jpg";
	private final String pngExtension = ".png";
	/**
	 * The holder defers building the instance until the first getInstance call, and JVM class
	 * initialization makes that creation happen once.
	 */
	private static class InstanceHolder {
		static final ResourceManager INSTANCE = new ResourceManager();
	}
	public static ResourceManager getInstance() {
		return InstanceHolder.INSTANCE;
	}
	
	private ResourceManager() {
		localVersion = readLocalVersion();
		AppLog.logInfo("local resouce version:" + localVersion);
	}
	
	/**
	 * Returns the URL's suffix if it is .gif, .jpg or .png; otherwise it returns an empty string,
	 * so the file is saved with no extension.
	 */
	private String getImageExtension(String url) {
		String result = "";
		
		if (url.endsWith(gifExtension)) {
			result = gifExtension;
		} else if (url.endsWith(jpgExtension)) {
			result = jpgExtension;
		} else if (url.endsWith(pngExtension)) {
			result = pngExtension;
		}
		
		return result;
	}
	
	/**
	 * Matches by substring, so a stored name like DownloadIcon.png is found, and if several
	 * entries match, the last one listed wins. Returns null when the folder is absent.
	 */
	private String findFileByName(String dirPath, String filename) {
		File dir = new File(dirPath);
		if (!dir.exists() || !dir.isDirectory()) {
			return null;
		}
		
		String result = null;
		String[] lists = dir.list();
		for (int i = 0; i < lists.length; ++i) {
			if (lists[i].contains(filename)) {
				result = lists[i];
			}
		}
		
		return result;
	}
	
	/**
	 * Counts successful icon saves since the last reset by checkVersion or saveVersion, shared by
	 * all download callbacks.
	 */
	private static int loadCount = 0;
	/**
	 * Copies the stream in 1 KB chunks over any existing file and closes the stream it was given.
	 * An exception is swallowed and skips the count, so a failed icon keeps the version from being
	 * recorded and a later fetch downloads again.
	 */
	private void saveStream(InputStream is, String path) {
		File f = null;
		BufferedOutputStream bos;
		
		try {
			f = new File(path);
			if (!f.exists()) {
				new File(f.getParent()).mkdirs();
				f.createNewFile();
			}
			bos = new BufferedOutputStream(new FileOutputStream(f));
			
			// read bytes from stream, and save
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
			
			bos.flush();
			bos.close();
			is.close();
			
			loadCount += 1;
			// Three matches the three icons requested by downloadIcons, so the server version is
			// recorded only after all of them are saved.
			if (loadCount == 3) {
				saveVersion(remoteVersion);
			}
		} catch (Exception e) {			
		}
	}
	
	private void checkVersion(HashMap<String, String> retMap) {
		remoteVersion = retMap.get("Version");
		// Versions compare as floats, so "1.2" beats "1.10" (1.1). A non-numeric value throws, and
		// the catch in fetchVersion absorbs it.
		float fLocal = Float.parseFloat(localVersion);
		float fRemote = Float.parseFloat(remoteVersion);
		// Clearing also deletes the version file, so localVersion normally drops to "0" until the
		// new icons are all saved.
		if (fLocal < fRemote) {
			// download icons, counting their saves from zero
			clearCache();
			loadCount = 0;
			downloadIcons(retMap);
		}
	}
	
	/**
	 * Overwrites the version file with the given string and updates the in-memory localVersion
	 * only if the write succeeds; the counter resets first either way.
	 */
	private void saveVersion(String version) {
		loadCount = 0;
		String verPath = getCacheDir() + File.separator + versionKey;
		File f = null;
		try {
			f = new File(verPath);
			if (!f.exists()) {
				new File(f.getParent()).mkdirs();
				f.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(f);
			fos.write(version.getBytes());
			fos.close();					
			localVersion = version;
			AppLog.logInfo("local resouce version update to:" + localVersion);
		} catch (Exception e) {
		}
	}
	
	/**
	 * The three downloads finish in any order; each completion only adds to the shared counter.
	 */
	private void downloadIcon(String url, final String filename) {
		ImageDownloader downloader = ImageDownloader.getInstance();
		downloader.loadImage(url, new ImageDownloader.DownloadCallback (){
			
			@Override
			public void onFinished(Error error, String url, String file) {
				
				// file is the downloader's local copy. A null file, or one that cannot be opened,
				// is skipped, so nothing is saved or counted.
				InputStream is = null;
				if (file != null) {
					try {
						is = new FileInputStream(new File(file));
					} catch (FileNotFoundException e) {
						AppLog.logException(e);
					}
				}
				
				if (is != null) {
					String ext = getImageExtension(url);
					// The name is the fixed icon name plus the URL's extension, which is what
					// findFileByName searches for.
					String path = getCacheDir() + File.separator + filename + ext;
					saveStream(is, path);
				}
			}
		});
	}
	
	private void downloadIcons(HashMap<String, String> retMap) {
		
		String downloadUrl = retMap.get("downIconUrl");
		downloadIcon(downloadUrl, downloadIconName);
		
		String closeUrl = retMap.get("closeIconUrl");
		downloadIcon(closeUrl, closeIconName);
		
		String cornerUrl = retMap.get("cornerIconUrl");
		downloadIcon(cornerUrl, cornerIconName);
	}
	
	private String readLocalVersion() {
		String verPath = getCacheDir() + File.separator + versionKey;
		// "0" is returned when there is no version file or reading fails, so any positive server
		// version triggers a download.
		String localVersion = "0";
		File f = null;
		try {
			f = new File(verPath);
			if (!f.exists()) {
				return localVersion;
			}
			FileInputStream fis = new FileInputStream(f);
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int len = 0;
			while ((len = fis.read(buf)) != -1) {
				baos.write(buf, 0, len);
			}
			localVersion = baos.toString();
			baos.close();
			fis.close();
			
		} catch (Exception e) {
		}
		
		return localVersion;
	}
	
	private String getCacheDir() {
		// Returns null when external storage has no directory, and each path getter then falls
		// back to its default name.
		String dirPath = FileUtils.getExternalStorageDir();
		if (dirPath == null) {
			return null;
		}
		dirPath += File.separator + "ImageCache";
		return dirPath;
	}
	
	public void fetchVersion() {
		
		ApiClient.requestResources(localVersion, new AdTask (){
			
			@Override
			public void onComplete(HttpConnection conn, AdError error, JSONObject response) {
				
				// An absent error and code 0 both count as success. getString throws if any of the
				// four keys is missing, which skips both the version check and the app-list
				// request.
				if (error == null || error.code == 0) {
					try {
						HashMap<String, String> retMap = new HashMap<String, String> ();
						retMap.put("Version", response.getString("resourceVersion"));
						retMap.put("downIconUrl", response.getString("downIcon"));
						retMap.put("closeIconUrl", response.getString("closeIcon"));
						retMap.put("cornerIconUrl", response.getString("cornerIcon"));
						checkVersion(retMap);
						
						// if the server sets IsGI, request the app list
						boolean isGI = JsonUtils.optBoolean(response, "IsGI");
						if (isGI) {
							ApiClient.requestAppList();
						}
					} catch(Exception e) {
						e.printStackTrace();
					}
				}
				else {
					AppLog.logObject(error);
				}
			}
		});
	}
	
	public void clearCache() {
		
		String dirPath = getCacheDir();
		File f = dirPath == null ? null : new File(dirPath);
		if (f != null && f.exists() && f.isDirectory()) {
			File[] children = f.listFiles();
			// Only direct children are deleted, including the version file; the folder itself
			// stays.
			for (int i = 0; i < children.length; ++i) {
				children[i].delete();
			}
		}
		
		localVersion = readLocalVersion();
		AppLog.logInfo("clean local resource");
	}
	
	/**
	 * Returns the full path of the cached download icon, or the name appx_download when none is
	 * cached. The close and corner getters below work the same way with their own names.
	 */
	public String getDownloadIconPath() {
		
		String defaultPath = "appx_download";
		
		String dirPath = getCacheDir();
		if (dirPath == null) {
			return defaultPath;
		}
		
		String fileName = findFileByName(dirPath, downloadIconName);
		
		if (fileName == null) {
			return defaultPath;
		}
		
		dirPath += File.separator + fileName;
		
		return dirPath;
	}
	
	public String getCloseIconPath() {
		
		String defaultPath = "appx_close";
		
		String dirPath = getCacheDir();
		if (dirPath == null) {
			return defaultPath;
		}
		
		String fileName = findFileByName(dirPath, closeIconName);
		
		if (fileName == null) {
			return defaultPath;
		}
		
		dirPath += File.separator + fileName;
		
		return dirPath;
	}
	
	public String getCornerIconPath() {
		
		String defaultPath = "appx_logo";
		
		String dirPath = getCacheDir();
		if (dirPath == null) {
			return defaultPath;
		}
		
		String fileName = findFileByName(dirPath, cornerIconName);
		
		if (fileName == null) {
			return defaultPath;
		}
		
		dirPath += File.separator + fileName;
		
		return dirPath;
	}
	
}
