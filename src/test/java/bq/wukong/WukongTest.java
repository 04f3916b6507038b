/*
 * Exercises bianque_wukong's init and version, the demo SDK's arithmetic and magic values, and the
 * util classes for app info, assets and native library loading. Assets are added at run time by
 * building a zip and registering it with the AssetManager, and a loaded library is checked through
 * the process's memory map.
 */
package bq.wukong;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.res.AssetManager;
import android.provider.Settings;

import bq.wukong.demo_sdk.demo_sdk;
import bq.wukong.util.AssetReader;
import bq.wukong.util.BasicInfo;
import bq.wukong.util.LibLoader;

import com.calteza.module_launcher.BaseApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class WukongTest {
    // L4 Wukong init/version and the demo SDK
    @Test
    public void initLoadsWukongOnceAndDemoSdkComputes() {
        // A first init returns 0, and get_version must then be positive.
        assertEquals(0, bianque_wukong.init());
        int version = bianque_wukong.get_version();
        assertTrue(version > 0);
        // a second init logs and returns
        bianque_wukong.init();
        // The "already initialized" message is the first log under the wukong tag, so the first
        // init logged nothing under that tag.
        assertEquals("Wukong is already initialized.", ShadowLog.getLogsForTag("wukong").get(0).msg);

        assertEquals(5, demo_sdk.add(2, 3));
        assertEquals(-3, demo_sdk.sub(2, 5));
        // wukong_magic returns the same value as get_version.
        assertEquals(version, demo_sdk.wukong_magic());
        assertTrue(demo_sdk.get_magic_number() != 0);
    }

    // L5 app info, assets and library loading
    @Test
    public void basicInfoAssetsAndLibLoader() throws Exception {
        Application app = BasicInfo.getApplication();
        assertTrue(app instanceof BaseApplication);
        assertEquals("com.welvatix.sgameGlobal", BasicInfo.getAppPackageName());
        // The install directory is the parent folder of the package code path.
        assertEquals(new File(app.getPackageCodePath()).getParent(), BasicInfo.getAppInstallDirectory());
        assertEquals(app.getApplicationInfo().dataDir, BasicInfo.getAppDataDirectory());
        // A value put into the secure settings is returned unchanged by getAndroidID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", BasicInfo.getAndroidID());

        File apk = File.createTempFile("wukong", ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            // The entry sits under assets/, so the AssetManager sees it as wukong/config.bin.
            zip.putNextEntry(new ZipEntry("assets/wukong/config.bin"));
            zip.write(new byte[] {7, 0, -1, 42});
        }
        // addAssetPath is not public API and is reached by reflection, so the temporary zip
        // becomes an extra source of assets.
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(app.getAssets(), apk.getPath());
        // The bytes come back exactly as written, including the negative byte -1.
        assertArrayEquals(new byte[] {7, 0, -1, 42}, AssetReader.loadBinaryFileFromAssets("wukong/config.bin"));

        // a copy of a stand-in library under its own path: mapped into the process once loaded
        File lib = new File(apk.getParent(), "libDemoSDK-" + apk.getName() + ".so");
        // The file name includes the temporary zip's unique name, so the maps check below can only
        // match this copy.
        Files.copy(Paths.get(System.getProperty("java.library.path"), "libDemoSDK.so"), lib.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        LibLoader.soLoad(lib.getPath());
        // /proc/self/maps lists every file mapped into the process, so the path appears there only
        // if soLoad loaded it.
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains(lib.getPath()));
    }

    @Test
    public void missingAssetGivesNullAndMissingLibraryDoesNotThrow() {
        assertNull(AssetReader.loadBinaryFileFromAssets("wukong/none.bin"));
        // Missing libraries must not throw. The test passes simply by reaching its end.
        LibLoader.soLoadlibrary("NoSuchWukongLib");
        LibLoader.soLoad("libNoSuchWukongLib.so");
    }
}
