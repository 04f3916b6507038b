/*
 * Registers the activity lifecycle callback once per application object, and creates each channel
 * observer named under LIFECYCLE by reflection, at most one instance per class. Missing classes
 * are logged and skipped, so initialize can be called again safely.
 */
package com.fenvitix.core.lifecycle;

import android.app.Activity;
import android.app.Application;

import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.interfaces.ILifeCycle;
import com.fenvitix.foundation.INTLLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registers ActivityLifeCycleCallback with the game's application, and creates the channel
 * observers named under LIFECYCLE in INTLConfig.ini (com.fenvitix.[Name]LifeCycleObserver; a
 * channel whose observer is not built in is skipped).
 */
public class LifeCycleManager {
    /**
     * CopyOnWriteArrayList lets callbacks iterate the list while initialize adds to it.
     */
    public static final List<ILifeCycle> mLifeCycleObservers = new CopyOnWriteArrayList<>();
    private static Application sApplication;

    public static synchronized void initialize(Activity activity) {
        // The same application is not registered again, which avoids duplicate callbacks on a
        // repeated initialize.
        if (sApplication != activity.getApplication()) {
            sApplication = activity.getApplication();
            sApplication.registerActivityLifecycleCallbacks(new ActivityLifeCycleCallback());
        }
        // "A, B" gives com.fenvitix.ALifeCycleObserver and com.fenvitix.BLifeCycleObserver. An
        // empty setting gives one blank name, and the resulting class is looked up and skipped if
        // it is missing.
        for (String name : INTLConfig.getString("LIFECYCLE", "").split(",")) {
            String className = "com.fenvitix." + name.trim() + "LifeCycleObserver";
            try {
                Class<?> clazz = Class.forName(className);
                boolean known = false;
                // The class must match exactly, so a subclass of an existing observer still gets
                // its own instance.
                for (ILifeCycle observer : mLifeCycleObservers) {
                    known |= observer.getClass() == clazz;
                }
                if (!known) {
                    // A public no-argument constructor is needed; otherwise the reflective
                    // exception is logged and the channel is skipped.
                    mLifeCycleObservers.add((ILifeCycle) clazz.getDeclaredConstructor().newInstance());
                }
            } catch (ReflectiveOperationException | LinkageError e) {
                INTLLog.d("no lifecycle observer " + className);
            }
        }
    }
}
