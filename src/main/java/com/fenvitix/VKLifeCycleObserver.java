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
        for (IActivityEventHandler handler : handlers()) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        for (IActivityEventHandler handler : handlers()) {
            handler.onDestroy();
        }
    }

    /** A copy, since a handler removes itself while it runs. */
    private static IActivityEventHandler[] handlers() {
        IActivityEventHandler[] handlers = new IActivityEventHandler[mActivityMessageQueue.size()];
        for (int i = 0; i < handlers.length; i++) {
            handlers[i] = mActivityMessageQueue.valueAt(i);
        }
        return handlers;
    }
}
