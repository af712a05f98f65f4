/*
 * Stand-in for libGetaway, the game's native library (the game and its engine's core), which this
 * repo does not hold. It plays the engine's part for the Java side: every call is written with its
 * arguments as one line to the plain-text record named by GETAWAY_RECORD (frames are counted, and
 * their count is written before the next call), FuseOnCreate makes the display through
 * MainTask.CreateEGL, FuseOnDraw shows a frame through MainTask.onUpdateDisplay, and once Back has
 * come up, FuseOnDraw returns 2: the engine asks to exit.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define KEYCODE_BACK 4
#define EXIT 2

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject task;
static int frames;
static int backUp;

static void record(const char *format, ...)
{
	const char *path = getenv("GETAWAY_RECORD");
	pthread_mutex_lock(&lock);
	FILE *out = fopen(path ? path : "/dev/null", "a");
	if (out) {
		if (frames > 0) fprintf(out, "FuseOnDraw x%d\n", frames);
		frames = 0;
		va_list args;
		va_start(args, format);
		vfprintf(out, format, args);
		va_end(args);
		fputc('\n', out);
		fclose(out);
	}
	pthread_mutex_unlock(&lock);
}

/* Copies o.toString() into text. */
static char *text(JNIEnv *env, jobject o, char *text, size_t size)
{
	jclass object = (*env)->FindClass(env, "java/lang/Object");
	jstring s = (*env)->CallObjectMethod(env, o, (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;"));
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(text, size, "%s", chars);
	(*env)->ReleaseStringUTFChars(env, s, chars);
	return text;
}

static jboolean callTask(JNIEnv *env, const char *name, const char *signature, ...)
{
	va_list args;
	va_start(args, signature);
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, task), name, signature);
	jboolean result = (*env)->CallBooleanMethodV(env, task, method, args);
	va_end(args);
	return result;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnInit(JNIEnv *env, jclass c, jobject mainTask, jobject sensor, jobject utils, jobject audio)
{
	char tm[256], ts[256], tu[256], ta[256];
	if (task) (*env)->DeleteGlobalRef(env, task);
	task = (*env)->NewGlobalRef(env, mainTask);
	backUp = 0;
	frames = 0;
	record("FuseOnInit %s %s %s %s", text(env, mainTask, tm, 256), text(env, sensor, ts, 256), text(env, utils, tu, 256), text(env, audio, ta, 256));
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnLeave(JNIEnv *env, jclass c)
{
	record("FuseOnLeave");
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnPause(JNIEnv *env, jclass c, jint stopped)
{
	record("FuseOnPause %d", stopped);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnResume(JNIEnv *env, jclass c)
{
	record("FuseOnResume");
}

JNIEXPORT jboolean JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnCreate(JNIEnv *env, jclass c, jobject context, jstring apkpath,
		jstring datapath, jstring model, jstring sdk, jstring platform, jint width, jint height)
{
	char apk[4096], data[4096], tmodel[256], tsdk[256], tplatform[256];
	record("FuseOnCreate %s %s %s %s %s %d %d", text(env, apkpath, apk, 4096), text(env, datapath, data, 4096),
			text(env, model, tmodel, 256), text(env, sdk, tsdk, 256), text(env, platform, tplatform, 256), width, height);
	FILE *package = fopen(apk, "rb");
	if (!package) return JNI_FALSE;
	fclose(package);
	return callTask(env, "CreateEGL", "([I)Z", NULL);
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnDraw(JNIEnv *env, jclass c)
{
	if (backUp) {
		record("FuseOnDraw -> %d", EXIT);
		return EXIT;
	}
	pthread_mutex_lock(&lock);
	frames++;
	pthread_mutex_unlock(&lock);
	callTask(env, "onUpdateDisplay", "()Z");
	return 0;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnResize(JNIEnv *env, jclass c, jint width, jint height)
{
	record("FuseOnResize %d %d", width, height);
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnEvent(JNIEnv *env, jclass c, jint msg, jint x, jint y, jint param)
{
	record("FuseOnEvent %d %d %d %d", msg, x, y, param);
}

JNIEXPORT jint JNICALL Java_com_lorvibex_fuse_MainTask_FuseOnInput(JNIEnv *env, jclass c, jint vkey, jint type)
{
	record("FuseOnInput %d %d", vkey, type);
	if (vkey == KEYCODE_BACK && type == 0) backUp = 1;
	return 1;
}

JNIEXPORT void JNICALL Java_com_lorvibex_fuse_FuseTouch_FuseOnTouch(JNIEnv *env, jclass c, jint flags, jint x, jint y, jint multiTouch)
{
	record("FuseOnTouch %d %d %d %d", flags, x, y, multiTouch);
}
