/*
 * Stand-in for Google Cloud Messaging of Google Play services, which is not available here: it
 * makes registration ids itself and reads the type of a message from its intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

	private final String packageName;

	private GoogleCloudMessaging(Context context) {
		packageName = context.getPackageName();
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** A new registration id for this app at each call. */
	public String register(String... senderIds) throws IOException {
		return packageName + ":" + UUID.randomUUID();
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
