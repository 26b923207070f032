package com.jalvator.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.vending.billing.PlayBillingStandIn;
import com.jalvator.Unity;
import com.jalvator.billing.IabManager;
import com.jalvator.games.UnityPlayerActivityHeir;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host's part under Robolectric. Android creates UnityApplication and starts
 * the game activity, handing over Google Play's billing service (its stand-in) when bound; Unity
 * makes its first billing calls. Prints each message that Unity receives.
 * Run with: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		System.out.println("Android created " + app.getClass().getName());
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), new PlayBillingStandIn(app));
		UnityPlayerActivityHeir game = Robolectric.buildActivity(UnityPlayerActivityHeir.class).setup().get();

		IabManager billing = (IabManager) game.getBillingManager();
		billing.getBillingCallback().setGameObjectName("BillingManager");
		billing.checkBillingSupported();
		shadowOf(Looper.getMainLooper()).idle();

		for (String message: Unity.messages()) {
			System.out.println("Unity received " + message);
		}
	}
}
