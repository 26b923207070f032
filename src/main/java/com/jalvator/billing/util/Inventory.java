package com.jalvator.billing.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases that the store lists as owned.
 */
public class Inventory {

	private final List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
