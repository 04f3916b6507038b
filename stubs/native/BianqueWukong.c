/* Stand-in for the BianqueWukong native library (the engine's Wukong SDK core): __init marks the
 * library initialised and answers 0; __get_version answers the stand-in's version once initialised,
 * -1 before. */
#include <jni.h>

#define STAND_IN_VERSION 1
static int initialised;

JNIEXPORT jint JNICALL Java_bq_wukong_api_wukong_1api__1_1init(JNIEnv *env, jclass cls) {
    initialised = 1;
    return 0;
}

JNIEXPORT jint JNICALL Java_bq_wukong_api_wukong_1api__1_1get_1version(JNIEnv *env, jclass cls) {
    return initialised ? STAND_IN_VERSION : -1;
}
