/*
 * Stand-in for Google Play's in-app billing service (version 3), which is not available here.
 * IabHelper reaches it directly through BillingService.service, as there is nothing to bind to.
 * It answers unpaid: billing is supported, nothing is owned and every purchase is refused.
 */
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class BillingService {
	public static BillingService service = new BillingService();

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return 0;
	}

	public Bundle getPurchases(int apiVersion, String packageName, String type) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return owned;
	}

	/** Refused as not paid: response 1, the user canceled. */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle refused = new Bundle();
		refused.putInt("RESPONSE_CODE", 1);
		return refused;
	}
}
