/*
 * Stand-in for Google Play services on the device, which are not available here: it answers from
 * the device's package manager whether the Play services package is installed and enabled.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.content.pm.PackageManager;

public final class GooglePlayServicesUtil {
	public static final String GOOGLE_PLAY_SERVICES_PACKAGE = "com.google.android.gms";

	/** 0 when available, 1 when missing, 3 when disabled. */
	public static int isGooglePlayServicesAvailable(Context context) {
		try {
			return context.getPackageManager().getApplicationInfo(GOOGLE_PLAY_SERVICES_PACKAGE, 0).enabled ? 0 : 3;
		} catch (PackageManager.NameNotFoundException e) {
			return 1;
		}
	}

	/** Missing, out of date, disabled and invalid installs are the ones a user can fix. */
	public static boolean isUserRecoverableError(int errorCode) {
		return errorCode == 1 || errorCode == 2 || errorCode == 3 || errorCode == 9;
	}
}
