package com.fenvitix;

import android.content.Intent;
import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;

/** Hands the game activity's results and its end to the pending Google requests (YouTube: slot 3). */
public class GoogleLifeCycleObserver implements ILifeCycle {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A handler may remove itself (or put another) while it runs: call those present now.
        for (IActivityEventHandler handler : snapshot()) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        for (IActivityEventHandler handler : snapshot()) {
            handler.onDestroy();
        }
    }

    private static IActivityEventHandler[] snapshot() {
        IActivityEventHandler[] handlers = new IActivityEventHandler[mActivityMessageQueue.size()];
        for (int i = 0; i < handlers.length; i++) {
            handlers[i] = mActivityMessageQueue.valueAt(i);
        }
        return handlers;
    }
}
