/*
 * Gives KeyedLifeCycleObserver a static queue of its own; all instances share it, and a put under
 * an existing key replaces the earlier handler.
 */
package com.fenvitix;

import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;

/** Hands the game activity's results and its end to the pending Google requests (YouTube: key 3). */
public class GoogleLifeCycleObserver extends KeyedLifeCycleObserver {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    public GoogleLifeCycleObserver() {
        super(mActivityMessageQueue);
    }
}
