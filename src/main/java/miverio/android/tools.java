/*
 * Loads a native library by name, first from the default library path and then from the app's
 * private "libs" directory, and returns whether either attempt succeeded.
 */
package miverio.android;

import android.content.Context;

import bq.miverio_log;

public class tools {
    public static String get_app_libs_dir(Context context){
        return context.getDir("libs", Context.MODE_PRIVATE).getAbsolutePath();
    }

    public static boolean load_library(String lib_name, Context context){
        try {
            // Catching Throwable covers UnsatisfiedLinkError, so a miss falls through to the path
            // attempt.
            System.loadLibrary(lib_name);
            return true;
        } catch (Throwable t) {
        }
        try {
            String libs_dir = get_app_libs_dir(context);

            if (!libs_dir.endsWith("/")) {
                libs_dir += '/';
            }

            // For example, "apollo" becomes ".../libapollo.so" inside that directory.
            System.load(libs_dir + "lib" + lib_name + ".so");
            return true;
        } catch (Throwable t) {
            miverio_log.log_v(miverio_log._default, "load library {} failed, maybe it has not been unzipped yet, msg:{}", lib_name, t.getMessage());
        }

        return false;
    }
}
