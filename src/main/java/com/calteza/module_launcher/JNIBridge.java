/*
 * Declares static native methods with no Java bodies. They cover engine path and account setup,
 * start, stop and tick calls, native ByteBuffer creation and release, file decompression and
 * integrity checks, launcher state queries, and locale setting. Each call resolves to native code
 * through JNI, so the library that implements it must be loaded first, or the JVM throws
 * UnsatisfiedLinkError.
 */
package com.calteza.module_launcher;

import java.nio.ByteBuffer;

public class JNIBridge
{
    public static native void initEngineNecessaryPaths(BaseActivity mainActivity, String assetsPath, String obbPath, String dataPath, String currentLanguageName);
    public static native void initEngineGcloud(long applicationID, int appChannel, String appKey, final String openId, boolean isNonAccountVersion, boolean isOverseas, String host_login);
    public static native void initGameCsbPaths(String gameCSBFullName, String gameDataPath, String useTssProcessLockFolder);
    public static native void nativeStartCalteZa();
    public static native void nativeStopCalteZa();
    public static native void nativeTickCalteZa();
    public static native ByteBuffer nativeCreateBuffer(int size);
    public static native void nativeFreeBuffer(ByteBuffer byteBuffer);

    public static native int getPointerSize();
    public static native int decompressFile(String src, String dest, long key, String csbStringSalt);
    public static native int decompress(ByteBuffer src, String dest, long key, String csbStringSalt);
    public static native boolean checkFileIntegrity(String fileName, String md5);

    public static native void dumpLauncherState();
    public static native String getLauncherStateWithKey(int key);
    public static native void nativeSetLocale(String language, String country, String variant);

}
