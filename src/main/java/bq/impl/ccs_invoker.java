/*
 * Declares static native entry points only, with no Java bodies, so every call goes straight into
 * native code. The library that implements them must already be loaded before the first call, or
 * the JVM throws UnsatisfiedLinkError. Portrait updates come in string, long and double forms that
 * share a key and an immediately flag.
 */
package bq.impl;

/**
 * The native side of bq.ccs, in the BqCCS library.
 */
public class ccs_invoker {
    public static native boolean __init(String addr, int port);

    public static native boolean __uninit();

    public static native void __connect(String addr, int port);

    public static native void __on_pause(boolean is_in);

    public static native void __drop();

    public static native void __update_portrait_string(String key, String val, boolean immediately);

    public static native void __update_portrait_integer(String key, long val, boolean immediately);

    public static native void __update_portrait_decimal(String key, double val, boolean immediately);

    public static native String __get_portrait_string(String key);

    /**
     * The method, class and package names form the native binding, which JNI resolves by name and
     * signature, so renaming any of them, spelling included, breaks the link.
     */
    public static native void __print_portait();

    public static native void __send_to_http_server(int type, int count, String[] keys, byte[][] data, int[] sizes);

    public static native long __get_settings_value_integer(String key, long default_val);

    public static native boolean __get_settings_value_bool(String key, boolean default_val);

    public static native double __get_settings_value_decimal(String key, double default_val);

    public static native String __get_settings_value_string(String key, String default_val);

    public static native boolean __has_settings_key(String key);

    public static native String __get_bq_id();

    public static native void __send_to_report_server(String domain, String json_data, int size);
}
