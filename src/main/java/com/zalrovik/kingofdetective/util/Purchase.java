/*
 * Parses one purchase's JSON data; productId is required, so data without it throws JSONException,
 * which IabHelper reports as a bad response.
 */
package com.zalrovik.kingofdetective.util;

import org.json.JSONException;
import org.json.JSONObject;

/** A purchase, read from the billing service's purchase data JSON. */
public class Purchase {
	String mSku;
	String mToken;
	int mPurchaseState;
	long mPurchaseTime;

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mSku = o.getString("productId");
		// Optional fields: absent ones read as an empty string or 0.
		mToken = o.optString("purchaseToken");
		mPurchaseState = o.optInt("purchaseState");
		mPurchaseTime = o.optLong("purchaseTime");
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public int getPurchaseState() { return mPurchaseState; }
	public long getPurchaseTime() { return mPurchaseTime; }
}
