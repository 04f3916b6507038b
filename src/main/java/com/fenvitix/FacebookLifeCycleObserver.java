/*
 * Supplies only its static queue to the base class; since the queue is static, every instance fans
 * out to the same Facebook handlers.
 */
package com.fenvitix;

import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;

/** Hands the game activity's results and its end to the pending Facebook login (key 1). */
public class FacebookLifeCycleObserver extends KeyedLifeCycleObserver {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    public FacebookLifeCycleObserver() {
        super(mActivityMessageQueue);
    }
}
