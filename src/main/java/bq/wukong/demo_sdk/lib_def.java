/*
 * Holds the native library name that demo_sdk_init loads in its static initialiser.
 */
package bq.wukong.demo_sdk;

public class lib_def {

    public static final String libDemoSDKName = "DemoSDK";
}
