package miverio.android;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PersistableBundle;

import miverio.miverio_api;

import bq.miverio_log;
import bq.ccs;
import bq.logger;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The game process registers a periodic job. Its config is also kept in SharedPreferences so a
 * push can reschedule it later.
 */
public class miverio_manager {
    public static final String PREFERENCE_NAME = "bg_update_preference";
    public static final String CCS_ADDR_KEY = "ccs_addr";
    public static final String CCS_PORT_KEY = "ccs_port";
    public static final String JOB_INTERVAL_MINUTES_KEY = "job_interval_minutes";
    public static final String JOB_ON_START_CALLBACK_KEY = "on_worker_start_callback";
    public static final long DEFAULT_INTERVAL_MINUTES = 360;
    public static final String CCS_BG_UPDATE_ENABLE_KEY = "bg_update.enable";
    public static final String CCS_JOB_INTERVAL_MINUTES_KEY = "bg_update.job_interval_minutes";

    public static final long CCS_PORTRAIT_TYPE_SERVICE = 2;
    public static final long CCS_PORTRAIT_TYPE_GAME = 1;


    public static void register_worker(Context ctx, String ccs_addr, int ccs_port,
                                       String on_worker_start_callback) {
        miverio_log.log_i(miverio_log.game, "game pid:{}", android.os.Process.myPid());

        // Written before scheduling; verify_version_code compares against this file to tell
        // whether the app changed since registration.
        record_version_code(ctx);

        // Marks this process as the game. CCS_PORTRAIT_TYPE_SERVICE is the other value.
        ccs.update_portrait("ProcessType", miverio_manager.CCS_PORTRAIT_TYPE_GAME);

        // When the library cannot load, the IPC lock is skipped but the job is still scheduled.
        if (tools.load_library("BackgroundUpdater", ctx)) {
            miverio_api.api_bgupdater_ipc_lock_for_game();
        } else {

            miverio_log.log_v(miverio_log.game, "load library BackgroundUpdater failed, " +
                            "maybe it has not " +
                    "been unzipped yet");

        }

        long to_interval_minutes =
                ccs.get_settings_value_integer(CCS_JOB_INTERVAL_MINUTES_KEY,
                miverio_manager.DEFAULT_INTERVAL_MINUTES);

        // The long setting is narrowed to int minutes.
        miverio_manager.schedule_update_service_job(ctx, ccs_addr, ccs_port, (int) to_interval_minutes, on_worker_start_callback);

        //FCM
        FirebaseApp.initializeApp(ctx);
        // The subscription result is only logged; failure does not stop registration.
        FirebaseMessaging.getInstance().subscribeToTopic(miverio_fcm_receiver.FCM_TOPIC).addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                miverio_log.log_i(miverio_log.game, "FCM describe topic {} Success",
                        miverio_fcm_receiver.FCM_TOPIC);
            } else {
                miverio_log.log_e(miverio_log.game, "FCM describe topic {} Failed",
                        miverio_fcm_receiver.FCM_TOPIC);
            }
        });
    }

    /**
     * apply() writes asynchronously. The start callback is stored too, so
     * schedule_update_service_job_by_last_config hands it on.
     */
    static void save_job_config(Context context, String ccs_addr, int ccs_port, int job_interval_minutes,
                                String on_worker_start_callback) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(CCS_ADDR_KEY, ccs_addr);
        editor.putInt(CCS_PORT_KEY, ccs_port);
        editor.putInt(JOB_INTERVAL_MINUTES_KEY, job_interval_minutes);
        editor.putString(JOB_ON_START_CALLBACK_KEY, on_worker_start_callback);
        editor.apply();
    }

    private static void record_version_code(Context ctx) {
        String str_version_code = "";
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            // Concatenation gives the decimal text, e.g. versionCode 42 becomes "42".
            str_version_code = str_version_code + info.versionCode;
            miverio_log.log_i(miverio_log.game, "get package version code, {}",
                    str_version_code);
        } catch (PackageManager.NameNotFoundException e) {
            miverio_log.log_e(miverio_log.game, "get package version info failed:PackageManager.NameNotFoundException, {}",
                    e.getMessage());
            return;
        }

        File version_code_file = new File(ctx.getFilesDir(), "bu_registered_version_code.txt");
        try {
            // Overwrites the file, leaving just the digits with no newline.
            FileOutputStream os = new FileOutputStream(version_code_file, false);
            os.write(str_version_code.getBytes(StandardCharsets.UTF_8));
            os.close();
        } catch (IOException e) {
            miverio_log.log_e(miverio_log.game, "failed to write version code info:{}, msg:{}",
                    version_code_file.getAbsolutePath(), e.getMessage());
        }
    }

    /**
     * Returns true only when the file's first line equals the current version code. It returns
     * false on a lookup failure, a missing or unreadable file, an empty file or a mismatch.
     */
    public static boolean verify_version_code(Context ctx) {
        String current_version_code_str = "";
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(), 0);
            current_version_code_str = current_version_code_str + info.versionCode;
            miverio_log.log_i(miverio_log.service, "get package version code, {}",
                    current_version_code_str);
        } catch (PackageManager.NameNotFoundException e) {
            miverio_log.log_e(miverio_log.service, "get package version info failed:PackageManager.NameNotFoundException, {}",
                    e.getMessage());
            return false;
        }

        File version_code_file = new File(ctx.getFilesDir(), "bu_registered_version_code.txt");
        if (!version_code_file.exists()) {
            miverio_log.log_e(miverio_log.service, "version code file not exist, {}",
                    version_code_file.getAbsolutePath());
            return false;
        }

        String file_version_code_str;
        try {
            FileInputStream fi = new FileInputStream(version_code_file);
            InputStreamReader isr = new InputStreamReader(fi, StandardCharsets.UTF_8);
            BufferedReader br = new BufferedReader(isr);
            // readLine returns null for an empty file, which is handled below.
            file_version_code_str = br.readLine();
            br.close();
        } catch (IOException e) {
            miverio_log.log_e(miverio_log.game, "failed to read version code info:{}, msg:{}",
                    version_code_file.getAbsolutePath(), e.getMessage());
            return false;
        }

        if (file_version_code_str == null || file_version_code_str.isEmpty() || !file_version_code_str.equals(current_version_code_str)) {
            miverio_log.log_e(miverio_log.game, "failed to verify version code, app:{}, file:{}",
                    current_version_code_str, file_version_code_str);
            return false;
        }

        miverio_log.log_i(miverio_log.service, "verify version code success, {}",
                file_version_code_str);

        return true;
    }

    public static void schedule_update_service_job_by_last_config(Context context) {
        logger.init();
        miverio_log.log_i(miverio_log.game, "[miverio_manager "
                        + "schedule_update_service_job_by_last_config]");

        SharedPreferences preferences = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String ccs_addr = preferences.getString(CCS_ADDR_KEY, "");
        int ccs_port = preferences.getInt(CCS_PORT_KEY, -1);
        int job_interval_minutes = preferences.getInt(JOB_INTERVAL_MINUTES_KEY, -1);
        String on_worker_start_callback = preferences.getString(JOB_ON_START_CALLBACK_KEY, null);
        // "" and -1 are the defaults for keys never saved, so any missing key aborts.
        if (ccs_addr.isEmpty() || ccs_port == -1 || job_interval_minutes == -1) {
            miverio_log.log_w(miverio_log.game, "[miverio_manager "
                    + "schedule_update_service_job_by_last_config] not preference read. quit.");
            return;
        }

        schedule_update_service_job(context, ccs_addr, ccs_port, job_interval_minutes
                        ,
                on_worker_start_callback);
    }

    public static void schedule_update_service_job(Context context, String ccs_addr,
                                                   int ccs_port, int job_interval_minutes
            , String on_worker_start_callback) {
        logger.init();
        save_job_config(context, ccs_addr, ccs_port, job_interval_minutes, on_worker_start_callback);

        miverio_log.log_i(miverio_log.game, "[miverio_manager " +
                "schedule_update_service_job]");
        JobScheduler jobScheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        ComponentName componentName = new ComponentName(context, miverio_service.class);
        // A fixed job ID means each call replaces the previously scheduled job instead of adding
        // another.
        JobInfo.Builder builder = new JobInfo.Builder(miverio_service.JOB_ID, componentName);
        // Minutes to milliseconds, e.g. 360 becomes 21,600,000. The 60L keeps the multiply in long
        // so large intervals don't overflow int.
        builder.setPeriodic(job_interval_minutes * 60L * 1000L);
        // Keeps the job across reboots. The platform requires the RECEIVE_BOOT_COMPLETED
        // permission for this.
        builder.setPersisted(true);
        // The job receives the same config as extras, including the start callback.
        PersistableBundle info = new PersistableBundle();
        info.putString(CCS_ADDR_KEY, ccs_addr);
        info.putInt(CCS_PORT_KEY, ccs_port);
        info.putInt(JOB_INTERVAL_MINUTES_KEY, job_interval_minutes);
        info.putString(JOB_ON_START_CALLBACK_KEY, on_worker_start_callback);
        builder.setExtras(info);

        // setRequiresBatteryNotLow exists only from API 26.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            builder.setRequiresBatteryNotLow(true);
        }

        int ret = jobScheduler.schedule(builder.build());
        if (ret == JobScheduler.RESULT_SUCCESS) {
            miverio_log.log_i(miverio_log.game, "[miverio_manager " +
                    "schedule_update_service_job]schedule return " +
                    "Success");
        } else {
            miverio_log.log_e(miverio_log.game, "[miverio_manager "
                    + "schedule_update_service_job]schedule return " +
                    "Failed");
        }

        // Checks again that ID 1128 is pending. The result is only logged.
        List<JobInfo> info_list = jobScheduler.getAllPendingJobs();
        boolean b_contains_our_job = false;
        for (JobInfo info_ele : info_list) {
            if (info_ele.getId() == miverio_service.JOB_ID) {
                b_contains_our_job = true;
                break;
            }
        }
        if (b_contains_our_job) {
            miverio_log.log_i(miverio_log.game, "[miverio_manager " +
                    "schedule_update_service_job]check pending job list Success");
        } else {
            miverio_log.log_e(miverio_log.game, "[miverio_manager " +
                    "schedule_update_service_job]check pending job list " +
                    " Failed");
        }
    }
}
