/*
 * startSetup must run first: it takes BillingService.service, which every later call uses without
 * a null check, and reports at once whether version 3 is supported. queryInventoryAsync asks for
 * the owned items on a new thread and posts the result back through a Handler to the calling
 * thread. launchPurchaseFlow either reports a refusal at once or starts the buy intent and
 * remembers its request code and listener, which handleActivityResult later matches and clears.
 * Both paths accept a purchase only after verifyPurchase.
 */
package com.zalrovik.kingofdetective.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;

import com.android.vending.billing.BillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

/**
 * In-app billing (version 3): sets billing up, queries the owned items and runs the purchase flow.
 * Every purchase's signature is checked against the app's public key; one that does not verify is
 * not owned.
 */
public class IabHelper {
	/**
	 * Zero is the service's success code; the helper's own failures are negative, so they never
	 * collide with the service's codes.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;

	/**
	 * Key of the response code, both in the service's bundles and in the purchase result intent.
	 */
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	Context mContext;
	String mSignatureBase64;
	/**
	 * Null until startSetup and again after dispose; the billing calls use it unchecked.
	 */
	BillingService mService;
	int mRequestCode;
	/**
	 * Set only while a buy intent is out; cleared once its result is reported, when sending fails,
	 * or on dispose.
	 */
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		mService = BillingService.service;
		int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
		listener.onIabSetupFinished(new IabResult(response,
				response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
	}

	public void dispose() {
		mService = null;
		mPurchaseListener = null;
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// Created on the calling thread, which needs a Looper; the listener runs on that thread.
		final Handler handler = new Handler();
		// Captured now, so a dispose during the query does not affect the background thread.
		final BillingService service = mService;
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				Bundle owned = service.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				int response = owned.getInt(RESPONSE_CODE);
				if (response == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The two lists are parallel: index i of the data pairs with index i of the
					// signatures. A purchase whose signature fails is dropped without changing the
					// response.
					for (int i = 0; i < dataList.size(); i++) {
						try {
							if (verifyPurchase(dataList.get(i), signatureList.get(i))) {
								inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
							}
						} catch (JSONException e) {
							// A parse error marks the whole query bad, but the loop goes on and
							// the purchases already added are still delivered.
							response = IABHELPER_BAD_RESPONSE;
						}
					}
				}
				final IabResult result = new IabResult(response,
						response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful." : "Error refreshing inventory.");
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}).start();
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
		int response = buyIntentBundle.getInt(RESPONSE_CODE);
		// A refusal is reported at once with no purchase, and no listener is stored.
		if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
			return;
		}
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// Both are stored before the intent starts, so handleActivityResult can match the result.
		mRequestCode = requestCode;
		mPurchaseListener = listener;
		try {
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			mPurchaseListener = null;
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/** True when the result belongs to the purchase flow: it is then reported to its listener. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning false lets the caller handle results of other requests.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before reporting, so a repeated result for the same code is not reported twice.
		mPurchaseListener = null;

		// A result intent without a response code counts as success; a null intent is a bad
		// response.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK || purchaseData == null || signature == null) {
			// When the service said OK but the result is still unusable, e.g. resultCode
			// RESULT_CANCELED with response 0, the code becomes IABHELPER_BAD_RESPONSE, so the
			// listener never sees success.
			listener.onIabPurchaseFinished(new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_BAD_RESPONSE : response,
					"Problem purchasing item (result code " + resultCode + ")."), null);
			return true;
		}
		try {
			// Parsed before verifying so the failure message can name the SKU; a failed
			// verification still hands over the purchase, with a failing result.
			Purchase purchase = new Purchase(purchaseData, signature);
			if (!verifyPurchase(purchaseData, signature)) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} catch (JSONException e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
		}
		return true;
	}

	/** Checks the RSA (SHA1withRSA) signature of the purchase data against the app's public key. */
	boolean verifyPurchase(String signedData, String signature) {
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			// A bad key, bad Base64 or any other error counts as not verified instead of being
			// thrown.
			return false;
		}
	}
}
