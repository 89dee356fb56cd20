/*
 * Stand-in for the native library "m0vie", the maker's detection engine, which can't be had here.
 * It binds every native method of Api.Native so that the SDK's calls run, detects nothing, and
 * hands AirCallbackJni's callbacks back to Api.Native.AirCallbackNji.
 */
#include <jni.h>

#define NATIVE(name) JNICALL Java_com_linecorp_air_sdk_Api_00024Native_##name

static int initialized = 0;

static jstring callStaticString(JNIEnv *env, const char *className, const char *name, const char *signature, jstring arg)
{
	jclass targetClass = (*env)->FindClass(env, className);
	jmethodID method = (*env)->GetStaticMethodID(env, targetClass, name, signature);
	return (jstring) (*env)->CallStaticObjectMethod(env, targetClass, method, arg);
}

/* Adler32 of the UTF-8 bytes of the SDK version followed by the OS release. */
JNIEXPORT jlong NATIVE(AirInitializeJni)(JNIEnv *env, jclass clazz, jobject context, jint init)
{
	jstring parts[2];
	unsigned long a = 1, b = 0;

	parts[0] = callStaticString(env, "com/linecorp/air/sdk/Api", "getSdkVersion", "()Ljava/lang/String;", NULL);
	parts[1] = callStaticString(env, "android/os/SystemProperties", "get", "(Ljava/lang/String;)Ljava/lang/String;",
			(*env)->NewStringUTF(env, "ro.build.version.release"));
	for (int i = 0; i < 2; i++) {
		const char *bytes = (*env)->GetStringUTFChars(env, parts[i], NULL);
		for (const char *p = bytes; *p; p++) {
			a = (a + (unsigned char) *p) % 65521;
			b = (b + a) % 65521;
		}
		(*env)->ReleaseStringUTFChars(env, parts[i], bytes);
	}
	initialized = 1;
	return (jlong) ((b << 16) | a);
}

JNIEXPORT jint NATIVE(AirCheckJni)(JNIEnv *env, jclass clazz, jint type, jint arg)
{
	return initialized ? 0 : -1;
}

JNIEXPORT jstring NATIVE(AirSdkVersionJni)(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "stub-1.0");
}

JNIEXPORT jint NATIVE(AirForegroundJni)(JNIEnv *env, jclass clazz)
{
	return initialized ? 0 : -1;
}

JNIEXPORT jint NATIVE(AirActiveJni)(JNIEnv *env, jclass clazz)
{
	return initialized ? 0 : -1;
}

JNIEXPORT jint NATIVE(AirInactiveJni)(JNIEnv *env, jclass clazz)
{
	return initialized ? 0 : -1;
}

JNIEXPORT jint NATIVE(AirBackgroundJni)(JNIEnv *env, jclass clazz)
{
	return initialized ? 0 : -1;
}

JNIEXPORT jint NATIVE(AirSetUserIdJni)(JNIEnv *env, jclass clazz, jstring userId)
{
	return (userId != NULL && (*env)->GetStringLength(env, userId) > 0) ? 0 : -1;
}

JNIEXPORT jint NATIVE(AirSetPhaseJni)(JNIEnv *env, jclass clazz, jint phase)
{
	return (phase == 0 || phase == 1) ? 0 : -1;
}

JNIEXPORT jint NATIVE(AirCallbackJni)(JNIEnv *env, jclass clazz, jint arg0, jint arg1, jstring arg2)
{
	jmethodID callback = (*env)->GetStaticMethodID(env, clazz, "AirCallbackNji", "(IILjava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, clazz, callback, arg0, arg1, arg2);
	return 0;
}

JNIEXPORT jstring NATIVE(Reserved1Jni)(JNIEnv *env, jclass clazz)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint NATIVE(Reserved2Jni)(JNIEnv *env, jclass clazz, jobject context, jint arg)
{
	return 0;
}

JNIEXPORT jstring NATIVE(Reserved3Jni)(JNIEnv *env, jclass clazz, jint arg)
{
	return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jint NATIVE(Reserved4Jni)(JNIEnv *env, jclass clazz, jint arg0, jint arg1, jstring arg2)
{
	return 0;
}
