package bq.wukong.demo_sdk;

public class demo_sdk_init {

    static {
        System.loadLibrary(lib_def.libDemoSDKName);
    }

    /**
     * Native; the library defining these is loaded when this class initialises.
     */
    public static native int add(int a, int b);

    public static native int sub(int a, int b);

    public static native int get_magic_number();

    public static native int wukong_magic();
}
