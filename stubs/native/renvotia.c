/*
 * Stand-in for the engine library librenvotia. The real engine runs the game's iPad
 * executable and is outside code; it is not rebuilt here. This stand-in implements the
 * native methods of dev.renvotia.GameActivity (all but onCreate) so the app's Java side runs:
 * - each call appends one line, "method arg arg ...", to engine.log in the logs folder that
 *   nativeStart gets (calls before nativeStart are not logged);
 * - nativeStart keeps a global reference to the activity, checks that the FTL executable and
 *   the ftl.dat beside it can be read and loads the Hyperspace library when one is handed,
 *   reporting a failure through showFatal; nativeAttach moves the reference to a new activity;
 * - nativeBack asks confirmQuit() and nativeQuit calls onGameExit(). Other calls only log.
 */
/* strdup and dlopen are POSIX, not C99. */
#define _POSIX_C_SOURCE 200809L
#include <jni.h>
#include <dlfcn.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *g_log;
static jobject g_act;
static void *g_hs;

static void logline(const char *fmt, ...) {
    va_list ap;
    pthread_mutex_lock(&g_lock);
    if (g_log) {
        va_start(ap, fmt);
        vfprintf(g_log, fmt, ap);
        va_end(ap);
        fputc('\n', g_log);
        fflush(g_log);
    }
    pthread_mutex_unlock(&g_lock);
}

/* A Java string as a malloc'd C string; null (a pad that went away) becomes "-", and so does
 * an empty one when dash is set. */
static char *cstr(JNIEnv *env, jstring s, int dash) {
    if (!s) return strdup("-");
    const char *u = (*env)->GetStringUTFChars(env, s, NULL);
    char *r = strdup(dash && !*u ? "-" : u);
    (*env)->ReleaseStringUTFChars(env, s, u);
    return r;
}

static void call(JNIEnv *env, const char *name, const char *msg) {
    jclass c = (*env)->GetObjectClass(env, g_act);
    jmethodID m = (*env)->GetMethodID(env, c, name, msg ? "(Ljava/lang/String;)V" : "()V");
    if (msg) {
        jstring js = (*env)->NewStringUTF(env, msg);
        (*env)->CallVoidMethod(env, g_act, m, js);
        (*env)->DeleteLocalRef(env, js);
    } else {
        (*env)->CallVoidMethod(env, g_act, m);
    }
    (*env)->DeleteLocalRef(env, c);
}

static int readable(const char *path) {
    FILE *f = fopen(path, "rb");
    if (f) fclose(f);
    return f != NULL;
}

#define FN(name) JNIEXPORT void JNICALL Java_dev_renvotia_GameActivity_##name

FN(nativeStart)(JNIEnv *env, jobject act, jstring ftl, jstring data, jstring docs,
        jstring cache, jstring logs, jstring modIndex, jstring hsLib, jint w, jint h, jint hz,
        jfloatArray layout) {
    char *s[7];
    jstring js[7] = {ftl, data, docs, cache, logs, modIndex, hsLib};
    for (int i = 0; i < 7; i++) s[i] = cstr(env, js[i], 1);
    float l[8] = {0};
    (*env)->GetFloatArrayRegion(env, layout, 0, 8, l);

    char path[4096];
    snprintf(path, sizeof path, "%s/engine.log", s[4]);
    pthread_mutex_lock(&g_lock);
    if (g_log) fclose(g_log);
    g_log = fopen(path, "a");
    pthread_mutex_unlock(&g_lock);
    if (g_act) (*env)->DeleteGlobalRef(env, g_act);
    g_act = (*env)->NewGlobalRef(env, act);

    logline("nativeStart %s %s %s %s %s %s %s %d %d %d %g %g %g %g %g %g %g %g",
            s[0], s[1], s[2], s[3], s[4], s[5], s[6], (int) w, (int) h, (int) hz,
            l[0], l[1], l[2], l[3], l[4], l[5], l[6], l[7]);

    /* ftl.dat sits in the same folder as the executable. */
    char dat[4096], msg[4200];
    const char *slash = strrchr(s[0], '/');
    int dir = slash ? (int) (slash - s[0]) + 1 : 0;
    snprintf(dat, sizeof dat, "%.*sftl.dat", dir, s[0]);
    if (!readable(s[0])) {
        snprintf(msg, sizeof msg, "Can't open the game executable %s", s[0]);
        call(env, "showFatal", msg);
    } else if (!readable(dat)) {
        snprintf(msg, sizeof msg, "Can't open the game data %s", dat);
        call(env, "showFatal", msg);
    } else if (strcmp(s[6], "-") != 0) {
        g_hs = dlopen(s[6], RTLD_NOW);
        if (!g_hs) call(env, "showFatal", dlerror());
    }
    for (int i = 0; i < 7; i++) free(s[i]);
}

FN(nativeAttach)(JNIEnv *env, jobject act) {
    if (g_act) (*env)->DeleteGlobalRef(env, g_act);
    g_act = (*env)->NewGlobalRef(env, act);
    logline("nativeAttach");
}

FN(nativeSurfaceChanged)(JNIEnv *env, jobject act, jobject surface, jint w, jint h) {
    logline("nativeSurfaceChanged surface %d %d", (int) w, (int) h);
}

FN(nativeSurfaceDestroyed)(JNIEnv *env, jobject act) { logline("nativeSurfaceDestroyed"); }

FN(nativeMouse)(JNIEnv *env, jobject act, jint action, jfloat x, jfloat y, jfloat wheel) {
    logline("nativeMouse %d %g %g %g", (int) action, x, y, wheel);
}

FN(nativeTouch)(JNIEnv *env, jobject act, jint action, jint pointer, jfloat x, jfloat y) {
    logline("nativeTouch %d %d %g %g", (int) action, (int) pointer, x, y);
}

FN(nativeKey)(JNIEnv *env, jobject act, jint code, jboolean down) {
    logline("nativeKey %d %d", (int) code, down ? 1 : 0);
}

FN(nativePadAxes)(JNIEnv *env, jobject act, jfloatArray axes) {
    char buf[1024] = "nativePadAxes";
    jsize n = (*env)->GetArrayLength(env, axes);
    jfloat *a = (*env)->GetFloatArrayElements(env, axes, NULL);
    for (jsize i = 0; i < n; i++) {
        size_t len = strlen(buf);
        snprintf(buf + len, sizeof buf - len, " %g", a[i]);
    }
    (*env)->ReleaseFloatArrayElements(env, axes, a, JNI_ABORT);
    logline("%s", buf);
}

FN(nativePadButton)(JNIEnv *env, jobject act, jint code, jboolean down) {
    logline("nativePadButton %d %d", (int) code, down ? 1 : 0);
}

FN(nativePadConnected)(JNIEnv *env, jobject act, jboolean connected, jstring name) {
    char *n = cstr(env, name, 0);
    logline("nativePadConnected %d %s", connected ? 1 : 0, n);
    free(n);
}

FN(nativePadTrackpad)(JNIEnv *env, jobject act, jint fingers, jfloat x, jfloat y,
        jboolean click) {
    logline("nativePadTrackpad %d %g %g %d", (int) fingers, x, y, click ? 1 : 0);
}

FN(nativeBack)(JNIEnv *env, jobject act) {
    logline("nativeBack");
    if (g_act) call(env, "confirmQuit", NULL);
}

FN(nativeQuit)(JNIEnv *env, jobject act) {
    logline("nativeQuit");
    if (g_act) call(env, "onGameExit", NULL);
}

FN(nativePause)(JNIEnv *env, jobject act) { logline("nativePause"); }
FN(nativeLowMemory)(JNIEnv *env, jobject act) { logline("nativeLowMemory"); }
FN(nativeResume)(JNIEnv *env, jobject act) { logline("nativeResume"); }

FN(nativeSetOption)(JNIEnv *env, jobject act, jstring key, jfloat value) {
    char *k = cstr(env, key, 0);
    logline("nativeSetOption %s %g", k, value);
    free(k);
}

FN(nativeAlertResult)(JNIEnv *env, jobject act, jint button) {
    logline("nativeAlertResult %d", (int) button);
}

FN(nativeTextResult)(JNIEnv *env, jobject act, jstring text, jboolean accepted) {
    char *t = cstr(env, text, 0);
    logline("nativeTextResult %s %d", t, accepted ? 1 : 0);
    free(t);
}
