/*
 * Checks push registration and incoming messages end to end: MainActivity registers for GCM at
 * launch and posts the id to RegistrationServer, keeping its progress in shared preferences, and a
 * received broadcast goes through GcmBroadcastReceiver to GcmIntentService, whose notification is
 * read back from the NotificationManager shadow.
 */
package com.zalrovik.kod;

import static com.zalrovik.kod.UnityHost.launch;
import static com.zalrovik.kod.UnityHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.zalrovik.kodpluginlib.GcmIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import regserver.RegistrationServer;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	@Test
	public void startRegistersAndResendsUntilConfirmed() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Preferences named after the application class: where the registration id, its completion
		// flag and the app version are expected.
		SharedPreferences prefs = app.getSharedPreferences(app.getClass().getSimpleName(), Context.MODE_PRIVATE);

		// No server runs yet, so the id is stored but reg_complete stays false.
		launch();
		assertTrue(settle(() -> prefs.contains("registration_id") && prefs.contains("reg_complete")));
		assertFalse(prefs.getBoolean("reg_complete", true));
		String regId = prefs.getString("registration_id", null);
		assertEquals(1, prefs.getInt("appVersion", 0));

		RegistrationServer.start();
		try {
			// The next launch resends the stored id instead of registering again.
			launch();
			assertTrue(settle(() -> prefs.getBoolean("reg_complete", false)));
			assertEquals(regId, RegistrationServer.regIds.get(0));

			// An app version other than 1 makes the next launch register a new id and post it.
			prefs.edit().putInt("appVersion", 0).commit();
			launch();
			assertTrue(settle(() -> RegistrationServer.regIds.size() == 2 && prefs.getInt("appVersion", 0) == 1));
			assertNotEquals(regId, RegistrationServer.regIds.get(1));
			assertEquals(RegistrationServer.regIds.get(1), prefs.getString("registration_id", null));
		} finally {
			RegistrationServer.stop();
		}
	}

	@Test
	public void missingPlayServicesAskToInstallAndCancelFinishes() throws Exception {
		// Built without launch(), so the Play services package is not installed and the activity
		// asks for it.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Get Google Play services", shadowOf(dialog).getTitle());
		dialog.cancel();
		assertTrue(settle(activity::isFinishing));
	}

	static Notification push(Intent message) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(message.setAction("com.google.android.c2dm.intent.RECEIVE"));
		settle(() -> true);
		// Robolectric only records started services, so the test builds the one the receiver
		// started and runs its onStartCommand itself.
		Robolectric.buildService(GcmIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		settle(() -> false);
		// Null when no notification was posted under that id.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(GcmIntentService.NOTIFICATION_ID);
	}

	@Test
	public void gcmMessageBecomesNotification() throws Exception {
		assertEquals(null, push(new Intent().putExtra("msg", "no type")));
		// A send_error message posts nothing, even with msgType FromD.
		assertEquals(null, push(new Intent().putExtra("message_type", "send_error").putExtra("msgType", "FromD").putExtra("msg", "lost")));
		Notification note = push(new Intent().putExtra("msgType", "FromD").putExtra("msg", "Meet me at midnight"));
		assertEquals("D의 도전장", note.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Meet me at midnight", note.extras.getString(Notification.EXTRA_TEXT));
	}
}
