/*
 * Checks UnityApi's entry points. Callbacks from the native side must reach the game through
 * UnityPlayer, where they are read back from its log tag. The game's integer phase must pick
 * between the debug and release failure messages of Api.AirInitialize.
 */
package com.linecorp.air.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityApiTest {

	@Test
	public void initializeFromUnityForwardsNativeCallbacksToTheGame() {
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).create().get();
		assertEquals(0, UnityApi.InitializeFromUnity(0));
		assertEquals(0, Api.AirCallback(4, 7, "text"));
		// Re-initializing also answers 0, and the single log entry shows that initialization
		// itself sends nothing to the game.
		assertEquals(0, UnityApi.InitializeFromUnity(0));

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("UnityPlayer");
		assertEquals(1, logs.size());
		// The game receives the numeric code rather than the type name, as type:arg:message after
		// the target object and method.
		assertEquals("ArmorApi.CallbackProxy: 4:7:text", logs.get(0).msg);
	}

	@Test
	public void setPhaseSelectsDebugOnlyForOne() {
		final List<String> messages = new ArrayList<String>();
		final Api.OnAirCallbackListener listener = (callbackType, arg, message) -> messages.add(message);
		// Forces AirInitialize to fail, so each call below yields exactly one message.
		ShadowBuild.setVersionRelease("0");
		assertEquals(0, UnityApi.AirSetPhase(1));
		Api.AirInitialize(RuntimeEnvironment.getApplication(), listener, 0);
		assertEquals(0, UnityApi.AirSetPhase(2));
		Api.AirInitialize(RuntimeEnvironment.getApplication(), listener, 0);

		assertEquals(2, messages.size());
		// Phase 1 gives the debug text containing " != ", while phase 2 gives the empty release
		// text.
		assertTrue(messages.get(0), messages.get(0).contains(" != "));
		assertEquals("", messages.get(1));
	}
}
