package com.jalvator.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the store reports it: its receipt JSON, the store's signature of it, and the
 * purchase token that consumption names.
 */
public class Purchase {

	private final String mOriginalJson;
	private final String mSignature;
	private final String mToken;

	public Purchase(String json, String signature) throws JSONException {
		mOriginalJson = json;
		mSignature = signature;
		mToken = new JSONObject(json).optString("purchaseToken");
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	public String getToken() {
		return mToken;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
