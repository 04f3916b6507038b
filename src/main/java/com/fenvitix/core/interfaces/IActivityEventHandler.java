/*
 * A pending request's handler for the game activity's results and destruction; onDestroy does
 * nothing by default.
 */
package com.fenvitix.core.interfaces;

import android.content.Intent;

/** A pending plug-in request's share of the game activity's events, kept in a channel's queue. */
public abstract class IActivityEventHandler {
    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onDestroy() {
    }
}
