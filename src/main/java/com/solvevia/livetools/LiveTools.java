/*
 * Turns the native getLiveViewer result into an int by reading its "ccu" field, looked up either
 * by video id (byVideoId true) or by URL (false). Both public methods share one path: an empty
 * native result, a result that is not JSON, and a missing or non-integer "ccu" field all return
 * -1.
 */
package com.solvevia.livetools;

import android.text.TextUtils;

import org.json.JSONObject;

public class LiveTools {
	static {
		// Runs once when the class initializes, so the native library is loaded before
		// getLiveViewer can be called.
		System.loadLibrary("SecureSDK");
	}
	static native String getLiveViewer(String videoIdOrUrl, boolean byVideoId);
	public static int getLiveViewerByVideoId(String videoId) {
		String result = getLiveViewer(videoId, true);
		if (TextUtils.isEmpty(result)) {
			return -1;			
		}
		JsonHelper jsonHelper = new JsonHelper();
		JSONObject obj = jsonHelper.parse(result);
		if (obj == null) {
			return -1;
		}
		// JsonHelper.getInt also gives -1 when "ccu" is missing, so callers cannot tell that case
		// apart from an empty or unparseable result.
		return jsonHelper.getInt("ccu", obj);
	}

	public static int getLiveViewerByUrl(String liveUrl) {
		String result = getLiveViewer(liveUrl, false);
		if (TextUtils.isEmpty(result)) {
			return -1;			
		}
		JsonHelper jsonHelper = new JsonHelper();
		JSONObject obj = jsonHelper.parse(result);
		if (obj == null) {
			return -1;
		}
		return jsonHelper.getInt("ccu", obj);
	}
	
	/**
	 * Each helper swallows every exception and returns null or -1.
	 */
	private static class JsonHelper {
		JSONObject parse(String string) {
			try {
				return new JSONObject(string);
			} catch (Exception e) {	}
			return null;
		}
		
		int getInt(String key, JSONObject obj) {
			try {
				return obj.getInt(key);
			} catch (Exception e) { }
			return -1;
		}
	}
	
	
}
