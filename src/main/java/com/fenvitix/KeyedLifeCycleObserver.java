/*
 * Base for the per-channel observers: each subclass passes in its static SparseArray of handlers.
 * Both callbacks then reach every handler in ascending key order. pending() copies the values
 * first, so a handler that removes itself or another during a callback doesn't shift indices under
 * the loop.
 */
package com.fenvitix;

import android.content.Intent;
import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the game activity's results and its end to a channel's pending requests, kept by key in
 * the channel's queue (a handler may remove itself while it runs).
 */
public abstract class KeyedLifeCycleObserver implements ILifeCycle {
    /**
     * The subclass's queue itself, not a copy, so puts and removes made elsewhere are seen by the
     * next callback.
     */
    private final SparseArray<IActivityEventHandler> queue;

    protected KeyedLifeCycleObserver(SparseArray<IActivityEventHandler> queue) {
        this.queue = queue;
    }

    private List<IActivityEventHandler> pending() {
        List<IActivityEventHandler> handlers = new ArrayList<>();
        for (int i = 0; i < queue.size(); i++) {
            handlers.add(queue.valueAt(i));
        }
        return handlers;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (IActivityEventHandler handler : pending()) {
            handler.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        for (IActivityEventHandler handler : pending()) {
            handler.onDestroy();
        }
    }
}
