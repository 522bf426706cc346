package com.baidu.appx.model;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A banner ad: its type, target type, the content of each target type and its tracking URLs.
 */
public interface AdItem extends AdBase {

	class Content {
		protected JSONObject json;

		public Content(JSONObject json) {
			this.json = json != null ? json : new JSONObject();
		}

		protected String text(String key) {
			return json.optString(key, "");
		}
	}

	class WebContent extends Content {
		public WebContent(JSONObject json) {
			super(json);
		}

		public String getUrl() {
			return text("url");
		}

		public String getText() {
			return text("text");
		}
	}

	class IconContent extends Content {
		public IconContent(JSONObject json) {
			super(json);
		}

		public String getFirstLine() {
			return text("firstLine");
		}

		public String getSecondLine() {
			return text("secondLine");
		}
	}

	class TextContent extends IconContent {
		public TextContent(JSONObject json) {
			super(json);
		}

		public String getTitle() {
			return text("title");
		}

		public String getText() {
			return text("text");
		}
	}

	class HtmlContent extends Content {
		public HtmlContent(JSONObject json) {
			super(json);
		}

		public String getHtml() {
			return text("html");
		}
	}

	int getAdType();

	int getTargetType();

	WebContent getWebContent();

	IconContent getIconContent();

	TextContent getTextContent();

	HtmlContent getHtmlContent();

	boolean isValid();

	JSONArray getShowTrackingUrls();

	JSONArray getClickTrackingUrls();

	JSONArray getDownloadTrackingUrls();

	String getAdId();

	long getRefreshInterval();
}
