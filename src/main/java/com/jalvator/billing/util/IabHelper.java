/*
 * Wraps the billing service's remote interface in listener callbacks. startSetup binds the service
 * and stores its interface in mService once connected, and querying, buying and consuming all call
 * through that field, so they fail until setup has connected. Queries and consumption make their
 * remote calls inside an AsyncTask and post the listener call to mHandler. A purchase is started
 * on the caller's thread and finished later by handleActivityResult, which matches the answer
 * against the request code and listener saved in mRequestCode and mPurchaseListener. dispose
 * unbinds the connection and clears that saved state.
 */
package com.jalvator.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

/**
 * Talks to Google Play's in-app billing service, version 3, for IabManager. The service is bound
 * in startSetup; queries and consumption run off the calling thread, and every listener is called
 * back through the Handler given to the constructor.
 */
public class IabHelper {

	/**
	 * Passed as the first argument of every remote call this class makes.
	 */
	public static final int BILLING_API_VERSION = 3;
	/**
	 * Every query, buy and consume names this item type, so only in-app items are handled.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	// The store's response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// The helper's own code for an error that has no response code: a remote call or the store's
	// answer that failed, or a service that is not bound
	public static final int IABHELPER_ERROR = -1000;

	// Keys of the store's answers
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	/**
	 * Holds the PendingIntent that launchPurchaseFlow starts for the store's purchase screen.
	 */
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String INAPP_DATA_SIGNATURE = "INAPP_DATA_SIGNATURE";
	/**
	 * Parallel lists: the signature at index i belongs to the purchase data at index i.
	 */
	public static final String INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String INAPP_DATA_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	/**
	 * queryPurchases keeps asking for pages until this key reads null.
	 */
	public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

	private static final String TAG = "IabHelper";

	/**
	 * The application context, so binding and unbinding both go through the same context whatever
	 * context the caller passed.
	 */
	private final Context mContext;
	/**
	 * Listeners run on this handler's thread after the calling method has returned, even for
	 * failures known at once, such as a failed bind.
	 */
	private final Handler mHandler;
	private boolean mDebugLog = false;
	/**
	 * Set on connection and cleared on disconnect or dispose. While it is null, remote calls throw
	 * NullPointerException, which the callers catch and report as IABHELPER_ERROR.
	 */
	private IInAppBillingService mService = null;
	/**
	 * Kept so dispose can unbind. It is null when binding failed or after dispose, and dispose
	 * then skips unbindService.
	 */
	private ServiceConnection mServiceConn = null;

	// The purchase flow in progress: its request code and listener
	private int mRequestCode;
	/**
	 * Non-null only while a purchase flow waits for its activity result; handleActivityResult
	 * ignores every result while it is null.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<IabResult> results, List<Purchase> purchases);
	}

	public IabHelper(Context context, Handler handler) {
		mContext = context.getApplicationContext();
		mHandler = handler;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * Binds the store's billing service and asks whether it supports in-app items. Without a
	 * service to bind, or with one that gives no billing binder, setup fails.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		// The support check runs inside the connection callback, so its result is known only after
		// the service connects.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				// Stub.asInterface gives null for a null binder, such as a bound service with no
				// billing interface; this is reported as billing unavailable (3).
				if (mService == null) {
					result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable");
				} else {
					try {
						// The store's answer becomes the result unchanged, so 0 means supported
						// and any other code counts as a failure through IabResult.isSuccess.
						int response = mService.isBillingSupported(BILLING_API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
						result = new IabResult(response, "Billing supported check");
					} catch (RemoteException e) {
						result = new IabResult(IABHELPER_ERROR, e.toString());
					}
				}
				postSetupFinished(listener, result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the interface is dropped; mServiceConn stays, so dispose still unbinds.
				mService = null;
			}
		};

		// setPackage limits this action to services in the store's package.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// When bindService returns false, the connection is dropped so that dispose does not
		// unbind a connection that was never bound, and the failure is still posted.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			postSetupFinished(listener, new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}

	private void postSetupFinished(final OnIabSetupFinishedListener listener, final IabResult result) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(result);
			}
		});
	}

	/**
	 * Lists the owned in-app purchases, page by page while the store gives a continuation token.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		runAsync(new Runnable() {
			public void run() {
				// Created before the query, so the listener always receives an inventory, holding
				// whatever pages were read before an error.
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					result = queryPurchases(inventory);
				} catch (Exception e) {
					result = new IabResult(IABHELPER_ERROR, e.toString());
				}
				// Copied to a final local so the posted Runnable can capture it; result itself is
				// assigned in two branches.
				final IabResult queryResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(queryResult, inventory);
					}
				});
			}
		});
	}

	private IabResult queryPurchases(Inventory inventory) throws Exception {
		// The first call passes a null token.
		String continuationToken = null;
		do {
			logDebug("Querying owned items, continuation token: " + continuationToken);
			Bundle owned = mService.getPurchases(BILLING_API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = owned.getInt(RESPONSE_CODE);
			// A non-OK page stops the loop and returns that code; purchases added from earlier
			// pages stay in the inventory.
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return new IabResult(response, "Error refreshing inventory");
			}
			ArrayList<String> purchaseData = owned.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
			ArrayList<String> signatures = owned.getStringArrayList(INAPP_DATA_SIGNATURE_LIST);
			// Pairs data and signature by index; a signature list shorter than the data list
			// throws IndexOutOfBoundsException, which queryInventoryAsync catches.
			for (int i = 0; i < purchaseData.size(); i++) {
				inventory.addPurchase(new Purchase(purchaseData.get(i), signatures.get(i)));
			}
			// Two pages of 100 and 20 purchases, for example, make two calls and leave 120
			// entries.
			continuationToken = owned.getString(INAPP_CONTINUATION_TOKEN);
		} while (continuationToken != null);
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
	}

	/**
	 * Starts the store's purchase screen for the activity's result. The answer comes back through
	 * handleActivityResult with the same request code.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String developerPayload) {
		logDebug("Launching purchase flow for " + sku);
		IabResult failure;
		try {
			// Unlike queries and consumption, getBuyIntent runs on the caller's thread.
			Bundle buyIntentBundle = mService.getBuyIntent(BILLING_API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
			int response = buyIntentBundle.getInt(RESPONSE_CODE);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
				// Saved only once the store has returned a buy intent; a non-OK answer leaves any
				// earlier saved flow untouched.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The request code comes back through the activity's onActivityResult, which must
				// pass it to handleActivityResult.
				activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			// If starting the screen throws after the listener was saved, clearing it means a
			// later activity result cannot call the listener again after this failure is posted.
			mPurchaseListener = null;
			failure = new IabResult(IABHELPER_ERROR, e.toString());
		}
		// The purchase is null on every failure posted here.
		postPurchaseFinished(listener, failure, null);
	}

	/**
	 * Returns true when the result answers the purchase flow in progress, and hands it to that
	 * flow's listener; a canceled result is a failure.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With a flow saved under 5, for example, a result for 6 returns false, and the flow stays
		// open for the caller to handle the result elsewhere.
		if (mPurchaseListener == null || requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before answering, so one flow gets exactly one callback and a repeated result
		// returns false.
		mPurchaseListener = null;

		// Missing data counts as an error (-1000); data without a RESPONSE_CODE extra counts as
		// OK.
		int response = data == null ? IABHELPER_ERROR : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		IabResult result;
		Purchase purchase = null;
		// Cancel is checked first, so a canceled result reports USER_CANCELED (1) whatever code
		// its data carries.
		if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled");
		} else if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK) {
			result = new IabResult(response, "Purchase failed");
		} else {
			try {
				// A receipt that fails to parse is reported as IABHELPER_ERROR with a null
				// purchase.
				purchase = new Purchase(data.getStringExtra(INAPP_PURCHASE_DATA), data.getStringExtra(INAPP_DATA_SIGNATURE));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful");
			} catch (Exception e) {
				result = new IabResult(IABHELPER_ERROR, e.toString());
			}
		}
		postPurchaseFinished(listener, result, purchase);
		return true;
	}

	private void postPurchaseFinished(final OnIabPurchaseFinishedListener listener, final IabResult result, final Purchase purchase) {
		mHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	/**
	 * The listener gets back the same Purchase object that was passed in, paired with its result.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync(new Runnable() {
			public void run() {
				final IabResult result = consume(purchase);
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(result, purchase);
					}
				});
			}
		});
	}

	/**
	 * Consumes each purchase in turn; the listener gets one result a purchase, in the same order.
	 */
	public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) {
		runAsync(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				// Consumes one purchase after another on the same background task. A failure does
				// not stop the rest, since consume catches every exception, and an empty list
				// posts two empty lists.
				for (Purchase purchase: purchases) {
					results.add(consume(purchase));
				}
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeMultiFinished(results, purchases);
					}
				});
			}
		});
	}

	private IabResult consume(Purchase purchase) {
		logDebug("Consuming " + purchase);
		try {
			// The store's response code is returned as is; 0 means consumed.
			int response = mService.consumePurchase(BILLING_API_VERSION, mContext.getPackageName(), purchase.getToken());
			return new IabResult(response, "Consume");
		} catch (Exception e) {
			return new IabResult(IABHELPER_ERROR, e.toString());
		}
	}

	/**
	 * Unbinds the billing service.
	 */
	public void dispose() {
		logDebug("Disposing.");
		// Guarded so that a failed bind or a second dispose does not call unbindService.
		if (mServiceConn != null) {
			mContext.unbindService(mServiceConn);
			mServiceConn = null;
		}
		// After this, every call reports IABHELPER_ERROR until startSetup connects again.
		mService = null;
		// A result that arrives after dispose makes handleActivityResult return false.
		mPurchaseListener = null;
	}

	private void runAsync(final Runnable work) {
		// Only doInBackground is overridden, so results reach listeners through mHandler and not
		// through onPostExecute.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				work.run();
				return null;
			}
		}.execute();
	}

	private void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
