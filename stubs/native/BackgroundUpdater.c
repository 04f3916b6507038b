/* Stand-in for the BackgroundUpdater native library (the game's background patch updater). The
 * update itself can't be had: begin() starts a run that is finished after the number of ticks named
 * by the Java system property miverio.bgupdater.ticks (default 3), or in error at the tick named by
 * miverio.bgupdater.error_tick (0 or none: never). The IPC lock is a flock on the file named by
 * miverio.bgupdater.lock (default <java.io.tmpdir>/miverio_ipc.lock): the game holds it for good,
 * the updater only probes it, so the two exclude each other across and within processes. Every
 * call and the HTTP download callbacks are appended as lines to the file named by
 * miverio.bgupdater.record (none: not recorded). */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/file.h>
#include <unistd.h>
#include <pthread.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int ticks, ticks_to_finish, error_tick, finished, error;

static char *property(JNIEnv *env, const char *name) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, name));
    if (value == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, value, c);
    return copy;
}

static int int_property(JNIEnv *env, const char *name, int def) {
    char *v = property(env, name);
    int result = v ? atoi(v) : def;
    free(v);
    return result;
}

static void record(JNIEnv *env, const char *fmt, const char *a, const char *b) {
    char *path = property(env, "miverio.bgupdater.record");
    if (path == NULL) return;
    pthread_mutex_lock(&lock);
    FILE *f = fopen(path, "a");
    if (f) { fprintf(f, fmt, a, b); fputc('\n', f); fclose(f); }
    pthread_mutex_unlock(&lock);
    free(path);
}

static void record_int(JNIEnv *env, const char *what, long long n) {
    char text[32];
    snprintf(text, sizeof text, "%lld", n);
    record(env, "%s %s", what, text);
}

static void record_strings(JNIEnv *env, const char *fmt, jstring s1, jstring s2) {
    const char *a = (*env)->GetStringUTFChars(env, s1, NULL);
    const char *b = s2 ? (*env)->GetStringUTFChars(env, s2, NULL) : "";
    record(env, fmt, a, b);
    (*env)->ReleaseStringUTFChars(env, s1, a);
    if (s2) (*env)->ReleaseStringUTFChars(env, s2, b);
}

static int open_lock_file(JNIEnv *env) {
    char *path = property(env, "miverio.bgupdater.lock");
    if (path == NULL) {
        char *tmp = property(env, "java.io.tmpdir");
        path = malloc(strlen(tmp) + 32);
        sprintf(path, "%s/miverio_ipc.lock", tmp);
        free(tmp);
    }
    int fd = open(path, O_CREAT | O_RDWR, 0600);
    free(path);
    return fd;
}

JNIEXPORT void JNICALL Java_miverio_miverio_1api_api_1bgupdater_1begin(JNIEnv *env, jclass c, jint type) {
    pthread_mutex_lock(&lock);
    ticks = finished = error = 0;
    ticks_to_finish = int_property(env, "miverio.bgupdater.ticks", 3);
    error_tick = int_property(env, "miverio.bgupdater.error_tick", 0);
    pthread_mutex_unlock(&lock);
    record_int(env, "begin", type);
}

JNIEXPORT void JNICALL Java_miverio_miverio_1api_api_1bgupdater_1tick(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    int n = ++ticks;
    if (error_tick > 0 && n >= error_tick) error = 1;
    else if (n >= ticks_to_finish) finished = 1;
    pthread_mutex_unlock(&lock);
    record_int(env, "tick", n);
}

JNIEXPORT jboolean JNICALL Java_miverio_miverio_1api_api_1bgupdater_1is_1finished(JNIEnv *env, jclass c) {
    return finished ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_miverio_miverio_1api_api_1bgupdater_1is_1error(JNIEnv *env, jclass c) {
    return error ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_miverio_miverio_1api_api_1bgupdater_1finish(JNIEnv *env, jclass c) {
    record(env, "finish%s%s", "", "");
}

/* the game takes the lock and keeps it (the descriptor stays open) for the life of its process */
JNIEXPORT void JNICALL Java_miverio_miverio_1api_api_1bgupdater_1ipc_1lock_1for_1game(JNIEnv *env, jclass c) {
    int fd = open_lock_file(env);
    if (fd >= 0) flock(fd, LOCK_EX);
    record(env, "game_lock%s%s", "", "");
}

/* the updater may go on only while no game holds the lock; it releases its probe at once */
JNIEXPORT jboolean JNICALL Java_miverio_miverio_1api_api_1bgupdater_1ipc_1try_1lock_1for_1updater(JNIEnv *env, jclass c) {
    int fd = open_lock_file(env);
    if (fd < 0) return JNI_FALSE;
    int ok = flock(fd, LOCK_EX | LOCK_NB) == 0;
    if (ok) flock(fd, LOCK_UN);
    close(fd);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_miverio_miverio_1api_bg_1update_1report_1event(JNIEnv *env, jclass c, jstring name) {
    record_strings(env, "event %s%s", name, NULL);
}

JNIEXPORT void JNICALL Java_miverio_miverio_1api_bg_1update_1report_1error_1code(JNIEnv *env, jclass c, jstring type, jlong code) {
    const char *t = (*env)->GetStringUTFChars(env, type, NULL);
    char *what = malloc(strlen(t) + 16);
    sprintf(what, "error_code %s", t);
    record_int(env, what, code);
    free(what);
    (*env)->ReleaseStringUTFChars(env, type, t);
}

JNIEXPORT void JNICALL Java_miverio_miverio_1api_bg_1update_1report_1error_1str(JNIEnv *env, jclass c, jstring type, jstring text) {
    record_strings(env, "error_str %s %s", type, text);
}

JNIEXPORT void JNICALL Java_miverio_http_1downloader_api_1http_1callback(JNIEnv *env, jclass c, jboolean ok, jint handle, jint code) {
    char text[64];
    snprintf(text, sizeof text, "%s %d %d", ok ? "true" : "false", (int)handle, (int)code);
    record(env, "http_callback %s%s", text, "");
}
