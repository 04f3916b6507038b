/*
 * Extends SmobaEx. The constructor calls DelayStartUnit on the parent, and onCreate runs the
 * parent's setup before initializing CrashSightHelper with the HOKGlobal application type.
 */
package com.welvatix.sgameGlobal;

import android.content.Context;
import android.os.Bundle;

import com.welvatix.Common.SmobaEx;
import com.welvatix.Helper.CrashSightHelper;

public class SGameGlobalActivity extends SmobaEx {

    static public void InitCrashSight(Context context)
    {
        CrashSightHelper crashSightHelper= CrashSightHelper.getInstance();
        crashSightHelper.initCrashsight(context, CrashSightHelper.ApplicationType.HOKGlobal);
    }

    public SGameGlobalActivity()
    {
        super.DelayStartUnit();
    }

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        InitCrashSight(this);
    }
}
