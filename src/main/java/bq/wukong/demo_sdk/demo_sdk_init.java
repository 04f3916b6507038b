package bq.wukong.demo_sdk;

public class demo_sdk_init {

    /**
     * Native; the library defining these must be loaded before any call.
     */
    public static native int add(int a, int b);

    public static native int sub(int a, int b);

    public static native int get_magic_number();

    public static native int wukong_magic();
}
