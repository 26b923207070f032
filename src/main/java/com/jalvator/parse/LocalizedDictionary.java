/*
 * Resolves string resources of the app's own package by name, letting push payloads refer to text
 * through keys.
 */
package com.jalvator.parse;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

public class LocalizedDictionary {
	
	private static final String TAG = "LocalizedDictionary";
	private static boolean logEnabled = false;

	public static void setLogEnabled(boolean isEnabled) {
		logEnabled = isEnabled;
	}	
	
	private static Resources getResources(Context context) {
		return context.getResources();
	}
	
	public static int getStringId(Context context, String key) {
		// Both a null key and an unknown name yield 0, which callers treat as not found.
		if (key == null) {
			logError("getStringId: key not specified");
			return 0;
		} 
		logDebug("getStringId: key = " + key);
		Resources res = getResources(context);
		String packageName = context.getPackageName();
		return res.getIdentifier(key, "string", packageName);		
	}
		
	public static String getString(Context context, String key) {
		logDebug("getString: key = " + key);
		
		int resId = getStringId(context, key);
		
		// getString returns null rather than throwing when the key has no matching string.
		if (resId != 0) {
			return getResources(context).getString(resId);
		} 
		logWarning("Resource " + key + " not found!");
		return null;
	}

	private static void logError(String msg) {
		Log.d(TAG, msg);
	}	
	
	private static void logWarning(String msg) {
		if (logEnabled)
			Log.w(TAG, msg);
	}		

	private static void logDebug(String msg) {
		if (logEnabled)
			Log.d(TAG, msg);
	}

}
