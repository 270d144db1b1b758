/*
 * Drives MainActivity under Robolectric as the game would, through UnityHost's launch and settle,
 * and checks the messages it sends to Unity, read back from the log. Billing is replaced per test
 * by assigning BillingService.service, and the @After method restores the unpaid default, so no
 * replacement leaks into the next test. Most tests first wait for the start-up inventory reply,
 * then count the messages already received and look only at later ones.
 */
package com.zalrovik.kod;

import static com.zalrovik.kod.UnityHost.launch;
import static com.zalrovik.kod.UnityHost.settle;
import static com.zalrovik.kod.UnityHost.unity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.android.vending.billing.BillingService;
import com.sun.net.httpserver.HttpServer;
import com.zalrovik.kingofdetective.util.Purchase;
import com.zalrovik.kodpluginlib.PlugInHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Seven false chapter flags: the reply an unpaid start sends.
	 */
	static final String ALL_CLOSED = "NativeBridge CallbackResult false;false;false;false;false;false;false";

	@After
	public void unpaid() {
		BillingService.service = new BillingService();
	}

	MainActivity started() throws Exception {
		MainActivity activity = launch().get();
		// Waits for the start-up reply, so later counts of received messages begin after it.
		assertTrue(settle(() -> unity().contains(ALL_CLOSED)));
		return activity;
	}

	/** Waits for the next message to Unity after those already received. */
	static String next(int received) throws Exception {
		// Index received is the first message that came after the count was taken.
		assertTrue(settle(() -> unity().size() > received));
		return unity().get(received);
	}

	@Test
	public void startSendsSevenClosedChapters() throws Exception {
		MainActivity activity = started();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void billingSetupFailureGoesToUnity() throws Exception {
		// Any nonzero answer makes IabHelper's setup fail.
		BillingService.service = new BillingService() {
			@Override
			public int isBillingSupported(int apiVersion, String packageName, String type) {
				return 3;
			}
		};
		// No wait for ALL_CLOSED here: a failed setup sends the error as the first message.
		launch();
		assertTrue(next(0).startsWith("NativeBridge CallbackErrorMsg Problem setting up in-app billing:"));
	}

	@Test
	public void refreshPurchaseQueriesAgain() throws Exception {
		MainActivity activity = started();
		int received = unity().size();
		activity.refreshPurchase();
		assertEquals(ALL_CLOSED, next(received));
	}

	@Test
	public void purchaseChapterIsRefusedUnpaidAndIgnoresOtherIndexes() throws Exception {
		MainActivity activity = started();
		int received = unity().size();
		// Index 9 is expected to send nothing, and index 3 to reach billing, which the default
		// service refuses.
		activity.purchaseChapter(9);
		activity.purchaseChapter(3);
		assertTrue(next(received).startsWith("NativeBridge CallbackErrorMsg Error purchasing:"));
		// A supplier that never holds makes settle run its full 3 s, so any late extra message
		// would show in the count.
		settle(() -> false);
		assertEquals(received + 1, unity().size());
	}

	static Purchase purchase(String sku, int state, int year, int month, int day) throws Exception {
		// GregorianCalendar months start at 0, so (2014, 7, 11) is 11 July 2014, local midnight.
		long time = new GregorianCalendar(year, month - 1, day).getTimeInMillis();
		return new Purchase("{\"productId\":\"" + sku + "\",\"purchaseState\":" + state + ",\"purchaseTime\":" + time + "}", "");
	}

	static String states(MainActivity activity, Purchase... purchases) throws Exception {
		int received = unity().size();
		activity.refreshPurchase(purchases);
		return next(received).substring("NativeBridge CallbackResult ".length());
	}

	@Test
	public void purchasesBecomeChapterStates() throws Exception {
		MainActivity activity = started();
		// The expected strings pin how SKU, purchase state and purchase date become the seven
		// flags; the second and third calls both hold complete_edition, with dates five days
		// apart.
		assertEquals("true;false;false;true;false;true;true", states(activity,
				purchase("first_volume", 0, 2014, 6, 1), purchase("second_volume", 1, 2014, 6, 1),
				purchase("complete_edition", 0, 2014, 7, 11)));
		assertEquals("false;false;true;true;true;true;false", states(activity,
				purchase("complete_edition", 0, 2014, 8, 1), purchase("third_volume", 0, 2015, 1, 1),
				purchase("dlc_mini_case_01", 0, 2015, 1, 1)));
		assertEquals("false;false;false;true;false;false;true", states(activity,
				purchase("complete_edition", 0, 2014, 8, 6), purchase("dlc_mini_case_03", 0, 2015, 1, 1)));
	}

	@Test
	public void paidPurchaseWithBadSignatureUnlocksNothing() throws Exception {
		BillingService.service = new BillingService() {
			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				// The bundle has no RESPONSE_CODE, and Bundle.getInt gives 0 for a missing key, so
				// the buy request counts as accepted and the flow waits for its result.
				Bundle paid = new Bundle();
				paid.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
				return paid;
			}
		};
		MainActivity activity = started();
		int received = unity().size();
		activity.purchaseChapter(3);
		// A signature that does not verify against the app's key, so the purchase must unlock
		// nothing.
		Intent data = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl")
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"complete_edition\",\"purchaseState\":0}");
		// 4242 is not the purchase flow's request code, so it is not handled as a purchase and
		// nothing reaches Unity.
		activity.onActivityResult(4242, Activity.RESULT_OK, data);
		settle(() -> false);
		assertEquals(received, unity().size());
		// The test relies on 10001 being the request code the activity gives the purchase flow.
		activity.onActivityResult(10001, Activity.RESULT_OK, data);
		assertTrue(next(received).startsWith("NativeBridge CallbackErrorMsg Error purchasing:"));
		assertEquals("false;false;false;false;false;false;false", activity.getStateString());
	}

	@Test
	public void chapterStateStore() throws Exception {
		MainActivity activity = started();
		assertNull(new PlugInHelper(activity).getState());
		boolean[] states = {true, false, true, false, false, true, false};
		activity.saveState(states);
		assertArrayEquals(states, activity.getState());
		assertEquals("true;false;true;false;false;true;false", activity.getStateString());
	}

	static AlertDialog inputDialog(MainActivity activity, boolean cancelable) throws Exception {
		// Dialog 7, with the preset text Holmes and a five-character limit on input.
		activity.RequestInputString(7, "Name", "Who are you?", "Holmes", 5, cancelable);
		// A supplier that holds at once runs the looper a single time, enough to show the dialog.
		settle(() -> true);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void requestInputString() throws Exception {
		MainActivity activity = started();
		int received = unity().size();
		AlertDialog dialog = inputDialog(activity, false);
		// A dialog that cannot be canceled hides its negative button.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		EditText field = (EditText) shadowOf(dialog).getView();
		field.setText("Watson and Lestrade");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The typed text is cut to five characters: Watson and Lestrade becomes Watso.
		assertEquals("NativeBridge CallbackInputString 7;Watso", next(received));

		inputDialog(activity, true).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The preset Holmes comes back whole although it has six characters, so the limit does not
		// cut the preset text.
		assertEquals("NativeBridge CallbackInputString 7;Holmes", next(received + 1));

		inputDialog(activity, true).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Canceling sends only the dialog's id.
		assertEquals("NativeBridge CallbackInputStringCancel 7", next(received + 2));
	}

	@Test
	public void sendUnityErrorMessage() throws Exception {
		MainActivity activity = started();
		int received = unity().size();
		activity.sendUnityErrorMessage("oops");
		assertEquals("NativeBridge CallbackErrorMsg oops", next(received));
	}

	@Test
	public void newIntentWithImageUrlShowsTheImage() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/icon_d.png"));
		server.createContext("/d.png", exchange -> {
			// The image is served as a generic binary type, and the test still expects a drawable.
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		server.start();
		try {
			ActivityController<MainActivity> controller = launch();
			controller.newIntent(new Intent());
			// An intent without imageUrl must show no dialog.
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			controller.newIntent(new Intent().putExtra("imageUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/d.png"));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertNotNull(((ImageView) shadowOf(dialog).getView()).getDrawable());
		} finally {
			// Stops at once, freeing the port even when an assertion fails.
			server.stop(0);
		}
	}
}
