/*
 * Drives IabManager through UnityPlayerActivityHeir, with a PlayBillingStandIn bound as the
 * store's billing service, and checks what the manager sends to the "Billing" game object, read
 * back with Unity.messages. setUp makes AsyncTask work run inline, so a background query or
 * consume finishes within the call, and only its posted listener waits for idle on the main
 * looper. Each message has the form "Object.Method(argument)"; lastArgument strips that frame and
 * lastMessage parses the argument as JSON.
 */
package com.jalvator.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.PlayBillingStandIn;
import com.jalvator.Unity;
import com.jalvator.games.UnityPlayerActivityHeir;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private PlayBillingStandIn play;
	private ActivityController<UnityPlayerActivityHeir> controller;
	private IabManager manager;

	@Before
	public void setUp() throws Exception {
		// AsyncTask work now runs on the calling thread, so IabHelper's remote calls complete
		// before the manager method returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		play = new PlayBillingStandIn(app);
		// Any bind for this component now connects to play.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "Billing"), play);
		manager = startManager();
	}

	/**
	 * Builds a fresh activity and its manager and runs the first support check to the end; each
	 * call adds one OnBillingSupported message, which the tests count.
	 */
	private IabManager startManager() {
		controller = Robolectric.buildActivity(UnityPlayerActivityHeir.class).setup();
		IabManager manager = (IabManager) controller.get().getBillingManager();
		manager.getBillingCallback().setGameObjectName("Billing");
		manager.checkBillingSupported();
		// The service connection and posted listener calls are delivered only when the main looper
		// runs.
		idle();
		return manager;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads only the newest message and fails unless it is for the given method;
	 * "Billing.OnPurchaseCanceled()" with OnPurchaseCanceled, for example, gives an empty string.
	 */
	private static String lastArgument(String method) {
		String message = Unity.messages().get(Unity.messages().size() - 1);
		String prefix = "Billing." + method + "(";
		assertTrue(message, message.startsWith(prefix));
		return message.substring(prefix.length(), message.length() - 1);
	}

	private static JSONObject lastMessage(String method) throws Exception {
		return new JSONObject(lastArgument(method));
	}

	private static String receipt(JSONObject order) {
		// Each order carries its receipt JSON URL-safe Base64 encoded in "check".
		return new String(Base64.decode(order.optString("check"), Base64.URL_SAFE));
	}

	@Test
	public void billingIsSupportedOnlyWhereTheStoreCanBeBound() throws Exception {
		assertEquals(Collections.singletonList("Billing.OnBillingSupported({\"billingSupported\":true})"), Unity.messages());

		// The next two starts take the helper's two failure paths: a connection with no billing
		// binder, then a bindService that fails.
		shadowOf(app).setComponentNameAndServiceForBindService(null, null);
		startManager();
		shadowOf(app).declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		startManager();
		// Message 0 comes from setUp; messages 1 and 2 come from the two failing starts.
		assertEquals(Collections.nCopies(2, "Billing.OnBillingSupported({\"billingSupported\":false})"), Unity.messages().subList(1, 3));
	}

	@Test
	public void callbackNamesDirectTheMessages() {
		// The first check goes to whatever default names the callback has; only the renamed second
		// message is checked by content.
		controller = Robolectric.buildActivity(UnityPlayerActivityHeir.class).setup();
		IabManager manager = (IabManager) controller.get().getBillingManager();
		manager.checkBillingSupported();
		idle();
		manager.getBillingCallback().setGameObjectName("Shop");
		manager.getBillingCallback().setBillingSupportedCallback("Ready");
		manager.checkBillingSupported();
		idle();
		assertEquals("Shop.Ready({\"billingSupported\":true})", Unity.messages().get(1));
		assertEquals(2, Unity.messages().size());
	}

	@Test
	public void inventoryListsEveryPaidPurchase() throws Exception {
		play.pay("gems");
		play.pay("gold");
		manager.queryInventory();
		idle();
		JSONObject inventory = lastMessage("OnInventoryReceived");
		assertEquals(0, inventory.getInt("statusCode"));
		JSONArray orders = inventory.getJSONArray("orders");
		// Orders are listed in the order in which they were paid.
		assertEquals(2, orders.length());
		assertEquals("gems", new JSONObject(receipt(orders.getJSONObject(0))).getString("productId"));
		assertEquals("gold", new JSONObject(receipt(orders.getJSONObject(1))).getString("productId"));
		assertFalse(orders.getJSONObject(1).getString("signature").isEmpty());
	}

	/**
	 * A result under requestCode + 1 comes first and must be ignored; the real answer then uses
	 * the result code and data that play gives for the buy.
	 */
	private void buy(String sku) {
		manager.launchPurchaseFlow(sku, "payload");
		ShadowActivity.IntentSenderRequest request = shadowOf(controller.get()).getLastIntentSenderRequest();
		shadowOf(controller.get()).callOnActivityResult(request.requestCode + 1, Activity.RESULT_OK, null);
		shadowOf(controller.get()).callOnActivityResult(request.requestCode, play.buyResultCode(), play.buyResultData());
		idle();
	}

	@Test
	public void aPaidPurchaseFinishesAndAnUnpaidOneIsCanceled() throws Exception {
		// With nothing paid yet, the answer is a cancel, so message 1 is OnPurchaseCanceled.
		buy("gems");
		assertEquals("Billing.OnPurchaseCanceled()", Unity.messages().get(1));

		String token = play.pay("gems");
		buy("gems");
		JSONObject purchase = lastMessage("OnPurchaseFinished");
		assertEquals(0, purchase.getInt("statusCode"));
		assertEquals(token, new JSONObject(receipt(purchase.getJSONObject("order"))).getString("purchaseToken"));

		manager.consumePurchase(token);
		idle();
		assertEquals(0, lastMessage("OnConsumingFinished").getInt("statusCode"));
	}

	@Test
	public void consumingOneKnownTokenRemovesThePurchase() throws Exception {
		String token = play.pay("gems");
		// Sent before any inventory query, so the manager knows no purchase for the token; the
		// final count of 4 shows this call sends nothing.
		manager.consumePurchase(token);
		manager.queryInventory();
		idle();
		manager.consumePurchase(token);
		idle();
		JSONObject consumed = lastMessage("OnConsumingFinished");
		assertEquals(token, new JSONObject(receipt(consumed.getJSONObject("order"))).getString("purchaseToken"));

		// The token is consumed already, so this call sends nothing either; the four messages are
		// the support check, two inventories and one consume.
		manager.consumePurchase(token);
		manager.queryInventory();
		idle();
		assertEquals(0, lastMessage("OnInventoryReceived").getJSONArray("orders").length());
		assertEquals(4, Unity.messages().size());
	}

	@Test
	public void consumingAnArrayAnswersEachKnownToken() throws Exception {
		String gems = play.pay("gems");
		String gold = play.pay("gold");
		manager.queryInventory();
		idle();
		// The unknown token is skipped, which gives two results in array order: gold at index 0
		// and gems at index 1.
		manager.consumePurchaseArray(new JSONArray(Arrays.asList(gold, "unknown", gems)).toString());
		idle();
		JSONArray results = new JSONArray(lastArgument("OnConsumingFinishedArray"));
		assertEquals(2, results.length());
		assertEquals(0, results.getJSONObject(1).getInt("statusCode"));
		assertEquals(gems, new JSONObject(receipt(results.getJSONObject(1).getJSONObject("order"))).getString("purchaseToken"));
	}

	@Test
	public void destroyingTheActivityDisposesBilling() {
		// Destroying the activity must unbind exactly the one connection made in setUp.
		controller.pause().stop().destroy();
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
	}
}
