/*
 * Runs each public call once and prints its answer. The calls go first through Api with a printing
 * listener, then through UnityApi after UnityPlayer has been given an Activity. The last
 * AirCallback shows where a native callback lands once the game has initialized.
 */
package com.linecorp.air.sdk;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The SDK's example, run with `mvn -B test -Dtest=Example`: an app's calls through Api, then a
 * Unity game's through UnityApi, under Robolectric with the stand-in native library.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

	@Test
	public void run() {
		Api.OnAirCallbackListener listener = (callbackType, arg, message) -> System.out.println("app callback: " + callbackType + " " + arg + " " + message);
		System.out.println("AirInitialize: " + Api.AirInitialize(RuntimeEnvironment.getApplication(), listener, 0));
		System.out.println("AirSdkVersion: " + Api.AirSdkVersion());
		System.out.println("AirForeground: " + Api.AirForeground());
		System.out.println("AirActive: " + Api.AirActive());
		System.out.println("AirInactive: " + Api.AirInactive());
		System.out.println("AirBackground: " + Api.AirBackground());
		System.out.println("AirSetUserId: " + Api.AirSetUserId(42L));
		System.out.println("AirCheck: " + Api.AirCheck(1, 0));
		// The enum's code field is the int the native side passes, here the one for
		// DETECTED_ROOTING.
		System.out.println("AirCallback: " + Api.AirCallback(Api.AirCallbackType.AIR_CALLBACK_DETECTED_ROOTING.code, 0, "from the app"));

		// Gives the Unity path an Activity before any UnityApi call, as UnityApiTest also does.
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
		// Echoes Android log output to the console, so the messages UnityPlayer logs for the game
		// appear among the printed answers.
		ShadowLog.stream = System.out;
		System.out.println("UnityApi.AirSetPhase: " + UnityApi.AirSetPhase(1));
		System.out.println("UnityApi.InitializeFromUnity: " + UnityApi.InitializeFromUnity(0));
		System.out.println("AirCallback: " + Api.AirCallback(Api.AirCallbackType.AIR_CALLBACK_DETECTED_EMULATOR.code, 0, "from the game"));
	}
}
