// Stand-in for the Google Play services Block Store API: the client of the device's store.
package com.google.android.gms.auth.blockstore;

import android.content.Context;

public class Blockstore {
    public static BlockstoreClient getClient(Context context) {
        return new BlockstoreClient();
    }
}
