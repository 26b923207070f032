/*
 * Checks the application and both game activity classes. UnityApplication must initialize Parse
 * with the app id and client key from resources, read back by reflection on
 * com.parse.ParsePlugins. Each game activity must expose an IabManager and post no local push
 * notification while started. localPushArrives schedules a local push and fires its alarm at once.
 */
package com.jalvator.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.jalvator.billing.IabManager;
import com.jalvator.kbl.R;
import com.jalvator.main.UnityApplication;
import com.jalvator.parse.PushManager;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {

	@Test
	public void applicationInitializesParseWithItsKeys() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof UnityApplication);
		// ParsePlugins.get() returns the object that initialization set up; its applicationId and
		// clientKey are compared with the string resources.
		Object plugins = ReflectionHelpers.callStaticMethod(Class.forName("com.parse.ParsePlugins"), "get");
		assertEquals(app.getString(R.string.parse_app_id), ReflectionHelpers.callInstanceMethod(plugins, "applicationId"));
		assertEquals(app.getString(R.string.parse_client_id), ReflectionHelpers.callInstanceMethod(plugins, "clientKey"));
	}

	private static void localPushArrives(Context context) {
		PushManager.startDelayedPush("PUSH_MESSAGE_TYPE_RAID", new ArrayList<String>(Arrays.asList("Bob")), 1);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachGameActivityMakesBillingAndHoldsTheForeground() {
		for (Class<? extends Activity> type: Arrays.asList(UnityPlayerActivityHeir.class, UnityPlayerNativeActivityHeir.class)) {
			// Only created here, so the foreground state changes only with the explicit start and
			// stop below.
			ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).create();
			Activity activity = controller.get();
			Object manager = ReflectionHelpers.callInstanceMethod(activity, "getBillingManager");
			assertTrue(manager instanceof IabManager);

			NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			controller.start();
			assertEquals(0, shadowOf(notifications).size());
			localPushArrives(activity);
			// While the activity is started, an arriving push posts no notification.
			assertEquals(0, shadowOf(notifications).size());

			controller.stop();
			// After stop, the same push posts exactly one notification.
			localPushArrives(activity);
			assertEquals(1, shadowOf(notifications).size());
		}
	}
}
