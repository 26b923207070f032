/*
 * Initializes the Parse SDK once the application process starts, using an app id and a client key
 * read from string resources that are looked up by name at runtime.
 */
package com.jalvator.main;

import android.app.Application;
import android.util.Log;

import com.parse.Parse;

public class UnityApplication extends Application {

	private static final String TAG = "UnityApplication";
	private static final String RES_PARSE_APP_ID = "parse_app_id";
	private static final String RES_PARSE_CLIENT_ID = "parse_client_id";
	private static final String RES_TYPE_STRING = "string";

	@Override
	public void onCreate() {
		super.onCreate();
		// Initialize the Parse SDK.
		try {
			
			// getIdentifier returns 0 for a name that does not exist. The checks below use this to
			// skip initialization and log which resource is missing.
			int parseAppId = getResources().getIdentifier(
					RES_PARSE_APP_ID, RES_TYPE_STRING, getPackageName());
			int parseClientId = getResources().getIdentifier(
					RES_PARSE_CLIENT_ID, RES_TYPE_STRING, getPackageName());
			
	        if (parseAppId != 0) {
	            if (parseClientId != 0) { 
					Parse.initialize(this, getResources().getString(parseAppId), 
							getResources().getString(parseClientId));
	            } else {
	            	logError("resource " + RES_PARSE_CLIENT_ID + " not found in resources, "+
	                		"parse will not work");	            	
	            }				
	        } else {
            	logError("resource " + RES_PARSE_APP_ID + " not found in resources, "+
                		"parse will not work");	            				
	        }
		} catch(Exception ex) {
			// Failures are printed and swallowed so application startup continues, just without
			// Parse.
			ex.printStackTrace();
		}
	}

	private void logError(String msg) {
		Log.d(TAG, msg);
	}	
}
