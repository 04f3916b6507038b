package com.fenvitix;

import android.content.Intent;
import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;

import java.util.ArrayList;
import java.util.List;

/** Hands the game activity's results and its end to the pending QQ requests (key 1 login, 2 share). */
public class QQLifeCycleObserver implements ILifeCycle {
    public static final SparseArray<IActivityEventHandler> mQQMessageQueue = new SparseArray<>();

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

    /** A copy, since handlers remove themselves while they run. */
    private static List<IActivityEventHandler> pending() {
        List<IActivityEventHandler> handlers = new ArrayList<>();
        for (int i = 0; i < mQQMessageQueue.size(); i++) {
            handlers.add(mQQMessageQueue.valueAt(i));
        }
        return handlers;
    }
}
