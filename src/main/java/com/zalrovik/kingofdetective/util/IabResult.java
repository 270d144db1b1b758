package com.zalrovik.kingofdetective.util;

/**
 * The outcome of an in-app billing operation: the service's response code (0 is success, the
 * helper's own failures are negative) and a message.
 */
public class IabResult {
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message + " (response: " + response + ")";
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String toString() {
		return "IabResult: " + mMessage;
	}
}
