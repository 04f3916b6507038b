// Stand-in for the Apollo network layer of the game engine: Initialize only records the context.
package com.tsf4g.apollo;

import android.content.Context;

public class Apollo {
    public static final Apollo Instance = new Apollo();

    public Context context;

    public void Initialize(Context context, Object config) {
        this.context = context;
    }
}
