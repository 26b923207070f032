/*
 * Turns billing results into JSON strings and sends each one to a named Unity method through the
 * inherited invoke, which targets the game object set on UnityCallback. Each reporting method
 * builds its own JSON. A purchase is sent as the Base64 of its original JSON under "check", plus
 * its signature. Method names start as the On... defaults, and the setters replace them before
 * events arrive. If a JSONException occurs while building, the partly filled object is still sent.
 */
package com.jalvator.billing;

import android.util.Base64;

import com.jalvator.billing.util.IabResult;
import com.jalvator.billing.util.Purchase;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IabCallback extends UnityCallback {

	/**
	 * Each of these six names is the Unity method that the matching reporting method calls; a null
	 * or empty name makes invoke log an error and send nothing.
	 */
	private String mBillingSupportedCallback = "OnBillingSupported";
	private String mInventoryReceivedCallback = "OnInventoryReceived";
	private String mPurchaseFinishedCallback = "OnPurchaseFinished";
	private String mPurchaseCanceledCallback = "OnPurchaseCanceled";
	private String mConsumingFinishedCallback = "OnConsumingFinished";
	private String mConsumingFinishedArrayCallback = "OnConsumingFinishedArray";

	public IabCallback() {
	}

	public void setBillingSupportedCallback(String billingSupportedCallback) {
		mBillingSupportedCallback = billingSupportedCallback;
	}

	public void setInventoryReceivedCallback(String inventoryReceivedCallback) {
		mInventoryReceivedCallback = inventoryReceivedCallback;
	}

	public void setPurchaseFinishedCallback(String purchaseFinishedCallback) {
		mPurchaseFinishedCallback = purchaseFinishedCallback;
	}

	public void setPurchaseCanceledCallback(String purchaseCanceledCallback) {
		mPurchaseCanceledCallback = purchaseCanceledCallback;
	}

	public void setConsumingFinishedCallback(String consumingFinishedCallback) {
		mConsumingFinishedCallback = consumingFinishedCallback;
	}

	public void setConsumingFinishedArrayCallback(String consumingFinishedArrayCallback) {

		mConsumingFinishedArrayCallback = consumingFinishedArrayCallback;
	}

	/**
	 * Sends an object with one field, e.g. {"billingSupported":false} when setup failed.
	 */
	public void billingSupported(boolean isBillingSupported) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("billingSupported", isBillingSupported);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		invoke(mBillingSupportedCallback, resultJson.toString());
	}

	/**
	 * Sends {"statusCode":n,"orders":[...]} with one check/signature object per purchase; an empty
	 * purchase list gives "orders":[].
	 */
	public void inventoryReceived(IabResult result, List<Purchase> purchases) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("statusCode", result.getResponse());

			JSONArray ordersJson = new JSONArray();
			for (Purchase purchase: purchases) {
				JSONObject orderJson = new JSONObject();
				// URL_SAFE uses '-' and '_' instead of '+' and '/', and NO_WRAP leaves out line
				// breaks, so the encoded text stays one line inside the JSON string.
				orderJson.put("check", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
				orderJson.put("signature", purchase.getSignature());
				ordersJson.put(orderJson);
			}
			resultJson.put("orders", ordersJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		invoke(mInventoryReceivedCallback, resultJson.toString());
	}

	/**
	 * Same order shape as an inventory entry, but under a single "order" key next to "statusCode".
	 */
	public void purchaseFinished(IabResult result, Purchase purchase) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("statusCode", result.getResponse());
			JSONObject orderJson = new JSONObject();
			orderJson.put("check", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			orderJson.put("signature", purchase.getSignature());
			resultJson.put("order", orderJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		invoke(mPurchaseFinishedCallback, resultJson.toString());
	}

	/**
	 * Only the method name is sent; invoke turns the missing argument into an empty string.
	 */
	public void purchaseCanceled() {
		invoke(mPurchaseCanceledCallback);
	}

	public void consumingFinished(IabResult result, Purchase purchase) {
		JSONObject resultJson = new JSONObject();
		try {
			resultJson.put("statusCode", result.getResponse());
			JSONObject orderJson = new JSONObject();
			orderJson.put("check", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
			orderJson.put("signature", purchase.getSignature());
			resultJson.put("order", orderJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		invoke(mConsumingFinishedCallback, resultJson.toString());
	}

	/**
	 * Sends a JSON array with one {"statusCode","order"} object per purchase, in the order of the
	 * purchases list.
	 */
	public void consumingFinished(List<IabResult> results, List<Purchase> purchases) {
		JSONArray resultJson = new JSONArray();
		try {
			// results are paired with purchases by position
			Iterator<IabResult> resultIterator = results.iterator();
			for (Purchase purchase: purchases) {
				// results must hold at least as many entries as purchases, or next() throws
				// NoSuchElementException, which the JSONException handler does not catch.
				IabResult result = resultIterator.next();
				
				JSONObject transactionJson = new JSONObject();
				transactionJson.put("statusCode", result.getResponse());
				
				JSONObject orderJson = new JSONObject();
				orderJson.put("check", Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.URL_SAFE | Base64.NO_WRAP));
				orderJson.put("signature", purchase.getSignature());
				transactionJson.put("order", orderJson);
				
				resultJson.put(transactionJson);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		invoke(mConsumingFinishedArrayCallback, resultJson.toString());
	}
}
