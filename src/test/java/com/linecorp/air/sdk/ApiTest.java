/*
 * Checks Api's Java-facing behaviour under Robolectric. Every test starts with the listener
 * registered in initialize. Callbacks are recorded in calls as type:arg:message strings, so each
 * test can assert both return codes and what reached the listener. The tests cover the failure
 * text per phase, how native callback codes map to type names, replacing or clearing the listener,
 * and the zero answers of the remaining calls.
 */
package com.linecorp.air.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

	/**
	 * JUnit builds a new instance for each test, so this list starts empty every time.
	 */
	private final List<String> calls = new ArrayList<String>();
	/**
	 * Concatenation turns the callback type into its name and a null message into "null", and the
	 * assertions on calls depend on both.
	 */
	private final Api.OnAirCallbackListener listener = (callbackType, arg, message) -> calls.add(callbackType + ":" + arg + ":" + message);

	@Before
	public void initialize() {
		// Runs before every test, so any callback a test triggers lands in calls unless the test
		// replaces the listener.
		assertEquals(0, Api.AirInitialize(RuntimeEnvironment.getApplication(), listener, 0));
	}

	@Test
	public void initializeAnswersZeroWithoutFailure() {
		// Passing 1 as the last argument still answers 0 and reports nothing.
		assertEquals(0, Api.AirInitialize(RuntimeEnvironment.getApplication(), listener, 1));
		assertTrue(calls.isEmpty());
	}

	@Test
	public void initMismatchIsReportedWithItsTextOnlyInDebugPhase() {
		// With the release version forced to "0", both AirInitialize calls below fail with -1;
		// only the phase set just before each one changes the reported text.
		ShadowBuild.setVersionRelease("0");
		assertEquals(0, Api.AirSetPhase(Api.AirPhase.AIR_PHASE_DEBUG));
		assertEquals(-1, Api.AirInitialize(RuntimeEnvironment.getApplication(), listener, 0));
		assertEquals(0, Api.AirSetPhase(Api.AirPhase.AIR_PHASE_RELEASE));
		assertEquals(-1, Api.AirInitialize(RuntimeEnvironment.getApplication(), listener, 0));

		assertEquals(2, calls.size());
		// In the debug phase the arg is 0 and the message is two numbers joined by " != ".
		assertTrue(calls.get(0), calls.get(0).matches("AIR_CALLBACK_FAILED_CALLING:0:\\d+ != \\d+"));
		// In the release phase the type and arg are the same, but the message is empty.
		assertEquals("AIR_CALLBACK_FAILED_CALLING:0:", calls.get(1));
	}

	@Test
	public void nativeCallbacksReachTheListenerWithTheirType() {
		assertEquals(0, Api.AirCallback(4, 7, "text"));
		assertEquals(0, Api.AirCallback(-1, 0, null));
		assertEquals(0, Api.AirCallback(999, 0, "unknown"));
		// Codes map by value: 4 is DETECTED_ROOTING and -1 is DONE, while an unknown code such as
		// 999 falls back to NONE and keeps its message.
		assertEquals(Arrays.asList("AIR_CALLBACK_DETECTED_ROOTING:7:text", "AIR_CALLBACK_DONE:0:null", "AIR_CALLBACK_NONE:0:unknown"), calls);

		Api.AirSetCallback((callbackType, arg, message) -> {
			throw new IllegalStateException();
		});
		// A throwing listener does not escape AirCallback, which still answers 0.
		assertEquals(0, Api.AirCallback(4, 0, "text"));
	}

	@Test
	public void setCallbackReplacesTheListenerAndNullStopsCallbacks() {
		final List<String> replaced = new ArrayList<String>();
		assertEquals(0, Api.AirSetCallback((callbackType, arg, message) -> replaced.add(message)));
		Api.AirCallback(2, 0, "first");
		assertEquals(0, Api.AirSetCallback(null));
		Api.AirCallback(2, 0, "second");
		// A null phase is normally reported, but no listener is set here, so nothing is recorded;
		// calls stays empty because the listener from initialize was replaced.
		Api.AirSetPhase(null);

		assertEquals(Arrays.asList("first"), replaced);
		assertTrue(calls.isEmpty());
	}

	@Test
	public void sdkVersionIsTheNativeOne() {
		assertEquals("stub-1.0", Api.AirSdkVersion());
	}

	@Test
	public void lifecycleCallsAnswerZero() {
		assertEquals(0, Api.AirForeground());
		assertEquals(0, Api.AirActive());
		assertEquals(0, Api.AirInactive());
		assertEquals(0, Api.AirBackground());
	}

	@Test
	public void setUserIdAnswersZero() {
		assertEquals(0, Api.AirSetUserId(42L));
		assertEquals(0, Api.AirSetUserId("user"));
	}

	@Test
	public void setPhaseAnswersZeroAndANullPhaseIsReported() {
		assertEquals(0, Api.AirSetPhase(Api.AirPhase.AIR_PHASE_DEBUG));
		assertEquals(0, Api.AirSetPhase(Api.AirPhase.AIR_PHASE_RELEASE));
		assertEquals(-1, Api.AirSetPhase(null));
		// Only the null phase produces a callback, and its message mentions the phase.
		assertEquals(1, calls.size());
		assertTrue(calls.get(0), calls.get(0).startsWith("AIR_CALLBACK_FAILED_CALLING:0:") && calls.get(0).contains("phase"));
	}

	@Test
	public void checkAnswersZero() {
		assertEquals(0, Api.AirCheck(1, 0));
	}

	@Test
	public void reservedCallsHandBackTheNativeAnswers() {
		assertEquals("", Api.Reserved1());
		assertEquals(0, Api.Reserved2(RuntimeEnvironment.getApplication(), 1));
		assertEquals("", Api.Reserved3(1));
		assertEquals(0, Api.Reserved4(1, 2, "text"));
	}
}
