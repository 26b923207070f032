package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import com.jalvator.billing.util.IabHelper;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's side of in-app billing (Play is not rebuilt); it is handed to
 * bindService as Android hands over Play's binder. It answers unpaid: it owns nothing and a buy
 * ends canceled, unless a test's own call to pay(sku) records a payment. A paid sku's purchase is
 * then owned and listed, one purchase a page, until consumePurchase removes it, and a buy of it
 * ends with its JSON and a signature made with a key of its own. The store's purchase screen is
 * the buy's result: buyResultCode() and buyResultData(), for the activity's onActivityResult.
 */
public class PlayBillingStandIn extends IInAppBillingService.Stub {

	private final Context mContext;
	private final KeyPair mKeys;
	// purchase token -> purchase, of the owned purchases
	private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();
	private int mOrders = 0;
	private int mBuyResultCode = Activity.RESULT_CANCELED;
	private Intent mBuyResultData = null;

	public PlayBillingStandIn(Context context) throws Exception {
		mContext = context;
		mKeys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	/**
	 * Records that the user paid for the sku, and returns the purchase's token.
	 */
	public String pay(String sku) throws JSONException {
		String token = "token." + (++mOrders);
		JSONObject purchase = new JSONObject();
		purchase.put("orderId", "order." + mOrders);
		purchase.put("packageName", mContext.getPackageName());
		purchase.put("productId", sku);
		purchase.put("purchaseTime", System.currentTimeMillis());
		purchase.put("purchaseState", 0);
		purchase.put("purchaseToken", token);
		mOwned.put(token, purchase);
		return token;
	}

	public int buyResultCode() {
		return mBuyResultCode;
	}

	public Intent buyResultData() {
		return mBuyResultData;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == IabHelper.BILLING_API_VERSION && IabHelper.ITEM_TYPE_INAPP.equals(type)
				? IabHelper.BILLING_RESPONSE_RESULT_OK
				: IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		mBuyResultCode = Activity.RESULT_CANCELED;
		mBuyResultData = new Intent().putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_USER_CANCELED);
		for (JSONObject purchase: mOwned.values()) {
			if (purchase.optString("productId").equals(sku)) {
				String json = purchase.toString();
				mBuyResultCode = Activity.RESULT_OK;
				mBuyResultData = new Intent()
						.putExtra(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK)
						.putExtra(IabHelper.INAPP_PURCHASE_DATA, json)
						.putExtra(IabHelper.INAPP_DATA_SIGNATURE, sign(json));
			}
		}
		Bundle bundle = new Bundle();
		bundle.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable(IabHelper.BUY_INTENT, PendingIntent.getActivity(mContext, 0, new Intent("com.android.vending.billing.PURCHASE"), 0));
		return bundle;
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		ArrayList<String> tokens = new ArrayList<String>(mOwned.keySet());
		int page = continuationToken == null ? 0 : Integer.parseInt(continuationToken);
		ArrayList<String> purchaseData = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		Bundle bundle = new Bundle();
		if (page < tokens.size()) {
			String json = mOwned.get(tokens.get(page)).toString();
			purchaseData.add(json);
			signatures.add(sign(json));
			if (page + 1 < tokens.size()) {
				bundle.putString(IabHelper.INAPP_CONTINUATION_TOKEN, String.valueOf(page + 1));
			}
		}
		bundle.putInt(IabHelper.RESPONSE_CODE, IabHelper.BILLING_RESPONSE_RESULT_OK);
		bundle.putStringArrayList(IabHelper.INAPP_PURCHASE_DATA_LIST, purchaseData);
		bundle.putStringArrayList(IabHelper.INAPP_DATA_SIGNATURE_LIST, signatures);
		return bundle;
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null
				? IabHelper.BILLING_RESPONSE_RESULT_OK
				: IabHelper.BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED;
	}

	private String sign(String json) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(mKeys.getPrivate());
			signature.update(json.getBytes());
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
