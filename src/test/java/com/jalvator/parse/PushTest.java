/*
 * Checks how pushes become notifications. A remote push is a broadcast carrying Parse's JSON under
 * EventReceiver.PUSH_PARSE_DATA: its aps.alert loc-key picks a text from resources and its
 * loc-args fill that text in. Local pushes come from PushManager.startDelayedPush through
 * AlarmManager. setUp creates the game activity and marks PushManager as in the background, since
 * a foreground game posts no notification. notifications() runs the main looper before reading,
 * because posting waits on it.
 */
package com.jalvator.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.jalvator.games.UnityPlayerActivityHeir;
import com.jalvator.kbl.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

	@Before
	public void setUp() {
		Robolectric.buildActivity(UnityPlayerActivityHeir.class).create();
		PushManager.setForeground(false);
	}

	private List<Notification> notifications() {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	/**
	 * Builds a payload whose alert has the given key and a JSON array of arguments.
	 */
	private static String alert(String locKey, String args) {
		return "{\"action\":\"" + EventReceiver.RECEIVER_ACTION + "\",\"aps\":{\"alert\":{\"loc-key\":\"" + locKey + "\",\"loc-args\":" + args + "}}}";
	}

	private void remotePush(String data) {
		// Sent with Parse's receive action and limited to the app's own package.
		app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").setPackage(app.getPackageName()).putExtra(EventReceiver.PUSH_PARSE_DATA, data));
	}

	@Test
	public void aRemotePushShowsItsTextAndOpensTheGame() {
		// The argument is inserted unchanged, giving "Bob::Alice raided you!".
		remotePush(alert("PUSH_MESSAGE_TYPE_RAID", "[\"Bob::Alice\"]"));
		Notification notification = notifications().get(0);
		assertEquals("Bob::Alice raided you!", shadowOf(notification).getContentText());
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals(R.drawable.app_icon, notification.icon);
		assertEquals(app.getResources().getColor(R.color.led_argb), notification.ledARGB);
		assertEquals(app.getResources().getInteger(R.integer.led_off_ms), notification.ledOffMS);
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(app.getString(R.string.game_activity), tap.getComponent().getClassName());
		// The "PUSHLAUCH" extra marks a launch from a notification tap; checkLaunchFromPush reads
		// it.
		assertEquals("PUSHLAUCH", tap.getStringExtra("PUSHLAUCH"));
	}

	@Test
	public void anUpdatePushOpensTheStore() {
		// The update tag comes from resources, and its notification opens the store page for this
		// package instead of the game.
		remotePush(alert(app.getString(R.string.push_update_tag), "[]"));
		Intent tap = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, tap.getAction());
		assertEquals("market://details?id=" + app.getPackageName(), tap.getDataString());
	}

	@Test
	public void aPushWithoutAKnownTextIsDropped() {
		// Each payload lacks one part (aps, alert, loc-key, or a known text for its key), and none
		// of them posts.
		for (String data: Arrays.asList("{}", "{\"aps\":{}}", "{\"aps\":{\"alert\":{}}}", alert("NO_SUCH_TEXT", "[]"))) {
			app.sendBroadcast(new Intent(EventReceiver.RECEIVER_ACTION).putExtra(EventReceiver.PUSH_PARSE_DATA, data));
		}
		assertEquals(0, notifications().size());
	}

	@Test
	public void aLocalPushIsPostedWhenItsAlarmFiresAndCanceledByZero() {
		PushManager.startDelayedPush("PUSH_MESSAGE_TYPE_GIFT_RECEIVED", new ArrayList<String>(Arrays.asList("Ann")), 3000000);
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		// A delay of 3000000 puts the trigger more than 2999999000 ms ahead, so the delay counts
		// in seconds.
		assertTrue(alarm.triggerAtTime > System.currentTimeMillis() + 2999999000L);
		alarms.fireAlarm(alarm);
		assertEquals("Ann sent you a gift!", shadowOf(notifications().get(0)).getContentText());

		// A delay of 0 cancels the pending alarm.
		PushManager.startDelayedPush("PUSH_MESSAGE_TYPE_GIFT_RECEIVED", null, 0);
		assertNull(alarms.peekNextScheduledAlarm());
	}

	@Test
	public void launchFromAPushIsReportedOnce() {
		Bundle extras = new Bundle();
		extras.putString(EventReceiver.PUSH_PARSE_DATA, "{}");
		extras.putString("PUSHLAUCH", "PUSHLAUCH");
		// Extras carrying both the Parse data and PUSHLAUCH set both flags; each getter returns
		// true once and then false.
		PushManager.checkLaunchFromPush(extras);
		assertTrue(PushManager.hasActivatedByRemoteNotification());
		assertTrue(PushManager.hasActivatedByLocalNotification());
		assertFalse(PushManager.hasActivatedByRemoteNotification());
		assertFalse(PushManager.hasActivatedByLocalNotification());
	}
}
