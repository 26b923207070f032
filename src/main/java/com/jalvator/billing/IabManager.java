/*
 * Drives in-app billing through an IabHelper and reports each outcome to Unity through one shared
 * IabCallback. Calls from the game start setup, inventory queries, purchases and consumption. The
 * helper answers through the four listener fields, which update mInventory and then call the
 * matching IabCallback method. mInventory is filled by a successful query or purchase and emptied
 * by consumption, so a token can be consumed only after one of those has stored it. Purchase
 * results depend on the activity result being passed to handleActivityResult.
 */
package com.jalvator.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.jalvator.billing.util.IabHelper;
import com.jalvator.billing.util.IabResult;
import com.jalvator.billing.util.Inventory;
import com.jalvator.billing.util.Purchase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class IabManager {

	private Activity mActivity = null;
	
	private IabCallback mBillingCallback = new IabCallback();
	private IabHelper mIabHelper;

	/**
	 * Keyed by purchase token; put overwrites, so a token seen again replaces its earlier entry.
	 */
	private HashMap<String, Purchase> mInventory = new HashMap<String, Purchase>();

	/**
	 * Request code given to the purchase flow; handleActivityResult forwards activity results so
	 * the helper can pick out this one.
	 */
	private static final int RC_REQUEST = 10001;
	private static final String TAG = "IabManager";

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
	
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");
	
			// On failure nothing is sent to Unity and mInventory is left as it was.
			if (result.isFailure()) {
				Log.d(TAG, "Failed to query inventory: " + result);
				return;
			} else {
				for (Purchase purchase: inventory.getAllPurchases()) {
					mInventory.put(purchase.getToken(), purchase);
				}

				List<Purchase> purchases = inventory.getAllPurchases();
				mBillingCallback.inventoryReceived(result, purchases);
				Log.d(TAG, "Query inventory was successful.");
			}
		}
	};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
	
			// Any failure is reported as a cancel, so Unity gets no status code for it.
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				mBillingCallback.purchaseCanceled();
				return;
			} else {
				mInventory.put(purchase.getToken(), purchase);
				mBillingCallback.purchaseFinished(result, purchase);
				Log.d(TAG, "Purchase successful.");
			}
		}
	
	};

	// Called when consumption is complete
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// A failed consume keeps the purchase in mInventory and sends nothing to Unity, so the
			// same token can be tried again.
			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
				mInventory.remove(purchase.getToken());
				mBillingCallback.consumingFinished(result, purchase);
			} else {
				Log.d(TAG, "Error while consuming: " + result);
			}
			Log.d(TAG, "End consumption flow.");
		}
	};
	
	IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
	
		@Override
		public void onConsumeMultiFinished(List<IabResult> results, List<Purchase> purchases) {
			Log.d(TAG, "Consumption finished.");
			// Every listed purchase is removed whatever its own result; the per-purchase status
			// codes reach Unity only in the array callback.
			for (Purchase purchase: purchases) {
				mInventory.remove(purchase.getToken());
			}
			mBillingCallback.consumingFinished(results, purchases);
			Log.d(TAG, "End consumption flow.");
		}
		
	};

	public IabManager(Activity unityActivity) {
		mActivity = unityActivity;
		// new Handler() binds to the Looper of the thread that runs this constructor, so that
		// thread must have one.
		mIabHelper = new IabHelper(mActivity, new Handler());
	}

	public IabCallback getBillingCallback() {
		return mBillingCallback;
	}

	public void enableLogging(boolean isEnable) {
		mIabHelper.enableDebugLogging(isEnable);
	}

	/**
	 * Unity gets the billingSupported result on both success and failure.
	 */
	public void checkBillingSupported() {
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				mBillingCallback.billingSupported(result.isSuccess());

				if (!result.isSuccess()) {
					Log.d(TAG, "Problem setting up in-app billing: " + result);
					Log.d(TAG, "Failed to setup.");
					return;
				} else {
					Log.d(TAG, "Setup successful.");
				}
			}
		});
	}

	public void queryInventory() {
		Log.d(TAG, "Querying inventory.");
		mIabHelper.queryInventoryAsync(mGotInventoryListener);
	}

	public void launchPurchaseFlow(String sku, String developerPayload) {
		mIabHelper.launchPurchaseFlow(mActivity, sku, RC_REQUEST, mPurchaseFinishedListener, developerPayload);
	}

	public void consumePurchase(String token) {
		Purchase purchase = mInventory.get(token);
		if (purchase == null) {
			return;
		}
		mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
	}
	
	/**
	 * tokens is a JSON array of token strings, e.g. '["a","b"]'; if only "a" is in mInventory, one
	 * purchase is consumed. Bad JSON is logged, and whatever was collected before the error is
	 * still used.
	 */
	public void consumePurchaseArray(String tokens) {
		List<Purchase> purchases = new ArrayList<Purchase>();
		try {
			JSONArray jTokens = new JSONArray(tokens);
			for(int i=0; i<jTokens.length(); i++) {
				// get(i) returns an Object, and HashMap lookup uses equals, so only string
				// elements can match the String keys.
				Purchase purchase = mInventory.get(jTokens.get(i));
				// tokens not in the inventory are skipped
				if (purchase != null) {
					purchases.add(purchase);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// With no known tokens, no consume starts and Unity gets no callback.
		if (purchases.isEmpty()) {
			return;
		}
		mIabHelper.consumeAsync(purchases, mConsumeMultiFinishedListener);
	}	

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "handleActivityResult(" + requestCode + "," + resultCode + "," + data);
		return mIabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void dispose() {
		Log.d(TAG, "Destroying helper.");
		// The null check makes a repeat call do nothing.
		if (mIabHelper != null) {
			mIabHelper.dispose();
			mIabHelper = null;
		}
	}
}
