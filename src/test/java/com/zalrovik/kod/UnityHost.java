/*
 * Shared helpers for the tests: launch installs the Play services package and starts MainActivity,
 * settle runs the main looper until a condition holds, and unity reads back the messages sent to
 * Unity. The run test reads the calls property and invokes each call's UnityListener method on the
 * activity by reflection, with arguments parsed from text.
 */
package com.zalrovik.kod;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.zalrovik.kodpluginlib.UnityListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import regserver.RegistrationServer;

/**
 * The start: Android (Robolectric) launches MainActivity on a phone with Play services, then the
 * game's part, each call of -Dcalls made on it as a Unity script does, e.g.
 * mvn test -Dtest=UnityHost -Drobolectric.logging=stdout -Dcalls="refreshPurchase;purchaseChapter 3;saveState true,false;getState"
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	public static ActivityController<MainActivity> launch() {
		PackageInfo playServices = new PackageInfo();
		playServices.packageName = "com.google.android.gms";
		// Without this package the activity asks to install Play services instead of starting.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	/** Runs the main looper, with background work going on, until done holds or 3 s have passed. */
	public static boolean settle(BooleanSupplier done) throws InterruptedException {
		// 300 rounds of 10 ms give about 3 s; the looper is idled before each check, so posted
		// work runs first. A supplier that never holds waits the full time, and one that always
		// holds idles once.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) return true;
			Thread.sleep(10);
		}
		return false;
	}

	/** What Unity has received, as "gameObject method message". */
	public static List<String> unity() {
		List<String> messages = new ArrayList<String>();
		// UnityPlayer.UnitySendMessage logs each message under this tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) messages.add(item.msg);
		return messages;
	}

	@Test
	public void run() throws Exception {
		RegistrationServer.start();
		MainActivity activity = launch().get();
		settle(() -> !RegistrationServer.regIds.isEmpty() && !unity().isEmpty());
		for (String call : System.getProperty("calls", "").split(";")) {
			if (call.isBlank()) continue;
			// The name ends at the first space and the arguments are comma-separated: saveState
			// true,false gives the name saveState and the arguments true and false.
			String[] nameAndArgs = call.trim().split(" ", 2);
			String[] args = nameAndArgs.length > 1 ? nameAndArgs[1].split(",") : new String[0];
			for (Method method : UnityListener.class.getMethods()) {
				if (!method.getName().equals(nameAndArgs[0])) continue;
				Class<?>[] types = method.getParameterTypes();
				Object[] values = new Object[types.length];
				// Each parameter other than boolean[] takes the argument at its own position,
				// parsed to int or boolean as needed; too few arguments throw
				// ArrayIndexOutOfBoundsException.
				for (int i = 0; i < types.length; i++) {
					// A boolean[] parameter takes all the arguments, e.g. [true, false] here.
					if (types[i] == boolean[].class) {
						boolean[] states = new boolean[args.length];
						for (int j = 0; j < args.length; j++) states[j] = Boolean.parseBoolean(args[j].trim());
						values[i] = states;
					} else if (types[i] == int.class) values[i] = Integer.parseInt(args[i].trim());
					else if (types[i] == boolean.class) values[i] = Boolean.parseBoolean(args[i].trim());
					else values[i] = args[i];
				}
				// Every public method of that name is invoked, one after another.
				Object answer = method.invoke(activity, values);
				settle(() -> false);
				System.out.println(call.trim() + " returned " + (answer instanceof boolean[] ? Arrays.toString((boolean[]) answer) : answer));
			}
		}
		RegistrationServer.stop();
	}
}
