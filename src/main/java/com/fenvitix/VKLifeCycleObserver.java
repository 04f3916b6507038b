package com.fenvitix;

import android.content.Intent;
import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;

/** Hands the game activity's results and its end to the pending VK requests, kept by slot (1: login). */
public class VKLifeCycleObserver implements ILifeCycle {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A copy, since a handler removes itself while it runs.
        SparseArray<IActivityEventHandler> pending = mActivityMessageQueue.clone();
        for (int i = 0; i < pending.size(); i++) {
            pending.valueAt(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        SparseArray<IActivityEventHandler> pending = mActivityMessageQueue.clone();
        for (int i = 0; i < pending.size(); i++) {
            pending.valueAt(i).onDestroy();
        }
    }
}
