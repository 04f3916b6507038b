/*
 * Binds the base class to a static queue; keyed storage allows at most one handler per request
 * kind, and each is called on every result and on destroy.
 */
package com.fenvitix;

import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;

/** Hands the game activity's results and its end to the pending Twitter login, kept by request kind. */
public class TwitterLifeCycleObserver extends KeyedLifeCycleObserver {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    public TwitterLifeCycleObserver() {
        super(mActivityMessageQueue);
    }
}
