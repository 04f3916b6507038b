/*
 * Records the app start time, then runs a one-time setup: it stores the application context
 * statically, loads two native libraries, sets up ccs and launcher from LauncherConfig, installs
 * MultiDex and initializes DCMManager if it has not been initialized yet. Other code reads the
 * context through getAppContext, which returns null until onCreate has run.
 */
package com.calteza.module_launcher;

import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import bq.ccs;
import bq.launcher;

import com.calteza.module_launcher.DCMPS.DCMManager;
import com.calteza.module_launcher.Utils.SystemUtils;
import com.calteza.module_launcher.Utils.TimeUtils;

public class BaseApplication extends MultiDexApplication {

    private boolean mInitialized = false;
    /**
     * Static so getAppContext works without an instance; it stays null until initialize assigns
     * it.
     */
    private static Context context;

    public static Context getAppContext() {
        return BaseApplication.context;
    }

    private void initBQ() {
        System.loadLibrary("BqCCS");
        System.loadLibrary("CalteZa");
        LauncherConfig config = LauncherConfig.getInstance();
        ccs.init(config.BqHost, config.BqPort);
        ccs.update_portrait("packageName", SystemUtils.getPackageName(context), true);
        launcher.get_logger().set_appenders_enable("console", true);
        // The stored settings value overwrites UseLauncher; false is passed as the default for the
        // "launcher_enable" key.
        config.UseLauncher = ccs.get_settings_value_bool("launcher_enable", false);
        launcher.log_i(launcher.common, "BaseApplication: BQ init");
    }

    /**
     * The synchronized flag check makes any later call return at once, so each step below runs
     * only once per process.
     */
    private synchronized void initialize() {
        if (mInitialized) {
            return;
        }

        // Must come before initBQ, which passes this context to SystemUtils.getPackageName.
        context = getApplicationContext();
        initBQ();
        TimeUtils.getInstance().recordAndPrintAppElapsedTime("ApplicationInit");

        MultiDex.install(this);

        if (!DCMManager.getInstance().isInitialized()) {
            DCMManager.getInstance().initialize(context);
        }

        mInitialized = true;
        TimeUtils.getInstance().printElapsedTime("ApplicationInit");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded before initialize so the "ApplicationInit" timings measure from this point.
        TimeUtils.getInstance().recordAppStartTime();
        initialize();
    }
}
