// Stand-in for the Huawei HMS client API: a call's status code and, when the user must act, the screen to open.
package com.huawei.hms.support.api.client;

import android.app.Activity;
import android.content.Intent;

public class Status {
    private final int mCode;
    private final Intent mResolution;

    public Status(int code, Intent resolution) {
        mCode = code;
        mResolution = resolution;
    }

    public int getStatusCode() {
        return mCode;
    }

    public boolean hasResolution() {
        return mResolution != null;
    }

    /** Opens the screen; its answer comes back to activity.onActivityResult with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(mResolution, requestCode);
    }

    @Override
    public String toString() {
        return "Status{code=" + mCode + ", resolution=" + mResolution + "}";
    }
}
