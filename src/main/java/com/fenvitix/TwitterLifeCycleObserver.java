package com.fenvitix;

import android.content.Intent;
import android.util.SparseArray;

import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.core.interfaces.ILifeCycle;

/** Hands the game activity's results and its end to the pending Twitter login, kept by request kind. */
public class TwitterLifeCycleObserver implements ILifeCycle {
    public static final SparseArray<IActivityEventHandler> mActivityMessageQueue = new SparseArray<>();

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // From the end, so a handler may remove itself.
        for (int i = mActivityMessageQueue.size() - 1; i >= 0; i--) {
            mActivityMessageQueue.valueAt(i).onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        for (int i = mActivityMessageQueue.size() - 1; i >= 0; i--) {
            mActivityMessageQueue.valueAt(i).onDestroy();
        }
    }
}
