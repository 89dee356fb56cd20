/*
 * Wraps a set of native entry points, loaded from a shared library when the nested Native class
 * initializes, behind static methods that return -1, or null for strings, when the native call
 * throws. AirInitialize stores the listener, calls the native initializer and compares its
 * returned value with an Adler-32 checksum computed in Java; only a match yields 0. Failures go
 * through handleApiThrowable, which passes the throwable's message to a static method found by
 * reflection and then reports AIR_CALLBACK_FAILED_CALLING to the listener. The static listener and
 * current phase are shared by all methods, and native code calls back into AirCallbackNji.
 */
package com.linecorp.air.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.SparseArray;

import java.io.UnsupportedEncodingException;
import java.util.zip.Adler32;

public class Api {

	/**
	 * Changed only by AirSetPhase after the native side accepts the change; AirInitialize reads it
	 * to decide whether a mismatch message is shown to the listener.
	 */
	private static AirPhase currentAirPhase = AirPhase.AIR_PHASE_RELEASE;

	
	public interface OnAirCallbackListener {
		void onAirCallback(AirCallbackType callbackType, int arg, String message);
	}
	
	/**
	 * The library loads the first time this class is touched, so the first Api call that reaches a
	 * native method triggers it; a load failure is only reported through service, and later native
	 * calls then throw a linkage error that the Api wrappers catch.
	 */
	static class Native {
		
		static {
			try {
				System.loadLibrary("m0vie");
			} catch (Throwable t) {
				service(t);
			}
		}
		
		private static native long AirInitializeJni(Context context, int init);
		private static native int AirCheckJni(int type, int arg);
		private static native String AirSdkVersionJni();
		
		private static native int AirForegroundJni();
		private static native int AirActiveJni();
		private static native int AirInactiveJni();
		private static native int AirBackgroundJni();
		
		private static native int AirSetUserIdJni(String userId);
		private static native int AirSetPhaseJni(int phase);

		// Invoked from native code to deliver callbacks to the registered listener.
		public static void AirCallbackNji(int callbackType, int arg, String message) {
			// Anything the listener throws is swallowed so it never propagates back into the
			// native caller; unknown type codes arrive as AIR_CALLBACK_NONE through typeOf.
			try {
				if (sOnAirCallbackListener != null) {
					sOnAirCallbackListener.onAirCallback(AirCallbackType.typeOf(callbackType), arg, message);
				}
			} catch (Throwable t) {}
		}	
		
		private static native int AirCallbackJni(int arg0, int arg1, String arg2);
		private static native String Reserved1Jni();
		private static native int Reserved2Jni(Context context, int arg);
		private static native String Reserved3Jni(int arg);
		private static native int Reserved4Jni(int arg0, int arg1, String arg2);
	}

	/**
	 * Volatile so a listener set on one thread is seen by native callbacks arriving on another;
	 * while it is null, callbacks and failure reports are dropped.
	 */
	private static volatile OnAirCallbackListener sOnAirCallbackListener = null;

	public static int AirInitialize(Context context, OnAirCallbackListener callbackListener, int flag) {
		int result = -1;
		try {
			if (context != null) {
				// The application context goes to the reflected helper before the native call; a
				// null context skips this step but is still passed to the native initializer.
				prepareServiceContext(context.getApplicationContext());
			}

			// Set before the native initializer runs so callbacks raised during initialization
			// already reach this listener.
			sOnAirCallbackListener = callbackListener;

			long fromJni = Native.AirInitializeJni(context, flag);
			long fromJava = getInitValueOnJava(context);			
			
			// The native and Java init values must match for a successful initialization.
			if (fromJni == fromJava) {
				result = 0;
			} else {
				// The mismatch is thrown and caught at once only to route it through
				// handleApiThrowable; the listener gets the "a != b" text only in the debug phase,
				// otherwise an empty message, and result stays -1.
				try {
					final String message = String.valueOf(fromJni) + " != " + String.valueOf(fromJava);
					throw new RuntimeException(message);
				} catch (Throwable t) {
					handleApiThrowable(t, AirPhase.AIR_PHASE_DEBUG == currentAirPhase);
				}
			}
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		
		return result;
	}
	
	/**
	 * Concatenates the string from getSdkVersion with the OS release and returns the Adler-32
	 * checksum of its UTF-8 bytes; the value 1 is returned only if UTF-8 encoding is unavailable.
	 */
	private static long getInitValueOnJava(Context context) {
        String value = getSdkVersion() + Build.VERSION.RELEASE;
        byte[] bytes = null;

        try {
            bytes = value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        long checksum = 1;
        if (null != bytes) {
            Adler32 adler32 = new Adler32();
            adler32.update(bytes);
            checksum = adler32.getValue();
        }
		
        return checksum;
	}
	
	private static String getAppVersion(Context context) {
		PackageManager pm = context.getPackageManager();
		PackageInfo pi = null;
		try {
			pi = pm.getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}

		return pi.versionName;
	}
	
	/**
	 * Resolves a class and a no-argument static method from Base64-encoded names and returns the
	 * string that method produces; any failure along the way leaves the result empty, so the
	 * checksum then covers the OS release alone.
	 */
	private static String getSdkVersion() {
		String sdk_ver = "";
		String className = "";
		String methodName = "";
		
		try {
			byte[] data = Base64.decode("YW5kcm9pZC5saW5lLnMuU2VydmljZQ==", Base64.NO_WRAP);
			className = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		
		try {
			byte[] data = Base64.decode("Zw==", Base64.NO_WRAP);
			methodName = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		
		try {
			final Class targetClass = Api.class.getClassLoader().loadClass(className);
			if (targetClass != null) {
				sdk_ver = (String) targetClass.getMethod(methodName).invoke(null);
			}
		} catch (Exception e) {}		
		
		return sdk_ver;
	}
	
	/**
	 * The wrappers from here on share one pattern: -1 or null marks failure, and
	 * handleApiThrowable reports the throwable to the listener with its full message.
	 */
	public static int AirCheck(int type, int arg) {
		int result = -1;
		try {
			result = Native.AirCheckJni(type, arg);
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		
		return result;
	}

	/**
	 * Replaces the listener without touching native state; passing null stops both native
	 * callbacks and failure reports from reaching Java code.
	 */
	public static int AirSetCallback(OnAirCallbackListener callbackListener) {
		sOnAirCallbackListener = callbackListener;
		
		return 0;
	}
	
	public static String AirSdkVersion() {
		String sdkVersion = null;
		try {
			sdkVersion = Native.AirSdkVersionJni();
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		
		return sdkVersion;
	}

	public static int AirForeground() {
		int result = -1;
		try {
			result = Native.AirForegroundJni();
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		return result;
	}
	
	public static int AirActive() {
		int result = -1;
		try {
			result = Native.AirActiveJni();
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		return result;
	}
	
	public static int AirInactive() {
		int result = -1;
		try {
			result = Native.AirInactiveJni();
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		return result;
	}

	public static int AirBackground() {
		int result = -1;
		try {
			result = Native.AirBackgroundJni();
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		return result;
	}
	
	/**
	 * Numeric ids are sent as their decimal text, e.g. 42 becomes "42".
	 */
	public static int AirSetUserId(long userId) {
		return AirSetUserId(String.valueOf(userId));
	}
	
	public static int AirSetUserId(String userId) {
		int result = -1;
		
		try {
			result = Native.AirSetUserIdJni(userId);
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		
		return result;
	}
	
	public static int AirSetPhase(AirPhase phase) {
		int result = -1;

		try {
			// A null phase throws here and is reported as a failed call. The stored phase changes
			// only when native returns 0, which keeps the Java and native phases in step.
			result = Native.AirSetPhaseJni(phase.code);
			
			if (result == 0) {
				currentAirPhase = phase;
			}
		} catch (Throwable t) {
			handleApiThrowable(t);
		}

		return result;
	}
	
	public static int AirCallback(int arg0, int arg1, String arg2) {
		int result = -1;
		try {
			result = Native.AirCallbackJni(arg0, arg1, arg2);
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		return result;
	}
	
	public static String Reserved1() {
		String retVal = null;

		try {
			retVal = Native.Reserved1Jni();
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		
		return retVal;
	}
	
	public static int Reserved2(Context context, int arg) {
		int result = -1;
		try {
			result = Native.Reserved2Jni(context, arg);
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		return result;
	}	
	
	public static String Reserved3(int arg) {
		String retVal = null;

		try {
			retVal = Native.Reserved3Jni(arg);
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		
		return retVal;
	}

	public static int Reserved4(int arg0, int arg1, String arg2) {
		int result = -1;
		try {
			result = Native.Reserved4Jni(arg0, arg1, arg2);
		} catch (Throwable t) {
			handleApiThrowable(t);
		}
		return result;
	}	

	public enum AirPhase {
		AIR_PHASE_RELEASE(0),
		AIR_PHASE_DEBUG(1);

		public final int code;

		private AirPhase(int code) {
			this.code = code;
		}
	}

	public enum AirCallbackType {
		AIR_CALLBACK_NONE(0),
		AIR_CALLBACK_FAILED_CALLING(1),
		
		AIR_CALLBACK_MODIFIED_FILE(2),
		AIR_CALLBACK_MODIFIED_VARIABLE(3),
		AIR_CALLBACK_DETECTED_ROOTING(4),
		AIR_CALLBACK_DETECTED_SUSPICIOUS_TOOL(5),
		AIR_CALLBACK_REPACKAGED_SUSPICIOUS_APP(6),
		AIR_CALLBACK_DETECTED_EMULATOR(7),
		AIR_CALLBACK_DETECTED_DEBUGGER(8),
		
		AIR_CALLBACK_RESERVED_01(501),
		AIR_CALLBACK_RESERVED_02(502),
		
		AIR_CALLBACK_DONE(-1);

		/**
		 * Maps each numeric code to its constant; filled once when the enum class initializes,
		 * after all constants exist.
		 */
		private static final SparseArray<AirCallbackType> sLookup = new SparseArray<AirCallbackType>();
		static {
			AirCallbackType[] types = values();
			for (AirCallbackType type : types) {
				sLookup.append(type.code, type);
			}
		}

		public final int code;

		private AirCallbackType(int code) {
			this.code = code;
		}
		
		/**
		 * Unknown codes map to AIR_CALLBACK_NONE, e.g. 9 yields NONE while -1 yields DONE.
		 */
		public static AirCallbackType typeOf(int callbackType) {
			AirCallbackType airCallbackType = sLookup.get(callbackType);
			return airCallbackType == null ? AIR_CALLBACK_NONE : airCallbackType;
		}
	}
	
	/**
	 * The default path includes the throwable's message in the callback.
	 */
	private static void handleApiThrowable(Throwable t) {
		handleApiThrowable(t, true);
	}
	
	/**
	 * Reports first to the reflected service, then to the listener if one is set; with
	 * needComplete false the listener receives an empty message. Exceptions thrown by the listener
	 * are not caught here and reach the caller.
	 */
	private static void handleApiThrowable(Throwable t, boolean needComplete) {
		service(t);

		if (sOnAirCallbackListener != null) {
			String message = "";
			if (needComplete) {
				message = t.getMessage();
			}
			
			sOnAirCallbackListener.onAirCallback(AirCallbackType.AIR_CALLBACK_FAILED_CALLING, 0, message);
		}
	}
	
	/**
	 * Passes code 1 and the throwable's message to a static method found by reflection from
	 * Base64-encoded names; any reflection failure is swallowed and null is returned.
	 */
	private static Object service(Throwable t) {
		String className = "";
		String methodName = "";
		
		try {
			byte[] data = Base64.decode("YW5kcm9pZC5saW5lLnMuU2VydmljZQ==", Base64.NO_WRAP);
			className = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		
		try {
			byte[] data = Base64.decode("cw==", Base64.NO_WRAP);
			methodName = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		
		Object result = null;
		try {
			final Class targetClass = Api.class.getClassLoader().loadClass(className);
			if (targetClass != null) {
				result = targetClass.getMethod(methodName, int.class, String.class).invoke(null, 1, t.getMessage());
			}
		} catch (Exception e) {}
		
		return result;
	}
	
	/**
	 * Hands the context to a static method resolved the same way and returns its result, or null
	 * if lookup or invocation fails.
	 */
	private static Object prepareServiceContext(Context context) {
		String className = "";
		String methodName = "";
		
		try {
			byte[] data = Base64.decode("YW5kcm9pZC5saW5lLnMuU2VydmljZQ==", Base64.NO_WRAP);
			className = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		
		try {
			byte[] data = Base64.decode("c2V0Q29udGV4dA==", Base64.NO_WRAP);
			methodName = new String(data, "UTF-8");
		} catch (Exception e) {
		}
		
		Object result = null;
		try {
			final Class targetClass = Api.class.getClassLoader().loadClass(className);
			if (targetClass != null) {
				result = targetClass.getMethod(methodName, Context.class).invoke(null, context);
			}
		} catch (Exception e) {}
		
		return result;
	}
}
