/*
 * Receives a URL as intent data, stores it in private shared preferences and brings the game
 * activity to the front. The game activity's class name is read from the string resource
 * "game_activity". The game later calls getRequestUrl, which reads and then deletes the stored
 * URL, so each URL is returned at most once. This activity shows nothing and finishes at once.
 */
package com.jalvator.facebook;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class RequestHandlerActivity extends Activity {

	private static final String RES_ACTIVITY_KEY = "game_activity";
	private static final String RES_TYPE_STRING = "string";
	private static final String SECTION = "common_request";
	private static final String REQUEST_KEY = "request_url";
	private static final String TAG = "RequestHandlerActivity";
	
	private static boolean logEnabled = false;
	
	/**
	 * Static callers have no context of their own, so they use Unity's current activity. An Error
	 * from the Unity class is printed and yields null.
	 */
	private static Activity getContext()
	{
		Activity context = null;
		try {
			context = UnityPlayer.currentActivity;
		} catch (Error err) {
			err.printStackTrace();
		}
		return context;
	}
	
	public static void setLogEnabled(boolean isEnable) {
		logEnabled = isEnable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		logDebug("onCreate");
		// finish only marks the activity for finishing; the rest of onCreate still runs.
		finish();
		
		Uri data = getIntent().getData();
		String request = data == null ? null : data.toString();
		
		if (request != null) {
			logDebug("onCreate: request url = " + request);
			SharedPreferences pref = getSharedPreferences(SECTION, MODE_PRIVATE);
			SharedPreferences.Editor editor = pref.edit();
			editor.putString(REQUEST_KEY, request);
			// commit writes synchronously, so the URL is stored before the game activity is
			// started.
			editor.commit();
			
			final int id = getResources().getIdentifier(RES_ACTIVITY_KEY, RES_TYPE_STRING, getPackageName());
			// getIdentifier returns 0 for a missing resource. The URL then stays stored, but no
			// activity is launched.
			if (id == 0) {
				logError("resource \"" + RES_ACTIVITY_KEY + "\" not found");
				return;			
			}
			String activity = getResources().getString(id);

			final Intent intent = new Intent();		
			intent.setClassName(this, activity);
			// REORDER_TO_FRONT brings a running game activity forward instead of starting a second
			// copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			logDebug("onCreate: starting activity " + activity);
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				logError("Activity " + activity + " not found or not declared in AndroidManifest.xml");
			}
		}
	}
	
	/**
	 * Returns the stored request url if it exists and removes it, otherwise returns null
	 */
	public static String getRequestUrl() {
		logDebug("getRequest");
		SharedPreferences pref = getContext().getSharedPreferences(SECTION, MODE_PRIVATE);
		String request = pref.getString(REQUEST_KEY, null);
		logDebug("getRequest: url = " + request);
		// Deleting after the read makes later calls return null until a new URL arrives.
		if (request != null) {
			SharedPreferences.Editor editor = pref.edit();
			editor.remove(REQUEST_KEY);
			editor.commit();
			logDebug("getRequest: request deleted");
		}
		return request;
	}
	
	private static void logDebug(final String message) {
		if(logEnabled) {
			Log.d(TAG, message);
		}
	}
	
	private static void logError(final String message) {
		Log.e(TAG, message);
	}

}
