/*
 * Bridges the Unity player's Java side to Api: it reads the player's current activity and its
 * message-sending method by reflection, then initializes Api with a listener that forwards each
 * callback to a named game object as a colon-separated string. InitializeFromUnity does its work
 * only on the first call because of the alreadyCalled flag, and AirSetPhase maps integer phase
 * codes onto AirPhase.
 */
package com.linecorp.air.sdk;

import android.app.Activity;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class UnityApi {
	private final static String GameObjectName = "ArmorApi";		
	private final static String UnityCallbackMethodName = "CallbackProxy";
	
	private static Class<?> unityClass;
	private static Activity unityActivity;	
	private static Method unitySendMessage;
	
	/**
	 * Set by the first InitializeFromUnity call; later calls return 0 without initializing again.
	 */
	private static boolean alreadyCalled = false;
    
    /**
     * Each lookup failure is printed and leaves the later fields unset; e.g. if the player class
     * is missing, unityClass stays null and callbacks are not forwarded.
     */
    private static void InitializeUnity(){
		try {
			unityClass = Class.forName("com.unity3d.player.UnityPlayer");
	        Field currentActivityField = unityClass.getField("currentActivity");
	        currentActivityField.setAccessible(true); 
	        unityActivity = (Activity)currentActivityField.get(unityClass);
	        unitySendMessage = unityClass.getDeclaredMethod("UnitySendMessage",String.class,String.class,String.class);
	        unitySendMessage.setAccessible(true);			
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}  
    }
    
	public static int InitializeFromUnity(int init) {
		if (alreadyCalled)
			return 0;
		
		InitializeUnity();
		alreadyCalled = true;
		
		Api.OnAirCallbackListener privateListener = new Api.OnAirCallbackListener() {
			@Override
			public void onAirCallback(Api.AirCallbackType callbackType, int arg, String message) {
				// The lookups are repeated on every callback so the current activity and send
				// method are refreshed; the message is sent only when the player class was found,
				// formatted as code:arg:message, e.g. "4:0:text" for a rooting detection with
				// message "text".
				InitializeUnity();
				
				if (unityClass != null) {
					String sendMessage = String.valueOf(callbackType.code) + ":" + arg + ":" + message;
					try {
						unitySendMessage.invoke(unityClass, GameObjectName, UnityCallbackMethodName, sendMessage);
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (InvocationTargetException e) {
						e.printStackTrace();
					}
				}
			}			
		};
		// Uses the application context of the Unity activity and returns Api's integer result
		// unchanged.
		return Api.AirInitialize(unityActivity.getApplicationContext(), privateListener, init);
	}	
	
	/**
	 * Only code 1 selects AIR_PHASE_DEBUG; any other value, e.g. 5, falls back to release.
	 */
	public static int AirSetPhase(int phase) {
		return Api.AirSetPhase((phase == Api.AirPhase.AIR_PHASE_DEBUG.code) ? Api.AirPhase.AIR_PHASE_DEBUG : Api.AirPhase.AIR_PHASE_RELEASE);
	}	
}
