/*
 * Turns push broadcasts into system notifications while the game is not in the foreground. Both
 * remote Parse pushes and alarms scheduled by PushManager.startDelayedPush carry the same JSON
 * shape, {"aps":{"alert":{"loc-key":...,"loc-args":[...]}}}. The loc-key names a string resource
 * whose text becomes a format for the arguments. Icon, LED settings, app name and target activity
 * all come from resources looked up by name. Any missing required piece ends processing with a log
 * line and no notification.
 */
package com.jalvator.parse;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventReceiver extends BroadcastReceiver {

	private static final String TAG = "EventReceiver";
	public static final String RECEIVER_ACTION = "com.jalvator.parse.intent.RECEIVE_MESSAGE";
	public static final String PUSH_PARSE_DATA = "com.parse.Data";
	public static final String PUSH_VALUE = "value";
	public static final String PUSH_APS = "aps";
	public static final String PUSH_ALERT = "alert";
	public static final String PUSH_LOC_KEY = "loc-key";
	public static final String PUSH_LOC_ARGS = "loc-args";

	private static final String RES_LED_ARGB = "led_argb";
	private static final String RES_LED_ON_MS = "led_on_ms";
	private static final String RES_LED_OFF_MS = "led_off_ms";
	private static final String RES_UPDATE_TAG = "push_update_tag";
	
	private static final String RES_ACTIVITY_KEY = "game_activity";
	private static final String RES_TYPE_STRING = "string";
	private static final String RES_TYPE_INTEGER = "integer";
	private static final String RES_TYPE_DRAWABLE = "drawable";
	private static final String RES_ICON = "app_icon";
	private static final String RES_APP_NAME = "app_name";
	private static final String RES_TYPE_COLOR = "color";
	
	private static final String MANUF_AMAZON = "amazon";
	private static final String AMAZON_APP_URL = "http://www.amazon.com/gp/mas/dl/android?p=%s";
	private static final String GOOGLE_APP_URL = "market://details?id=%s";

	/**
	 * Both flags are static, so they are shared by every receiver instance in the process.
	 * isForeground is set only through PushManager.setForeground from the game activities.
	 */
	private static boolean logEnabled = false;
	private static boolean isForeground = false;
	
	public static void setLogEnabled(boolean isEnabled) {
		logEnabled = isEnabled;
	}
	
	/**
	 * Package-private, so only classes in this package, such as PushManager, can change
	 * visibility.
	 */
	static void setForeground(boolean isForeground) {
		EventReceiver.isForeground = isForeground;
	}	
	
	/**
	 * @see BroadcastReceiver#onReceive(Context, Intent)
	 */

	@Override
	public void onReceive(Context context, Intent intent) {
		logDebug("onReceive: intent = " + intent);
		
		// PushManager's alarms use this action. Broadcasts with any other action are ignored.
		if (intent.getAction().equals(RECEIVER_ACTION)) {
			handleMessage(context, intent);
		}
			
	}

	private void handleMessage(Context context, Intent intent) {
		// Pushes arriving while the game is visible are dropped rather than queued.
		if(isForeground) {
			logDebug("handleMessage: Skipping visibility push message, " +
					"game is foreground!");
			return;
		}
		
		// Remote pushes carry their JSON under com.parse.Data, while locally scheduled ones use
		// the "value" extra.
		String pushData = intent.getStringExtra(PUSH_PARSE_DATA);
		if (pushData == null) { // Local push scheduled by PushManager
			pushData = intent.getStringExtra(PUSH_VALUE);
		}
		logDebug("handleMessage: pushData = " + pushData);

		Object[] locArgs = null;
		if (pushData == null) {
			logError("handleMessage: json data not found in bundle");
			return;
		}
		
		String locKey = null;
		try {
			JSONObject jObj = new JSONObject(pushData);
			if (!jObj.has(PUSH_APS)) {
				logError("handleMessage: " + PUSH_APS + 
						" key not found in this json: " + jObj.toString());
				return;
			}
			jObj = jObj.getJSONObject(PUSH_APS);
			if (!jObj.has(PUSH_ALERT)) {
				logError("handleMessage: " + PUSH_ALERT + 
						" key not found in this json: " + jObj.toString());				
				return;
			}
			jObj = jObj.getJSONObject(PUSH_ALERT);
			if (!jObj.has(PUSH_LOC_KEY)) {
				logError("handleMessage: " + PUSH_LOC_KEY + 
						" key not found in this json: " + jObj.toString());				
				return;
			}
			// loc-key is required, and loc-args is optional and leaves locArgs null when absent.
			locKey = jObj.getString(PUSH_LOC_KEY);
			if (jObj.has(PUSH_LOC_ARGS)) {
				// Each array element becomes one format argument as it is, so ["Bob",3] gives
				// "Bob" and 3.
				JSONArray jArgs = jObj.getJSONArray(PUSH_LOC_ARGS);
				locArgs = new Object[jArgs.length()];
				for (int i = 0; i < locArgs.length; i++) {
					locArgs[i] = jArgs.get(i);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		
		// The loc-key is used as a string resource name, not shown text, so a key with no matching
		// resource produces no notification.
		String format = LocalizedDictionary.getString(context, locKey);
		if (format == null) {
			logError("handleMessage: format is null (locKey not found in resources)");
			return;
		}
		
		// Ticker text
		String tickerText;
		
		try {
			// If formatting throws, for example because the text has more placeholders than there
			// are arguments, the push is dropped.
			tickerText = String.format(format, locArgs);
		} catch(Exception ex) {
			ex.printStackTrace();
			return;
		}		

		int icon = context.getResources().getIdentifier(RES_ICON, RES_TYPE_DRAWABLE, 
				context.getPackageName());
		
		// Without the app_icon drawable no notification is built, so the LED and intent lookups
		// below never run.
		if (icon == 0) {
			logError("resource \"" + RES_ICON + "\" not found");
			return;
		}

		Notification notification = new Notification(icon,
				tickerText, System.currentTimeMillis());

		notification.flags = Notification.FLAG_AUTO_CANCEL
				| Notification.FLAG_SHOW_LIGHTS;
		notification.defaults = Notification.DEFAULT_SOUND;

		// Each LED setting is optional. A missing resource only logs a warning and leaves that
		// notification field at its default.
		int ledColor = context.getResources().getIdentifier(RES_LED_ARGB, RES_TYPE_COLOR,
				context.getPackageName());
		if (ledColor != 0) {
			notification.ledARGB = context.getResources().getColor(ledColor);
		} else {
			logWarning("resource \"" + RES_LED_ARGB + "\" not found");
		}
		
		int ledOnMs = context.getResources().getIdentifier(RES_LED_ON_MS, 
				RES_TYPE_INTEGER, context.getPackageName());
		if (ledOnMs != 0) {
			notification.ledOnMS = context.getResources().getInteger(ledOnMs);
		} else {
			logWarning("resource \"" + RES_LED_ON_MS + "\" not found");
		}

		int ledOffMs = context.getResources().getIdentifier(RES_LED_OFF_MS, 
				RES_TYPE_INTEGER, context.getPackageName());
		if (ledOffMs != 0) {
			notification.ledOffMS = context.getResources().getInteger(ledOffMs);
		} else {
			logWarning("resource \"" + RES_LED_OFF_MS + "\" not found");
		}		

		
		// Vibration is added to the defaults only when the app holds the VIBRATE permission.
		if (context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
			notification.defaults |= Notification.DEFAULT_VIBRATE;
		}
		
		Intent notificationIntent = null;
		PendingIntent contentIntent = null;		
		
		String marketUrlFormat;
		// Check for amazon
		if(Build.MANUFACTURER.toLowerCase().contains(MANUF_AMAZON)) {
			marketUrlFormat = AMAZON_APP_URL;
		} else {
			marketUrlFormat = GOOGLE_APP_URL;
		}
		
		
		int updateTagId = context.getResources().getIdentifier(RES_UPDATE_TAG, RES_TYPE_STRING, context.getPackageName());
		if (updateTagId == 0) {
			logWarning("resource \"" + RES_UPDATE_TAG + "\" not found, push for game update will not work");
		}
		
		// A push whose loc-key equals the push_update_tag string opens the store page for this
		// package. Every other push reopens the activity whose class name is stored in
		// game_activity.
		if (updateTagId != 0 && locKey.equals(context.getResources().getString(updateTagId)) ) {
			notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format(marketUrlFormat, context.getPackageName())));
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// PushManager.checkLaunchFromPush looks for this extra, so it is present on every
			// notification built here, whether the push was remote or local.
			notificationIntent.putExtra("PUSHLAUCH", "PUSHLAUCH");
		} else {
			int actResId = context.getResources().getIdentifier(RES_ACTIVITY_KEY, RES_TYPE_STRING, context.getPackageName()); 
			if (actResId == 0) {
				logError("resource \"" + RES_ACTIVITY_KEY + "\" not found");
				// A missing activity name drops the notification, even though the ticker text was
				// already built.
				return;
			}
						
			notificationIntent = new Intent();
			notificationIntent.setClassName(context,
					context.getResources().getString(actResId));
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			notificationIntent.putExtra("PUSHLAUCH", "PUSHLAUCH");
		}
		contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, 0);

		int resId = LocalizedDictionary.getStringId(context, RES_APP_NAME);
		if (resId != 0) {
			String title = context.getString(resId);
			notification.setLatestEventInfo(context, title, tickerText,
					contentIntent);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The id is the current time in milliseconds modulo 10000, giving 0 to 9999. A time
			// ending in 123456 gives id 3456. A new notification replaces an older one only when
			// their times agree modulo 10 seconds.
			notificationManager.notify(
					(int) (System.currentTimeMillis() % 10000L), notification);
		} else {
			logError("handleMessage: Application name not found in resources!");			
		}
	}

	/**
	 * Errors are always written, at debug level, while warnings and debug lines depend on
	 * logEnabled.
	 */
	private void logError(String msg) {
		Log.d(TAG, msg);
	}	
	
	private void logWarning(String msg) {
		if (logEnabled)
			Log.w(TAG, msg);
	}		

	private void logDebug(String msg) {
		if (logEnabled)
			Log.d(TAG, msg);
	}

}
