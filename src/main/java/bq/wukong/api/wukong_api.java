/*
 * Declares native entry points, which resolve only once the native library has been loaded.
 */
package bq.wukong.api;

public class wukong_api {

    ///////////////////////////////////// common basic function ////////////////////////////////////
    static public native int __get_version();
    static public native int __init();


}
