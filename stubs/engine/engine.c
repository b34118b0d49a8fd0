/*
 * Stand-in for the game's native C++ engine (libengine.so; a renderer that is not rebuilt here).
 * It holds the JNI functions of the `native` methods that the Java layer calls (AndroidRenderer,
 * DemoGLSurfaceView, EUtils, NdkBundle, SplashActivity). Each one prints a single line
 * "engine: <method> <arguments>" to stdout, so a run shows what reached the engine.
 */
#include <jni.h>
#include <stdio.h>

static void print_string(JNIEnv *env, const char *method, jstring value)
{
	if (value == NULL) {
		printf("engine: %s null\n", method);
	} else {
		const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
		printf("engine: %s %s\n", method, chars != NULL ? chars : "null");
		if (chars != NULL)
			(*env)->ReleaseStringUTFChars(env, value, chars);
	}
	fflush(stdout);
}

static void print_plain(const char *method)
{
	printf("engine: %s\n", method);
	fflush(stdout);
}

/* AndroidRenderer */

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_AndroidRenderer_nativeInit(JNIEnv *env, jclass cls)
{
	print_plain("nativeInit");
}

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_AndroidRenderer_nativeResize(JNIEnv *env, jclass cls, jint w, jint h)
{
	printf("engine: nativeResize %d %d\n", (int) w, (int) h);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_AndroidRenderer_nativeRender(JNIEnv *env, jclass cls)
{
	print_plain("nativeRender");
}

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_AndroidRenderer_nativeSpash(JNIEnv *env, jobject self, jint newsletterSent)
{
	printf("engine: nativeSpash %d\n", (int) newsletterSent);
	fflush(stdout);
}

/* DemoGLSurfaceView */

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_DemoGLSurfaceView_AndroidInput(JNIEnv *env, jclass cls,
		jfloat x, jfloat y, jint action, jint pointerCount, jint pointerId)
{
	printf("engine: AndroidInput %.1f %.1f %d %d %d\n", (double) x, (double) y, (int) action, (int) pointerCount, (int) pointerId);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_DemoGLSurfaceView_sendPinchInput(JNIEnv *env, jclass cls,
		jfloat pinchDelta, jfloat midXCenter, jfloat midYCenter, jfloat xTpp0, jfloat yTpp0, jfloat xTpp1, jfloat yTpp1)
{
	printf("engine: sendPinchInput %.1f %.1f %.1f %.1f %.1f %.1f %.1f\n", (double) pinchDelta, (double) midXCenter,
			(double) midYCenter, (double) xTpp0, (double) yTpp0, (double) xTpp1, (double) yTpp1);
	fflush(stdout);
}

/* EUtils */

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_EUtils_nativeSetLoadFileInfo(JNIEnv *env, jclass cls, jbyteArray data, jint size)
{
	if (data == NULL)
		printf("engine: nativeSetLoadFileInfo null %d\n", (int) size);
	else
		printf("engine: nativeSetLoadFileInfo %d\n", (int) size);
	fflush(stdout);
}

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_EUtils_nativeGetFdInfo(JNIEnv *env, jclass cls, jlong offset, jlong length)
{
	printf("engine: nativeGetFdInfo %lld %lld\n", (long long) offset, (long long) length);
	fflush(stdout);
}

/* NdkBundle */

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_NdkBundle_nativeSetArchivePath(JNIEnv *env, jclass cls, jstring path)
{
	print_string(env, "nativeSetArchivePath", path);
}

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_NdkBundle_nativeFolder(JNIEnv *env, jclass cls, jstring folder)
{
	print_string(env, "nativeFolder", folder);
}

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_NdkBundle_nativeAsset(JNIEnv *env, jclass cls, jobject amanager)
{
	print_plain(amanager != NULL ? "nativeAsset" : "nativeAsset null");
}

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_NdkBundle_nativeGetDeviceLang(JNIEnv *env, jclass cls, jstring lang)
{
	print_string(env, "nativeGetDeviceLang", lang);
}

/* SplashActivity */

JNIEXPORT void JNICALL Java_com_pelrorix_engine_android_SplashActivity_nativeSetObbPath(JNIEnv *env, jclass cls, jstring path)
{
	print_string(env, "nativeSetObbPath", path);
}
