/*
 * Stand-in for the Unity engine's UnityPlayer, which hosts the game and is not rebuilt here: it holds
 * the game's Activity and writes each message sent to the game to the Android log.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	/**
	 * Unity calls the named method on the named GameObject; this stub reaches no game, so tests
	 * read the message back from the log instead.
	 */
	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + "." + methodName + ": " + message);
	}
}
