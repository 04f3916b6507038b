/*
 * Android JobService that drives a background updater. onStartJob initialises ccs from the job
 * extras, may call a named static hook, and lets only the first start in the process continue. It
 * then checks the version code and reschedules when the CCS interval differs from the extras.
 * Finally it loads the updater library and, if the IPC lock is obtained, starts a worker thread.
 * The worker checks a CCS enable switch, initialises GCloud and Apollo, and ticks the updater once
 * a second until it finishes, errors or the lock check fails. It then calls jobFinished, and
 * onDestroy tears down and exits the process.
 */
package miverio.android;

import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import miverio.miverio_api;

import bq.miverio_log;
import bq.ccs;

import com.tencent.gcloud.plugin.GCloudAppLifecycle;
import com.tsf4g.apollo.Apollo;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicBoolean;

public class miverio_service extends JobService {

    /**
     * This class never resets the flag, so once a job has started, only a new process (see
     * System.exit in onDestroy) gets past the duplicate-start check.
     */
    private final static AtomicBoolean running = new AtomicBoolean(false);
    public static final int JOB_ID = 0x468;

    /**
     * The worker thread sets this after GCloud and Apollo initialise, and onDestroy reads it to
     * decide whether to call GCloudAppLifecycle.onDestroy.
     */
    boolean is_gcloud_inited = false;

    private boolean run_update_service_job(JobParameters param){
        boolean ok = tools.load_library("BackgroundUpdater", this);
        if(!ok){
            miverio_log.log_i(miverio_log.service, "[miverio_service run_update_service_job] load library BackgroundUpdater failed, now quit");
            return false;
        }


        miverio_api.bg_update_report_event("BU_ServiceStarted");

        // A false result is treated as the game holding the lock, and the service stops before any
        // worker starts.
        boolean lock = miverio_api.api_bgupdater_ipc_try_lock_for_updater();

        if (!lock) {
            miverio_api.bg_update_report_event("BU_ServiceStoppedByGame");
            miverio_log.log_i(miverio_log.service, "[miverio_service onStartJob] game detected, quit service");
            return false;
        }
        // Returning true tells JobService that the work continues on another thread, and the
        // worker thread later calls jobFinished itself.
        new miverio_thread(this, param).start();
        return true;
    }

    private static class miverio_thread extends Thread {

        private final miverio_service service_;
        private final JobParameters param_;

        public miverio_thread(miverio_service service, JobParameters param) {
            service_ = service;
            param_ = param;
        }

        @Override
        public void run() {
            Looper.prepare();

            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }

           // The "bg_update.enable" setting defaults to true, so the updater runs unless CCS
           // stores false.
           boolean is_ccs_enable = ccs.get_settings_value_bool("bg_update.enable", true);
           if(!is_ccs_enable){
               miverio_log.log_i(miverio_log.service,"[bg_update]Is Disable,now quit");
               miverio_api.bg_update_report_event("BU_ServiceStoppedByCCS");
               service_.jobFinished(param_, false);
               return;
           }

            // The loads short-circuit in order, so one failure skips the rest; for example, if
            // apollo fails, nettool is not tried.
            if (
                    !tools.load_library("gcloudcore", service_) ||
                            !tools.load_library("apollo", service_) ||
                            !tools.load_library("nettool", service_)
            ) {
                miverio_log.log_f(miverio_log.service, "load library failed, quit job");
                service_.jobFinished(param_, false);
                return;
            }

            try {

                // The observers are registered by class name before GCloudAppLifecycle.onCreate
                // receives the service as its context. Any exception in this block is reported and
                // ends the job.
                GCloudAppLifecycle.Instance.addObserverByName("com.gcloud.nettool.plugin.NetToolAppLifecycleListener");
                GCloudAppLifecycle.Instance.addObserverByName("com.tsf4g.apollo.ApolloAppLifecycleListener");
                GCloudAppLifecycle.Instance.onCreate(service_);
                Apollo.Instance.Initialize(service_, null);
            } catch (Exception e) {
                miverio_api.bg_update_report_error_str("BU_ServiceApolloInitError", e.getClass().getName());
                miverio_api.bg_update_report_event("BU_ServiceStoppedByCCS");
                miverio_log.log_f(miverio_log.service, "[{}]init Apollo Failed, quit job, {}", e.getClass().getName(), e.getMessage());
                service_.jobFinished(param_, false);
                return ;
            }

            service_.is_gcloud_inited = true;

            miverio_log.log_i(miverio_log.service, "worker thread begin to work");

            miverio_api.api_bgupdater_begin(EnumSet.of(miverio_api.update_type.app, miverio_api.update_type.force));

            // Each pass checks for completion, tries the IPC lock again, ticks, checks for an
            // error, and then waits one second. Ticking therefore stops within about a second of a
            // failed lock check.
            for(;;){
                boolean is_finished = miverio_api.api_bgupdater_is_finished();

                if(is_finished){
                    break;
                }

                {
                    // A failed lock here is reported as BU_ServiceStoppedByGame and ends the loop
                    // without ticking again.
                    boolean lock = miverio_api.api_bgupdater_ipc_try_lock_for_updater();
                    if (!lock) {
                        miverio_api.bg_update_report_event("BU_ServiceStoppedByGame");
                        miverio_log.log_i(miverio_log.service, "[miverio_thread run]game detected, need quit");
                        break;
                    }
                }

                miverio_api.api_bgupdater_tick();

                boolean is_error = miverio_api.api_bgupdater_is_error();
                if (is_error) {
                    miverio_log.log_e(miverio_log.service, "[miverio_thread run]error detected, need quit");
                    break;
                }

                try {
                    // An interrupted sleep is ignored, so the next pass simply runs early.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            // This is reached after every loop exit: finished, lock lost or error.
            miverio_api.api_bgupdater_finish();

            {
                // A grace period of about five seconds follows. Each pass sleeps one second and
                // then tries the lock, leaving early if that fails. With no failure, the
                // elapsed-time check stops it after the fifth sleep.
                long now_time = System.currentTimeMillis();
                for (; ; ) {
                    if (System.currentTimeMillis() - now_time >= 5000) {
                        break;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }

                    boolean lock = miverio_api.api_bgupdater_ipc_try_lock_for_updater();
                    if (!lock) {
                        miverio_log.log_i(miverio_log.service, "[miverio_thread run]game detected, need quit");
                        break;
                    }
                }
            }

            // false as the reschedule flag asks JobScheduler not to retry this run.
            service_.jobFinished(param_, false);
        }
    }

    private void try_callback(String on_work_start_callback) {
        miverio_log.log_i(miverio_log.service, "[miverio_service try_callback]on_work_start_callback:{}", on_work_start_callback);
        if(on_work_start_callback == null || on_work_start_callback.trim().isEmpty()){
            return ;
        }
        try {
            // Splits the string at the last dot. For example, "a.b.Hooks.on_start" gives class
            // "a.b.Hooks" and method "on_start".
            int pos = on_work_start_callback.lastIndexOf('.');
            if (pos < 0) {
                miverio_log.log_e(miverio_log.service, "[miverio_service try_callback]invalid callback string:{}", on_work_start_callback);
                return;
            }
            String class_name = on_work_start_callback.substring(0, pos);
            String func_name = on_work_start_callback.substring(pos + 1);
            Class<?> cls = Class.forName(class_name);

            // The method must take exactly one Context parameter, and it is invoked with this
            // service as that argument.
            Method method = cls.getMethod(func_name, Context.class);
            if (!Modifier.isStatic(method.getModifiers()) || !Modifier.isPublic(method.getModifiers()) || !void.class.equals(method.getReturnType())) {
                miverio_log.log_e(miverio_log.service, "[miverio_service try_callback]callback method {} must be public static void", on_work_start_callback);
                return;
            }
            method.invoke(null, this);

        } catch (Exception e) {
            // Any failure, including a failed class or method lookup or an exception thrown by the
            // hook, is logged and not rethrown, so onStartJob carries on.
            miverio_log.log_e(miverio_log.service, "[miverio_service try_callback]invalid callback string exception occurred:{}", e.getMessage());
        }
    }

    @Override
    public boolean onStartJob(JobParameters param) {

        String ccs_addr = param.getExtras().getString("ccs_addr");
        // Missing extras give null for ccs_addr and 0 for the port and the interval.
        int ccs_port = param.getExtras().getInt("ccs_port", 0);
        int job_interval_minutes = param.getExtras().getInt("job_interval_minutes", 0);
        // ccs.init and the callback run on every start, before the duplicate-start check below.
        ccs.init(ccs_addr, ccs_port);

        String on_work_start_callback = param.getExtras().getString("on_worker_start_callback", null);
        try_callback(on_work_start_callback);

        ccs.update_portrait("ProcessType", miverio_manager.CCS_PORTRAIT_TYPE_SERVICE);

        int job_id = param.getJobId();
        // Only the first start in the process flips the flag from false to true. Later starts log
        // a warning and return false, meaning no work is in progress.
        boolean is_first_time_start = running.compareAndSet(false, true);

        int pid = android.os.Process.myPid();

        if (!is_first_time_start) {
            miverio_log.log_w(miverio_log.service, "[miverio_service onStartJob]process was already running, quit! jobID:{}, pid:{}", job_id, pid);
            return false;
        }

        miverio_log.log_i(miverio_log.service, "[miverio_service onStartJob]jobID:{}, pid:{}", job_id, pid);

        boolean ok = miverio_manager.verify_version_code(getApplicationContext());
        if(!ok){
            return false;
        }

        // The long setting is cast to int. For example, an extras interval of 0 (absent) and a CCS
        // value of 60 differ, so JOB_ID is cancelled and scheduled again with 60 and the same
        // address, port and callback.
        int new_interval_minutes = (int)ccs.get_settings_value_integer("bg_update.job_interval_minutes", miverio_manager.DEFAULT_INTERVAL_MINUTES);
        if(new_interval_minutes != job_interval_minutes){
            miverio_log.log_i(miverio_log.service,"[miverio_service onStartJob]reschedule interval from {} minutes => {} minutes", job_interval_minutes, new_interval_minutes);
            ((JobScheduler)getSystemService(JOB_SCHEDULER_SERVICE)).cancel(JOB_ID);
            miverio_manager.schedule_update_service_job(getApplicationContext(), ccs_addr,ccs_port,new_interval_minutes, on_work_start_callback);
        }

        return run_update_service_job(param);
    }

    @Override
    public boolean onStopJob(JobParameters param) {
        // getStopReason is only available from API level S, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            miverio_log.log_w(miverio_log.service, "[miverio_service onStopJob] reason:{}", param.getStopReason());
        } else {
            miverio_log.log_w(miverio_log.service, "[miverio_service onStopJob]");
        }

        // Returning false means the job is not rescheduled after being stopped.
        return false;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onDestroy() {

        miverio_log.log_i(miverio_log.service, "[miverio_service onDestroy]");
        ccs.uninit();

        if(is_gcloud_inited) {
            GCloudAppLifecycle.Instance.onDestroy();
        }

        // Ends the whole process, which also clears the static running flag and the loaded native
        // libraries before the next start.
        System.exit(0);
    }
}
