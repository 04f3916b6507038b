/*
 * Activity events a channel observer can receive; each method does nothing by default, so an
 * observer only overrides the events it needs.
 */
package com.fenvitix.core.interfaces;

import android.content.Intent;
import android.os.Bundle;

/**
 * A channel's observer of the game activity (com.fenvitix.[Name]LifeCycleObserver, listed under
 * LIFECYCLE in INTLConfig.ini); it overrides the events it needs.
 */
public interface ILifeCycle {
    default void onCreate(Bundle bundle) {
    }

    default void onStart() {
    }

    default void onResume() {
    }

    default void onPause() {
    }

    default void onStop() {
    }

    default void onSaveInstanceState(Bundle bundle) {
    }

    default void onDestroy() {
    }

    /**
     * Carries the activity's request code, result code and data intent.
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
