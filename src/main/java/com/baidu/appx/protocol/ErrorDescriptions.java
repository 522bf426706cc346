package com.baidu.appx.protocol;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.json.JSONObject;

import com.baidu.appx.ads.ResourceManager;
import com.baidu.appx.util.AppLog;
import com.baidu.appx.util.BitmapLoader;

/**
 * Maps numeric error codes to text from a JSON resource that is loaded once, when the class
 * initialises.
 */
public class ErrorDescriptions {
    private static final JSONObject errorDescriptions = loadErrorDescriptions();
    
    public static String getErrorDescription(int code) {
        // Looks the code up under its decimal string. Returns "" when the code is absent or the
        // resource did not load.
        return errorDescriptions != null ? errorDescriptions.optString(String.format("%d", code)) : "";
    }
    
    public static String formatError(String key) {
        return "foramt error : " + key;
    }
    
    public static String absentKeyMessage(String key) {
        return "absent key : " + key;
    }

	/**
	 * Returns null if the resource cannot be opened, read or parsed, so every description is then
	 * empty.
	 */
	private static JSONObject loadErrorDescriptions() {
		InputStream inputStream = BitmapLoader.openResourceStream("res_bdappx/values/bdappx_errorDescription",ResourceManager.getInstance());
		if (inputStream == null) {
			AppLog.logInfo("failed to load error description file");
			return null;
		}
		try {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			for (int len = 0; (len = inputStream.read(buffer)) != -1; outStream
					.write(buffer, 0, len));
			String jsonStr = outStream.toString();
			outStream.close();
			inputStream.close();
			AppLog.logInfo("error descripiton jsonStr:"+jsonStr);
			return new JSONObject(jsonStr);
		} catch (Exception e) { // ignore all exceptions
		}
		AppLog.logInfo("failed to read error json string");
		return null;
	}
}
