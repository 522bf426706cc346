/*
 * Lenient readers for org.json values and a helper that decodes bytes and parses them when they
 * look like JSON.
 */
package com.baidu.appx.util;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsonUtils {

	/**
	 * Absent keys and JSON null both give null; other values are stringified, so 5 gives "5".
	 */
	public static String optString(JSONObject jobj, String key) {
		Object obj = jobj.opt(key);
		if (obj == null) {
			return null;
		}
		if (JSONObject.NULL.equals(obj)) {
			return null;
		}
		return obj.toString();
	}

	public static Boolean optBoolean(JSONObject jobj, String key) {
		Object obj = jobj.opt(key);
		if (obj == null) {
			return false;
		}

		if (JSONObject.NULL.equals(obj)) {
			return false;
		}
		if (obj instanceof Boolean) {
			return (Boolean) obj;
		} else if (obj instanceof Integer) {
			Integer objInt = (Integer) obj;
			return (objInt != 0);
		} else if (obj instanceof String) {
			String str = (String) obj;
			char firstCh = ' ';
			// Judged by the first non-space character: "  no", "0" and "" give false, "yes" gives
			// true; types other than Boolean, Integer and String give false.
			for (int i = 0; i < str.length() && firstCh == ' '; i++) {
				firstCh = str.charAt(i);
			}
			return !(firstCh == ' ' || firstCh == '0' || firstCh == 'F'
					|| firstCh == 'N' || firstCh == 'f' || firstCh == 'n');
		} else {
			return false;
		}
	}

	/**
	 * Trimmed text starting with { or [ becomes a JSONObject or JSONArray and malformed JSON
	 * throws; other text comes back trimmed, and null bytes or an unknown encoding give null.
	 */
	public static Object parseJson(byte[] body, String enc)
			throws JSONException {

		String retval = decodeBytes(body, enc);
		Object objRetval = null;

		if (retval != null) {

			retval = retval.trim();
			if (retval.startsWith("{") || retval.startsWith("[")) {

				objRetval = new JSONTokener(retval).nextValue();
			}
		}

		return objRetval == null ? retval : objRetval;
	}

	public static String decodeBytes(byte[] bytes, String enc) {
		String retval = null;
		if (bytes != null) {

			try {
				retval = new String(bytes, enc);

			} catch (UnsupportedEncodingException e) {
			}
		}

		return retval;
	}
}
