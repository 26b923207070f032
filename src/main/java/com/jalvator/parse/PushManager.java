/*
 * Static entry points called from the game and its activities for pushes: scheduling local pushes
 * through AlarmManager, clearing posted notifications, forwarding foreground state and log
 * switches to EventReceiver, and recording whether the game was launched from a notification.
 * Scheduled alarms deliver to EventReceiver the same JSON layout that remote pushes use. The
 * context in every case is UnityPlayer.currentActivity, so these calls need a running Unity
 * activity.
 */
package com.jalvator.parse;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {

//*******************************************************************
// Intents and data
//*******************************************************************
	
	private static final String TAG = "PushManager";
	private static boolean logEnabled = false;
	/**
	 * Both launch flags are set by checkLaunchFromPush and cleared by the first read through their
	 * getters.
	 */
	private static boolean activatedByRemoteNotification = false;
	private static boolean activatedByLocalNotification = false;
	
	
//*******************************************************************
// Simple setters
//*******************************************************************
	
	public static void setLogEnabled(boolean isEnabled) {
		logEnabled = isEnabled;
		// One switch drives logging in all three push classes.
		EventReceiver.setLogEnabled(logEnabled);
		LocalizedDictionary.setLogEnabled(logEnabled);
	}

	
//*******************************************************************
// Activity and context
//*******************************************************************

	private static Activity getContext() {
		// Any Error raised while reading the Unity field is printed and turned into a null result.
		try {
			return UnityPlayer.currentActivity;
		} catch(Error er) {
			er.printStackTrace();
		}
		return null;
	}
	
	public static void setForeground(boolean isForeground)
	{
		EventReceiver.setForeground(isForeground);
	}
	
//*******************************************************************
// Public functions
//*******************************************************************
	
	public static void startDelayedPush(String locKey, ArrayList<String> locArgs,
			int time) {
		logDebug("startDelayedPush: locKey = " + locKey + ", locArgs = " + 
				locArgs + ", time = " + time);
		
		Intent intent = new Intent();
		// The action and the explicit component route the alarm broadcast straight to
		// EventReceiver.
		intent.setAction(EventReceiver.RECEIVER_ACTION);
		intent.setComponent(new ComponentName(getContext(), EventReceiver.class));
	
		JSONObject payload = new JSONObject();
		try {
			JSONObject aps = new JSONObject();
			JSONObject alert = new JSONObject();
			
			alert.put(EventReceiver.PUSH_LOC_KEY, locKey);
			// Without arguments, loc-args is omitted and the receiver formats with no arguments.
			if (locArgs != null)
				alert.put(EventReceiver.PUSH_LOC_ARGS, new JSONArray(locArgs));
			
			aps.put(EventReceiver.PUSH_ALERT, alert);
			payload.put(EventReceiver.PUSH_APS, aps);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		intent.putExtra(EventReceiver.PUSH_VALUE, payload.toString());
		
		// The request code is the resource id of locKey, so scheduling the same key again replaces
		// the earlier alarm, with FLAG_UPDATE_CURRENT updating its payload. Keys with no resource
		// all get 0 and share one slot.
		PendingIntent pi = PendingIntent.getBroadcast(
				getContext(), LocalizedDictionary.getStringId(getContext(), locKey), intent, PendingIntent.FLAG_UPDATE_CURRENT);
	
		AlarmManager am = (AlarmManager) getContext().getSystemService(
				Context.ALARM_SERVICE);
		
		// Seconds to milliseconds, e.g. 3600 gives 3600000, computed in long so that no delay
		// overflows.
		long delayMs = time * 1000L;
		
		// A time of 0 or less cancels the pending alarm for this key instead of scheduling one.
		// RTC_WAKEUP fires at wall-clock time and wakes the device.
		if (delayMs > 0) {
			logDebug("startDelayedPush: setup push at " + delayMs + " msec");
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMs, pi);
		} else {
			logDebug("startDelayedPush: cancelling push message");			
			am.cancel(pi);
		}
	}
	
	
	/**
	 * Clears every notification of this app, including those posted by EventReceiver.
	 */
	public static void cancelAllPushNotifications() { // Cancel all visibility push messages. Called when game starts onStart
		logDebug("cancelAllPushNotifications");
		
		NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(
				Context.NOTIFICATION_SERVICE);

		notificationManager.cancelAll();	
	}

	public static void checkLaunchFromPush(Bundle extras) {
		String jsonData = extras.getString(EventReceiver.PUSH_PARSE_DATA);
		// Extras from a remote Parse push include com.parse.Data, while PUSHLAUCH is added by
		// EventReceiver to any notification it builds. A single launch can therefore set both
		// flags.
		if (jsonData != null) { // launch from remote notification
			activatedByRemoteNotification = true;
		}
		
		String localLaunchData = extras.getString("PUSHLAUCH");
		if( localLaunchData != null ) { 
			activatedByLocalNotification = true;
		}
	}
	
	public static boolean hasActivatedByRemoteNotification() {
		boolean res = activatedByRemoteNotification;
		// Reading clears the flag, so only the first call after a launch returns true.
		if (activatedByRemoteNotification)
			activatedByRemoteNotification = false;
		return res;
	}
	
	public static boolean hasActivatedByLocalNotification() {
		boolean res = activatedByLocalNotification;
		// Read-and-clear as well, so the game sees each local-notification launch once.
		if (activatedByLocalNotification)
			activatedByLocalNotification = false;
		return res;
	}

	
//*******************************************************************
// Private functions
//*******************************************************************
	
	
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
