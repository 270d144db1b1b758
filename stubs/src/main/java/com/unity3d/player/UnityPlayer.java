/*
 * Stand-in for the Unity engine's player, which is not available here: it delivers nothing to a
 * game, it writes each message to the Android log under the tag "Unity" so that a run shows it.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
	public static final String TAG = "Unity";

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i(TAG, gameObject + " " + method + " " + message);
	}
}
