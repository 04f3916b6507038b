/*
 * Application-wide activity lifecycle hooks that forward each event to every observer in
 * LifeCycleManager.mLifeCycleObservers, but only for activities that are instances of the class of
 * INTLSDK.getActivity(). Every activity, forwarded or not, is logged when it is one of three named
 * login activities and is counted in a live-activity total. When that total returns to zero on a
 * destroy, the battery listener is stopped.
 */
package com.fenvitix.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.core.battery.BatteryStatusReceiver;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

/**
 * Package names of third-party login screens; reportActivityLifecycle compares against the same
 * strings written as literals.
 */
public class ActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks {

    public static final String FBLoginActivityName = "com.facebook.FacebookActivity";
    public static final String FBLoginActivityNameH5 = "com.facebook.CustomTabMainActivity";
    public static final String GoolgeLoginActivityName = "com.google.android.gms.auth.api.signin.internal.SignInHubActivity";
    /**
     * Incremented on every create and decremented on every destroy, before any filtering, so it
     * tracks all activities and not only forwarded ones.
     */
    private int currentSurvivalActivityCount = 0;

    /**
     * Package-private, so only code in this package can create the instance.
     */
    ActivityLifeCycleCallback() {

    }

    /**
     * True means skip forwarding: no SDK activity is set, or the activity is not an instance of
     * its class; isInstance also accepts subclasses and other instances of the same class.
     */
    private boolean isInterceptDispatch(Activity activity) {
        if (INTLSDK.getActivity() == null || !INTLSDK.getActivity().getClass().isInstance(activity)) {
            return true;
        } else {
            return false;
        }
    }

    private void reportActivityLifecycle(Activity activity, String lifeCycle) {
        // getLocalClassName keeps the full name when the class lies outside the app's package,
        // which is why the full third-party names can match.
        String activityName = activity.getLocalClassName();
        if ("com.facebook.CustomTabMainActivity".equals(activityName) || "com.facebook.FacebookActivity".equals(activityName) || "com.google.android.gms.auth.api.signin.internal.SignInHubActivity".equals(activityName)) {
            INTLLog.d("onActivityCreated top activity is " + activity.getLocalClassName());
            IT.reportLog("ActivityName:" + activityName + "  " + lifeCycle, "");
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        reportActivityLifecycle(activity, "onActivityCreated");
        currentSurvivalActivityCount ++;
        if (isInterceptDispatch(activity)) return;
        // Intent extras are merged into the saved-state bundle before dispatch; putAll lets extras
        // overwrite saved keys with the same name, and observers receive null when both are
        // absent.
        Intent intent = activity.getIntent();
        if (intent != null) {
            Bundle newBundle = intent.getExtras();
            if (newBundle != null) {
                if(bundle != null){
                   bundle.putAll(newBundle);
                }else {
                    bundle = newBundle;
                }
            }
        }

        for (ILifeCycle lifeCycle: LifeCycleManager.mLifeCycleObservers) {
            lifeCycle.onCreate(bundle);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        reportActivityLifecycle(activity, "onActivityStarted");
        if (isInterceptDispatch(activity)) return;
        for (ILifeCycle lifeCycle: LifeCycleManager.mLifeCycleObservers) {
            lifeCycle.onStart();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        reportActivityLifecycle(activity, "onActivityResumed");
        if (isInterceptDispatch(activity)) return;
        for (ILifeCycle lifeCycle: LifeCycleManager.mLifeCycleObservers) {
            lifeCycle.onResume();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        reportActivityLifecycle(activity, "onActivityPaused");
        if (isInterceptDispatch(activity)) return;
        for (ILifeCycle lifeCycle: LifeCycleManager.mLifeCycleObservers) {
            lifeCycle.onPause();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        reportActivityLifecycle(activity, "onActivityStopped");
        if (isInterceptDispatch(activity)) return;
        for (ILifeCycle lifeCycle: LifeCycleManager.mLifeCycleObservers) {
            lifeCycle.onStop();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        reportActivityLifecycle(activity, "onActivitySaveInstanceState");
        if (isInterceptDispatch(activity)) return;
        for (ILifeCycle lifeCycle: LifeCycleManager.mLifeCycleObservers) {
            lifeCycle.onSaveInstanceState(bundle);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        reportActivityLifecycle(activity, "onActivityDestroyed");
        // Decrement happens before the interception check so that destroying an untracked activity
        // still lowers the count; e.g. two live activities, destroy both, and the second call
        // stops the battery listener.
        -- currentSurvivalActivityCount;
        if(currentSurvivalActivityCount==0){
            BatteryStatusReceiver.stopBatteryListener(activity);
        }
        if (isInterceptDispatch(activity)) return;
        for (ILifeCycle lifeCycle: LifeCycleManager.mLifeCycleObservers) {
            lifeCycle.onDestroy();
        }
    }
}
