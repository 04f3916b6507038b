/* Stand-in for the CalteZa native library (the game engine's launcher side). It keeps the little state
 * the launcher hands it (paths, locale, started/ticks) and appends every call it receives, the
 * download callbacks among them, as one line to the file named by the Java system property
 * calteza.record (none: nothing is recorded). decompressFile answers 0 when the source file exists
 * and is longer than the offset (key), -1 when it doesn't exist, -2 when the offset is past its end.
 * getLauncherStateWithKey: 0 started, 1 ticks, 2 locale, 3 data path. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <sys/stat.h>

static int started, ticks;
static char locale[64], data_path[1024];

/* a jstring as a C string in buf ("" for null) */
static const char *str(JNIEnv *env, jstring s, char *buf, size_t size) {
    buf[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        snprintf(buf, size, "%s", c);
        (*env)->ReleaseStringUTFChars(env, s, c);
    }
    return buf;
}

static void record(JNIEnv *env, const char *fmt, ...) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    char path[1024];
    str(env, (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "calteza.record")), path, sizeof path);
    FILE *f = path[0] ? fopen(path, "a") : NULL;
    if (f == NULL) return;
    va_list ap;
    va_start(ap, fmt);
    vfprintf(f, fmt, ap);
    va_end(ap);
    fputc('\n', f);
    fclose(f);
}

#define BRIDGE(name) JNICALL Java_com_calteza_module_1launcher_JNIBridge_##name
#define TASK(name) JNICALL Java_com_calteza_module_1launcher_DownloadFileTask_##name

JNIEXPORT void BRIDGE(initEngineNecessaryPaths)(JNIEnv *env, jclass c, jobject activity, jstring assets,
                                                jstring obb, jstring data, jstring language) {
    char a[1024], o[1024], l[64];
    str(env, data, data_path, sizeof data_path);
    record(env, "initEngineNecessaryPaths assets=%s obb=%s data=%s language=%s", str(env, assets, a, sizeof a),
           str(env, obb, o, sizeof o), data_path, str(env, language, l, sizeof l));
}

JNIEXPORT void BRIDGE(initEngineGcloud)(JNIEnv *env, jclass c, jlong app_id, jint channel, jstring key, jstring open_id,
                                        jboolean non_account, jboolean overseas, jstring host) {
    char o[256], h[256];
    record(env, "initEngineGcloud app=%lld channel=%d openId=%s nonAccount=%d overseas=%d host=%s", (long long)app_id,
           channel, str(env, open_id, o, sizeof o), non_account, overseas, str(env, host, h, sizeof h));
}

JNIEXPORT void BRIDGE(initGameCsbPaths)(JNIEnv *env, jclass c, jstring csb, jstring data, jstring lock) {
    char a[1024], b[1024], d[1024];
    record(env, "initGameCsbPaths csb=%s data=%s lock=%s", str(env, csb, a, sizeof a), str(env, data, b, sizeof b),
           str(env, lock, d, sizeof d));
}

JNIEXPORT void BRIDGE(nativeStartCalteZa)(JNIEnv *env, jclass c) { started = 1; record(env, "start"); }
JNIEXPORT void BRIDGE(nativeStopCalteZa)(JNIEnv *env, jclass c) { started = 0; record(env, "stop ticks=%d", ticks); }
JNIEXPORT void BRIDGE(nativeTickCalteZa)(JNIEnv *env, jclass c) { if (started) ticks++; }

JNIEXPORT jobject BRIDGE(nativeCreateBuffer)(JNIEnv *env, jclass c, jint size) {
    void *p = size > 0 ? calloc(1, size) : NULL;
    return p ? (*env)->NewDirectByteBuffer(env, p, size) : NULL;
}

JNIEXPORT void BRIDGE(nativeFreeBuffer)(JNIEnv *env, jclass c, jobject buffer) {
    if (buffer != NULL) free((*env)->GetDirectBufferAddress(env, buffer));
}

JNIEXPORT jint BRIDGE(getPointerSize)(JNIEnv *env, jclass c) { return (jint)sizeof(void *); }

JNIEXPORT jint BRIDGE(decompressFile)(JNIEnv *env, jclass c, jstring src, jstring dest, jlong key, jstring salt) {
    char s[1024], d[1024];
    struct stat st;
    int result = stat(str(env, src, s, sizeof s), &st) != 0 ? -1 : key >= st.st_size ? -2 : 0;
    record(env, "decompressFile src=%s dest=%s key=%lld result=%d", s, str(env, dest, d, sizeof d), (long long)key, result);
    return result;
}

JNIEXPORT jint BRIDGE(decompress)(JNIEnv *env, jclass c, jobject src, jstring dest, jlong key, jstring salt) {
    char d[1024];
    jlong size = src ? (*env)->GetDirectBufferCapacity(env, src) : -1;
    int result = size > 0 ? 0 : -1;
    record(env, "decompress bytes=%lld dest=%s result=%d", (long long)size, str(env, dest, d, sizeof d), result);
    return result;
}

/* the file's MD5 through java.security.MessageDigest, compared with md5 (hex, any case) */
JNIEXPORT jboolean BRIDGE(checkFileIntegrity)(JNIEnv *env, jclass c, jstring file, jstring md5) {
    jclass in_class = (*env)->FindClass(env, "java/io/FileInputStream");
    jobject in = (*env)->NewObject(env, in_class, (*env)->GetMethodID(env, in_class, "<init>", "(Ljava/lang/String;)V"), file);
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    jbyteArray bytes = (*env)->CallObjectMethod(env, in, (*env)->GetMethodID(env, in_class, "readAllBytes", "()[B"));
    (*env)->CallVoidMethod(env, in, (*env)->GetMethodID(env, in_class, "close", "()V"));
    jclass md_class = (*env)->FindClass(env, "java/security/MessageDigest");
    jobject md = (*env)->CallStaticObjectMethod(env, md_class, (*env)->GetStaticMethodID(env, md_class, "getInstance",
                 "(Ljava/lang/String;)Ljava/security/MessageDigest;"), (*env)->NewStringUTF(env, "MD5"));
    if ((*env)->ExceptionCheck(env)) { (*env)->ExceptionClear(env); return JNI_FALSE; }
    jbyteArray digest = (*env)->CallObjectMethod(env, md, (*env)->GetMethodID(env, md_class, "digest", "([B)[B"), bytes);
    jbyte *b = (*env)->GetByteArrayElements(env, digest, NULL);
    char hex[33], want[64];
    for (int i = 0; i < 16; i++) sprintf(hex + 2 * i, "%02x", (unsigned char)b[i]);
    (*env)->ReleaseByteArrayElements(env, digest, b, JNI_ABORT);
    return strcasecmp(hex, str(env, md5, want, sizeof want)) == 0;
}

JNIEXPORT void BRIDGE(dumpLauncherState)(JNIEnv *env, jclass c) {
    record(env, "state started=%d ticks=%d locale=%s data=%s", started, ticks, locale, data_path);
}

JNIEXPORT jstring BRIDGE(getLauncherStateWithKey)(JNIEnv *env, jclass c, jint key) {
    char n[16];
    switch (key) {
    case 0: snprintf(n, sizeof n, "%d", started); return (*env)->NewStringUTF(env, n);
    case 1: snprintf(n, sizeof n, "%d", ticks); return (*env)->NewStringUTF(env, n);
    case 2: return (*env)->NewStringUTF(env, locale);
    case 3: return (*env)->NewStringUTF(env, data_path);
    default: return NULL;
    }
}

JNIEXPORT void BRIDGE(nativeSetLocale)(JNIEnv *env, jclass c, jstring language, jstring country, jstring variant) {
    char l[16], co[16], v[16];
    str(env, language, l, sizeof l);
    str(env, country, co, sizeof co);
    str(env, variant, v, sizeof v);
    snprintf(locale, sizeof locale, "%s%s%s%s%s", l, co[0] ? "_" : "", co, v[0] ? "_" : "", v);
    record(env, "setLocale %s", locale);
}

JNIEXPORT void TASK(nativeOnDownloadProgressUpdate)(JNIEnv *env, jclass c, jint handle, jint percent) {
    record(env, "download progress handle=%d percent=%d", handle, percent);
}

JNIEXPORT void TASK(nativeOnDownloadSucceed)(JNIEnv *env, jclass c, jint handle, jbyteArray data) {
    record(env, "download succeed handle=%d bytes=%d", handle, data ? (*env)->GetArrayLength(env, data) : 0);
}

JNIEXPORT void TASK(nativeOnDownloadFailed)(JNIEnv *env, jclass c, jint handle, jstring message) {
    char m[1024];
    record(env, "download failed handle=%d error=%s", handle, str(env, message, m, sizeof m));
}
