package com.zalrovik.kingofdetective.util;

import java.util.HashMap;
import java.util.Map;

/** The items that the user owns, by SKU. */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase purchase) {
		mPurchaseMap.put(purchase.getSku(), purchase);
	}
}
