/* Stand-in for the BqCCS native library (the CCS remote-config client). The CCS server can't be had:
 * settings come from the "key=value" file named by the Java system property bq.ccs.settings (none or
 * a missing file: every getter answers its default); portraits are kept in memory; the address given
 * to init and connect, on_pause and uninit calls, and what would go to the http and report servers
 * are appended as lines to the file named by bq.ccs.record. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define MAX_ENTRIES 256
typedef struct { char *key; char *val; } entry;
static entry settings[MAX_ENTRIES], portraits[MAX_ENTRIES];
static int settings_count, portraits_count;
static char bq_id[33];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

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

static entry *find(entry *table, int count, const char *key) {
    for (int i = 0; i < count; i++) if (strcmp(table[i].key, key) == 0) return &table[i];
    return NULL;
}

static void put(entry *table, int *count, const char *key, const char *val) {
    entry *e = find(table, *count, key);
    if (e == NULL) {
        if (*count >= MAX_ENTRIES) return;
        e = &table[(*count)++];
        e->key = strdup(key);
    } else {
        free(e->val);
    }
    e->val = strdup(val);
}

static void load_settings(JNIEnv *env) {
    for (int i = 0; i < settings_count; i++) { free(settings[i].key); free(settings[i].val); }
    settings_count = 0;
    char *path = property(env, "bq.ccs.settings");
    FILE *f = path ? fopen(path, "r") : NULL;
    free(path);
    if (f == NULL) return;
    char line[4096];
    while (fgets(line, sizeof line, f)) {
        line[strcspn(line, "\r\n")] = 0;
        char *eq = strchr(line, '=');
        if (eq == NULL || line[0] == '#') continue;
        *eq = 0;
        /* "\n" in a value stands for a line break, so one setting can hold a whole logger config */
        char *val = eq + 1, *out = val;
        for (char *in = val; *in; in++) {
            if (in[0] == '\\' && in[1] == 'n') { *out++ = '\n'; in++; } else *out++ = *in;
        }
        *out = 0;
        put(settings, &settings_count, line, val);
    }
    fclose(f);
}

static void record(JNIEnv *env, const char *text) {
    char *path = property(env, "bq.ccs.record");
    FILE *f = path ? fopen(path, "a") : NULL;
    free(path);
    if (f == NULL) return;
    fprintf(f, "%s\n", text);
    fclose(f);
}

static const char *setting(JNIEnv *env, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    entry *e = find(settings, settings_count, k);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return e ? e->val : NULL;
}

/* "init <addr>:<port>" or "connect <addr>:<port>": where the app points the CCS client */
static void record_address(JNIEnv *env, const char *what, jstring addr, jint port) {
    const char *a = (*env)->GetStringUTFChars(env, addr, NULL);
    char *text = malloc(strlen(what) + strlen(a) + 16);
    sprintf(text, "%s %s:%d", what, a, (int)port);
    record(env, text);
    free(text);
    (*env)->ReleaseStringUTFChars(env, addr, a);
}

JNIEXPORT jboolean JNICALL Java_bq_impl_ccs_1invoker__1_1init(JNIEnv *env, jclass c, jstring addr, jint port) {
    record_address(env, "init", addr, port);
    pthread_mutex_lock(&lock);
    load_settings(env);
    if (bq_id[0] == 0) {
        FILE *r = fopen("/dev/urandom", "rb");
        unsigned char b[16] = {0};
        if (r) { fread(b, 1, sizeof b, r); fclose(r); }
        for (int i = 0; i < 16; i++) sprintf(bq_id + 2 * i, "%02x", b[i]);
    }
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_bq_impl_ccs_1invoker__1_1uninit(JNIEnv *env, jclass c) {
    record(env, "uninit");
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1connect(JNIEnv *env, jclass c, jstring addr, jint port) {
    record_address(env, "connect", addr, port);
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1on_1pause(JNIEnv *env, jclass c, jboolean is_in) {
    record(env, is_in ? "on_pause 1" : "on_pause 0");
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1drop(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < portraits_count; i++) { free(portraits[i].key); free(portraits[i].val); }
    portraits_count = 0;
    pthread_mutex_unlock(&lock);
}

static void update_portrait(JNIEnv *env, jstring key, const char *val) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    put(portraits, &portraits_count, k, val);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1update_1portrait_1string(JNIEnv *env, jclass c, jstring key, jstring val, jboolean now) {
    const char *v = (*env)->GetStringUTFChars(env, val, NULL);
    update_portrait(env, key, v);
    (*env)->ReleaseStringUTFChars(env, val, v);
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1update_1portrait_1integer(JNIEnv *env, jclass c, jstring key, jlong val, jboolean now) {
    char v[32];
    snprintf(v, sizeof v, "%lld", (long long)val);
    update_portrait(env, key, v);
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1update_1portrait_1decimal(JNIEnv *env, jclass c, jstring key, jdouble val, jboolean now) {
    char v[64];
    snprintf(v, sizeof v, "%.17g", val);
    update_portrait(env, key, v);
}

JNIEXPORT jstring JNICALL Java_bq_impl_ccs_1invoker__1_1get_1portrait_1string(JNIEnv *env, jclass c, jstring key) {
    const char *k = (*env)->GetStringUTFChars(env, key, NULL);
    pthread_mutex_lock(&lock);
    entry *e = find(portraits, portraits_count, k);
    jstring result = (*env)->NewStringUTF(env, e ? e->val : "");
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, key, k);
    return result;
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1print_1portait(JNIEnv *env, jclass c) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < portraits_count; i++) printf("[ccs] portrait %s=%s\n", portraits[i].key, portraits[i].val);
    fflush(stdout);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1send_1to_1http_1server(JNIEnv *env, jclass c, jint type, jint count, jobjectArray keys, jobjectArray data, jintArray sizes) {
    jint *s = (*env)->GetIntArrayElements(env, sizes, NULL);
    for (int i = 0; i < count; i++) {
        const char *k = (*env)->GetStringUTFChars(env, (jstring)(*env)->GetObjectArrayElement(env, keys, i), NULL);
        jbyteArray bytes = (jbyteArray)(*env)->GetObjectArrayElement(env, data, i);
        char *text = malloc(s[i] + strlen(k) + 64);
        int n = sprintf(text, "http type=%d %s=", type, k);
        (*env)->GetByteArrayRegion(env, bytes, 0, s[i], (jbyte *)(text + n));
        text[n + s[i]] = 0;
        record(env, text);
        free(text);
        (*env)->ReleaseStringUTFChars(env, (jstring)(*env)->GetObjectArrayElement(env, keys, i), k);
    }
    (*env)->ReleaseIntArrayElements(env, sizes, s, JNI_ABORT);
}

JNIEXPORT jlong JNICALL Java_bq_impl_ccs_1invoker__1_1get_1settings_1value_1integer(JNIEnv *env, jclass c, jstring key, jlong def) {
    const char *v = setting(env, key);
    return v ? strtoll(v, NULL, 10) : def;
}

JNIEXPORT jboolean JNICALL Java_bq_impl_ccs_1invoker__1_1get_1settings_1value_1bool(JNIEnv *env, jclass c, jstring key, jboolean def) {
    const char *v = setting(env, key);
    return v ? (strcmp(v, "true") == 0 || strcmp(v, "1") == 0) : def;
}

JNIEXPORT jdouble JNICALL Java_bq_impl_ccs_1invoker__1_1get_1settings_1value_1decimal(JNIEnv *env, jclass c, jstring key, jdouble def) {
    const char *v = setting(env, key);
    return v ? strtod(v, NULL) : def;
}

JNIEXPORT jstring JNICALL Java_bq_impl_ccs_1invoker__1_1get_1settings_1value_1string(JNIEnv *env, jclass c, jstring key, jstring def) {
    const char *v = setting(env, key);
    return v ? (*env)->NewStringUTF(env, v) : def;
}

JNIEXPORT jboolean JNICALL Java_bq_impl_ccs_1invoker__1_1has_1settings_1key(JNIEnv *env, jclass c, jstring key) {
    return setting(env, key) != NULL;
}

JNIEXPORT jstring JNICALL Java_bq_impl_ccs_1invoker__1_1get_1bq_1id(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, bq_id);
}

JNIEXPORT void JNICALL Java_bq_impl_ccs_1invoker__1_1send_1to_1report_1server(JNIEnv *env, jclass c, jstring domain, jstring json, jint size) {
    const char *d = (*env)->GetStringUTFChars(env, domain, NULL);
    const char *j = (*env)->GetStringUTFChars(env, json, NULL);
    char *text = malloc(strlen(d) + strlen(j) + 16);
    sprintf(text, "report %s %s", d, j);
    record(env, text);
    free(text);
    (*env)->ReleaseStringUTFChars(env, domain, d);
    (*env)->ReleaseStringUTFChars(env, json, j);
}
