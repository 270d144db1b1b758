/*
 * Stand-in for the Unity engine's activity, which is not available here: a plain Activity that
 * MainActivity extends, so that its lifecycle overrides call into Android's own.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
