package bq.wukong;

import android.util.Log;

import bq.wukong.api.lib_def;
import bq.wukong.api.wukong_api;

import java.util.concurrent.atomic.AtomicBoolean;

public class bianque_wukong {


    // 初始化单例模式
    private static final AtomicBoolean isInitialized = new AtomicBoolean(false);

    /**
     * compareAndSet lets only the first caller, across threads, load the library; later calls log
     * and return.
     */
    private static void load_wukong() {
        if (!isInitialized.compareAndSet(false, true)) {
            Log.e("wukong", "Wukong is already initialized.");
            return;
        }


        System.loadLibrary(lib_def.lib_wukong_name);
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
