package com.obvizo.v2.core.geopush;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.ArrayMap;

import com.obvizo.v2.CommonConstants;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.core.common.utils.Utils;
import com.obvizo.v2.core.common.utils.network.GBNetworkManager;
import com.obvizo.v2.core.common.utils.network.HttpResult;
import com.obvizo.v2.data.Settings;

import java.io.InputStream;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PushAPIUtils {
	
	public static Map<String, String> getAuthHeaders(){
		// A new map is built on each call, so callers may add to it.
		Map<String, String> headers = new ArrayMap<String, String>();
		headers.put("API-KEY", GBApplication.getApiKey());
		headers.put("API-SECRET", GBApplication.getApiSecretKey());
		return headers;
	}
	
	private static void addWebzineId (Map<String, String> headers){
		headers.put("webzine_id", Settings.getWebzineid());
	}
	
	private static void addPlatform (Map<String, String> headers){
		headers.put("platform", "android");
	}
	
	private static void addToken(Map<String, String> headers){
		// The preferences file name is prefixed by the sandbox directory prefix.
		SharedPreferences prefs = GBApplication.getAppContext().getSharedPreferences(GBApplication.getSandboxDirPrefix() + CommonConstants.STAT_SHARED_PREFERENCES, Context.MODE_PRIVATE);
		// Sends an empty token when none is stored.
		if (prefs != null) headers.put("token", prefs.getString("deviceToken", ""));
	}

	//GEOPUSH==================================================================================================================================================

	/**
	 * 
	 * @return Input stream of the API
	 */
	public static InputStream getGeopushList() {
		Map<String, String> params = new ArrayMap<String, String>();
		addWebzineId(params);
		addPlatform(params);
		addToken(params);
		
		// Returns the raw response stream for the caller to read, or null on a non-2XX response.
		HttpResult res = GBNetworkManager.instance().get("https://api.pushservice.example/pushapi/geopush/list/", params, getAuthHeaders(), -1);

		if (!res.is2XX()) {
			return null;
		}

		return res.getDownloadStream();
	}
	
	/**
	 * 
	 * @return list of ibeacons API call
	 */
	public static JSONArray getBeaconsList() {
		Map<String, String> params = new ArrayMap<String, String>();
		addWebzineId(params);

		HttpResult res = GBNetworkManager.instance().get("https://api.pushservice.example/pushapi/ibeacon/list/", params, getAuthHeaders(), -1);

		if (!res.is2XX()) {
			return null;
		}
		
		JSONArray beaconList = null;
		try {
			// Returns null when the body is not JSON or has no "result" array.
			JSONObject resultObject = new JSONObject(Utils.getTextFromStream(res.getDownloadStream()));
			beaconList = resultObject.getJSONArray("result");
		} catch (Exception e) {
			// malformed response: return null
		}
		
		return beaconList;
	}	

	/**
	 * 
	 * @return geofence list API call
	 */
	public static JSONArray getGeofencesList() {
		Map<String, String> params = new ArrayMap<String, String>();
		addWebzineId(params);

		HttpResult res = GBNetworkManager.instance().get("https://api.pushservice.example/pushapi/geofencing/list/", params, getAuthHeaders(), -1);

		JSONArray geofenceList = null;
		if (!res.is2XX()) {
			return geofenceList;
		}


		try {
			JSONObject resultObject = new JSONObject(Utils.getTextFromStream(res.getDownloadStream()));
			geofenceList = resultObject.getJSONArray("result");
		} catch (Exception e) {
			// malformed response: return null
		}
		
		return geofenceList;
	}
	
	/**
	 * do API request for geopush ping
	 * @param geopush_id the geopush id concerned
	 * @param event the ping event
	 */
	public static void doGeopushPing(String geopush_id, String event) {
		Map<String, String> params = new ArrayMap<String, String>();
		addWebzineId(params);
		addPlatform(params);
		params.put("geopush_id", geopush_id);
		params.put("event", event);
 
		// get() returns its result synchronously, so this is called from GetPushPingAsync off the
		// main thread; the response is ignored.
		GBNetworkManager.instance().get("https://api.pushservice.example/pushapi/geopush/ping/", params, getAuthHeaders(), -1);
 
	}
	
	/**
	 * helper method that get method call on json object and provide a protection against possible null value
	 * @param json the object that can contain the key to look for
	 * @param key the key to look for
	 * @param fallback the fallback value if there is not the key in the json object
	 * @return the value corresponding to the provided key if it exists or fallback provided if the key is not around
	 */
	public static String retrieveStringValueFromJsonObject(JSONObject json, String key, String fallback) {
		// json must not be null. isNull is true for a missing key and for a JSON null, so a JSON
		// null yields the fallback instead of the string "null".
		if(json.isNull(key)) {
			return fallback;
		}
		return json.optString(key, fallback);
	}
	

	
	/**
	 * do api call for push ping
	 * @param push_id
	 */
	public static void doPushPing(String push_id) {
		Map<String, String> params = new ArrayMap<String, String>();
		addWebzineId(params);
		addPlatform(params);
		// This ping uses "notification_id" and sends no device token.
		params.put("notification_id", push_id);
 
 		GBNetworkManager.instance().get("https://api.pushservice.example/pushapi/ping/", params, getAuthHeaders(), -1);
	}
	
}
