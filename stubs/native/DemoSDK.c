/* Stand-in for the DemoSDK native library (a demo SDK built on the engine's Wukong core): add and sub
 * compute, get_magic_number answers the stand-in's own number, wukong_magic asks the Wukong core (through
 * bq.wukong.api.wukong_api) for its version, -2 when that library isn't loaded. */
#include <jni.h>

#define STAND_IN_MAGIC 0x5D

JNIEXPORT jint JNICALL Java_bq_wukong_demo_1sdk_demo_1sdk_1init_add(JNIEnv *env, jclass cls, jint a, jint b) {
    return a + b;
}

JNIEXPORT jint JNICALL Java_bq_wukong_demo_1sdk_demo_1sdk_1init_sub(JNIEnv *env, jclass cls, jint a, jint b) {
    return a - b;
}

JNIEXPORT jint JNICALL Java_bq_wukong_demo_1sdk_demo_1sdk_1init_get_1magic_1number(JNIEnv *env, jclass cls) {
    return STAND_IN_MAGIC;
}

JNIEXPORT jint JNICALL Java_bq_wukong_demo_1sdk_demo_1sdk_1init_wukong_1magic(JNIEnv *env, jclass cls) {
    jclass api = (*env)->FindClass(env, "bq/wukong/api/wukong_api");
    jmethodID get = api ? (*env)->GetStaticMethodID(env, api, "__get_version", "()I") : NULL;
    jint version = get ? (*env)->CallStaticIntMethod(env, api, get) : 0;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return -2;
    }
    return version;
}
