/*
 * Gives app-level facts (package name, directories, APK path, Android ID) from the process
 * Application, which getApplication finds once by reflection on ActivityThread.currentApplication
 * and then caches. Every other getter calls getApplication first and returns an empty string when
 * no Application is found.
 */
package bq.wukong.util;

import android.app.Application;
import android.provider.Settings;

import java.io.File;
import java.lang.reflect.Method;

public class BasicInfo {
    /**
     * Volatile so the double-checked lookup publishes the Application to other threads; while the
     * lookup fails it stays null and is retried on the next call.
     */
    private static volatile Application currentApplication;

    public static Application getApplication() {
        if (currentApplication == null) {
            synchronized (BasicInfo.class) {
                // The second null check inside the lock stops two threads that both saw null from
                // each running the reflective lookup.
                if (currentApplication == null) {
                    try {
                        Class<?> activityThread = Class.forName("android.app.ActivityThread");

                        Method currentApplicationMethod = activityThread.getDeclaredMethod("currentApplication");

                        currentApplicationMethod.setAccessible(true);

                        // The method is static, so invoke takes a null receiver; any reflection
                        // exception is printed and leaves the field null.
                        currentApplication = (Application) currentApplicationMethod.invoke(null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return currentApplication;
    }

    public static String getAPPApkFullPath() {
        Application application = getApplication();
        if (null != application) {
            return application.getPackageCodePath();
        } else
            return "";
    }


    public static String getAppInstallDirectory() {
        String apkFilePath;
        Application application = getApplication();
        if (null != application) {
            apkFilePath = application.getPackageCodePath();
        } else

            return "";


        File apkFile = new File(apkFilePath);
        // Parent of the APK path, e.g. /x/y/base.apk gives /x/y.
        return apkFile.getParent();
    }


    /**
     * /data/data/packagename
     */
    public static String getAppDataDirectory() {
        String appDataDir;
        Application application = getApplication();
        if (null != application) {
            appDataDir = application.getApplicationInfo().dataDir;
        } else
            return "";

        return appDataDir;
    }

    public static String getAppPackageName() {
        String packageName;
        Application application = getApplication();
        if (null != application) {
            packageName = application.getPackageName();
        } else
            return "";

        return packageName;
    }


    public static String getAppFilesDir() {
        String appFilesDir;
        Application application = getApplication();
        if (null != application) {
            appFilesDir = application.getFilesDir().getAbsolutePath();
        } else
            return "";

        return appFilesDir;
    }

    ///////////////////////////////////////////////机器信息/////////////////////////////////////////////////////////////

    public static String getAndroidID() {
        String androidId;
        Application application = getApplication();
        if (null != application) {

            // Read through the application's ContentResolver; the value from
            // Settings.Secure.getString is returned as is, and may be null if the setting is
            // absent.
            androidId = Settings.Secure.getString(
                    application.getContentResolver(),
                    Settings.Secure.ANDROID_ID
            );
        } else
            return "";
        return androidId;
    }


}
