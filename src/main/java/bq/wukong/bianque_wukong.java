package bq.wukong;

import android.util.Log;

import bq.wukong.api.lib_def;
import bq.wukong.api.wukong_api;

import java.util.concurrent.atomic.AtomicBoolean;

public class bianque_wukong {


    // 初始化单例模式
    private static final AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * Synchronized, so a caller on another thread waits for the load; the flag is set only once
     * the library has loaded, and later calls log and return.
     */
    private static synchronized void load_wukong() {
        if (isInitialized.get()) {
            Log.e("wukong", "Wukong is already initialized.");
            return;
        }


        System.loadLibrary(lib_def.lib_wukong_name);
        isInitialized.set(true);
    }


    /**
     * The native method resolves only after init() has loaded the library.
     */
    public static int get_version() {
        return wukong_api.__get_version();
    }

    public static int init() {
        load_wukong();
        return wukong_api.__init();
    }

}
