package com.baidu.appx.data;

import com.baidu.appx.model.AdItem;
import com.baidu.appx.util.ImageDownloader;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One ad as the server describes it. Every getter reads json at the time of the call, so one
 * holder can be pointed at another ad by assigning json. Local copies of the ad's files are kept
 * in json too, so that they survive serialization.
 */
public class AdData implements AdItem, Serializable {

	private static final long serialVersionUID = 1L;

	public interface AdDataListener {
		void onAdPrepared(int kind, AdData ad, Object batch);
	}

	public interface DataCallback {
		void onResourceLoaded(int code, AdData ad, Object data);
	}

	// resource kinds: 1 image, 2 logo, 3 icon
	private static final String[] urlKeys = { "", "imageUrl", "logoUrl", "iconUrl" };
	/**
	 * Indexed like urlKeys; index 0 is not used.
	 */
	private static final String[] localKeys = { "", "localImage", "localLogo", "localIcon" };

	/**
	 * Written as text by writeObject. validFlag and loadsFinished go through default
	 * serialization.
	 */
	public transient JSONObject json;
	public int validFlag = 0;
	public int loadsFinished = 0;

	public AdData(JSONObject json) {
		this.json = json;
	}

	/**
	 * A missing key or a null json gives "" rather than null.
	 */
	private String text(String key) {
		return json == null ? "" : json.optString(key, "");
	}

	private int number(String key) {
		return json == null ? 0 : json.optInt(key, 0);
	}

	private JSONObject object(String key) {
		return json == null ? null : json.optJSONObject(key);
	}

	private JSONArray array(String key) {
		return json == null ? null : json.optJSONArray(key);
	}

	public String getTitle() {
		return text("title");
	}

	public String getDescription() {
		return text("desc");
	}

	public String getBrief() {
		return text("brief");
	}

	public String getIconUrl() {
		return text("iconUrl");
	}

	public int getIconWidth() {
		return number("iconWidth");
	}

	public int getIconHeight() {
		return number("iconHeight");
	}

	public String getImageUrl() {
		return text("imageUrl");
	}

	public int getImageWidth() {
		return number("imageWidth");
	}

	public int getImageHeight() {
		return number("imageHeight");
	}

	/** The local file of the prepared image, "" until it is fetched. */
	public String getLocalImagePath() {
		return text(localKeys[1]);
	}

	/** The local file of the prepared icon, "" until it is fetched. */
	public String getLocalIconPath() {
		return text(localKeys[3]);
	}

	@Override
	public int getClickType() {
		return number("clickType");
	}

	@Override
	public String getClickUrl() {
		return text("clickUrl");
	}

	@Override
	public String getDownloadName() {
		return text("downloadName");
	}

	public String getFileSize() {
		return text("fileSize");
	}

	public String getDownloadNum() {
		return text("downloadNum");
	}

	public String getRating() {
		return text("rating");
	}

	public int getListType() {
		return number("listType");
	}

	public String getSequence() {
		return text("sequence");
	}

	public String getEventId() {
		return text("eventId");
	}

	@Override
	public String getAdId() {
		return text("adId");
	}

	/** Seconds the ad may be kept. */
	public long getTtl() {
		return json == null ? 0 : json.optLong("ttl", 0);
	}

	/** Milliseconds between two loads. */
	@Override
	public long getRefreshInterval() {
		return json == null ? 0 : json.optLong("refreshInterval", 0);
	}

	public JSONArray getImpressionUrls() {
		return array("impressionUrls");
	}

	public JSONArray getClickUrls() {
		return array("clickUrls");
	}

	public JSONArray getDownloadUrls() {
		return array("downloadUrls");
	}

	@Override
	public JSONArray getShowTrackingUrls() {
		return getImpressionUrls();
	}

	@Override
	public JSONArray getClickTrackingUrls() {
		return getClickUrls();
	}

	@Override
	public JSONArray getDownloadTrackingUrls() {
		return getDownloadUrls();
	}

	@Override
	public int getAdType() {
		return number("adType");
	}

	@Override
	public int getTargetType() {
		return number("targetType");
	}

	@Override
	public WebContent getWebContent() {
		return new WebContent(object("web"));
	}

	@Override
	public IconContent getIconContent() {
		return new IconContent(object("iconContent"));
	}

	@Override
	public TextContent getTextContent() {
		return new TextContent(object("textContent"));
	}

	@Override
	public HtmlContent getHtmlContent() {
		return new HtmlContent(object("htmlContent"));
	}

	@Override
	public boolean isValid() {
		int clickType = getClickType();
		// A missing clickType reads as 0, so it passes the type check.
		return !getClickUrl().isEmpty() && (clickType == 0 || clickType == 1);
	}

	/** True while every file that was prepared for this ad still exists. */
	public boolean isComplete() {
		// An ad with no prepared file counts as incomplete.
		boolean prepared = false;
		for (int kind = 1; kind < localKeys.length; ++kind) {
			String path = text(localKeys[kind]);
			if (!path.isEmpty()) {
				if (!new File(path).exists()) {
					return false;
				}
				prepared = true;
			}
		}
		return prepared;
	}

	private void fetch(final int kind, String tag, final Runnable done) {
		// This captures the object current at the call, so a file that finishes after json is
		// reassigned is recorded in the old object.
		final JSONObject target = json;
		ImageDownloader.getInstance().loadImageWithKey(text(urlKeys[kind]), tag,
				new ImageDownloader.DownloadCallback() {
					@Override
					public void onFinished(Error error, String url, String filePath) {
						// On error or an empty path, the local key stays unset. done still runs,
						// so the caller hears back either way.
						if (error == null && filePath != null && !filePath.isEmpty() && target != null) {
							try {
								target.put(localKeys[kind], filePath);
							} catch (JSONException e) {
								// keeps the ad unprepared
							}
						}
						done.run();
					}
				});
	}

	/** Fetches the file of the given kind (1 image, 3 icon) and tells the listener once. */
	public void prepare(final int kind, String tag, final AdDataListener listener, final Object batch) {
		// kind indexes both key tables, so it must be at most 3; a larger value throws.
		fetch(kind, tag, new Runnable() {
			@Override
			public void run() {
				listener.onAdPrepared(kind, AdData.this, batch);
			}
		});
	}

	/** Fetches one resource (1 image, 2 logo, 3 icon); the code is 0 when it was fetched. */
	public void loadResource(final int kind, String tag, final DataCallback callback, final Object data) {
		fetch(kind, tag, new Runnable() {
			@Override
			public void run() {
				// Reads the current json, which keeps any path from an earlier fetch, so a failed
				// refetch can still report 0.
				callback.onResourceLoaded(text(localKeys[kind]).isEmpty() ? -1 : 0, AdData.this, data);
			}
		});
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// JSONObject is not serializable, so json is stored as its text; null stays null.
		out.writeObject(json != null ? json.toString() : null);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		String text = (String) in.readObject();
		try {
			json = text != null ? new JSONObject(text) : null;
		} catch (JSONException e) {
			// Malformed text fails the whole read instead of leaving json null.
			throw new InvalidObjectException("ad json: " + e.getMessage());
		}
	}
}
