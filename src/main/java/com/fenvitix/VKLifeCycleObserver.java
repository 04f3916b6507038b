/*
 * Supplies its static queue to KeyedLifeCycleObserver; callbacks reach every handler in ascending
 * slot order, and an empty queue makes both callbacks do nothing.
 */
package com.fenvitix;

import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;

/** Hands the game activity's results and its end to the pending VK requests, kept by slot (1: login). */
public class VKLifeCycleObserver extends KeyedLifeCycleObserver {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    public VKLifeCycleObserver() {
        super(mActivityMessageQueue);
    }
}
