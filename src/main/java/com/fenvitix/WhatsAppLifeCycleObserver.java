/*
 * Unlike the keyed observers, keeps handlers in a CopyOnWriteArrayList. Iteration runs over a
 * snapshot, so handlers may add or remove themselves during a callback, and the change applies
 * from the next callback. A handler added twice is called twice.
 */
package com.fenvitix;

import android.content.Intent;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands the game activity's results and its end to the pending WhatsApp shares. */
public class WhatsAppLifeCycleObserver implements ILifeCycle {
    public static final List<IActivityEventHandler> mActivityMessageQueue = new CopyOnWriteArrayList<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityEventHandler handler : mActivityMessageQueue) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        for (IActivityEventHandler handler : mActivityMessageQueue) {
            handler.onDestroy();
        }
    }
}
