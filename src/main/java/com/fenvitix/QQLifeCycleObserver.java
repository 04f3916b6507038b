/*
 * Passes the static mQQMessageQueue to the base class, so login and share handlers under separate
 * keys are both called, in key order, on each result.
 */
package com.fenvitix;

import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;

/** Hands the game activity's results and its end to the pending QQ requests (key 1 login, 2 share). */
public class QQLifeCycleObserver extends KeyedLifeCycleObserver {
    public static final SparseArray<IActivityEventHandler> mQQMessageQueue = new SparseArray<>();

    public QQLifeCycleObserver() {
        super(mQQMessageQueue);
    }
}
