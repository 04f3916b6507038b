// Stand-in for the Google Play services Block Store client: the device's store, kept in memory
// for the process (it outlives an app's data on a real device).
package com.google.android.gms.auth.blockstore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class BlockstoreClient {
    static final Map<String, byte[]> STORE = new HashMap<>();

    /**
     * Accepts any number and size of entries with no limit checked, unlike Block Store, which caps
     * what one app may store.
     */
    public Task<Integer> storeBytes(StoreBytesData data) {
        synchronized (STORE) {
            STORE.put(data.key, data.bytes.clone());
        }
        return Tasks.forResult(data.bytes.length);
    }

    public Task<RetrieveBytesResponse> retrieveBytes(RetrieveBytesRequest request) {
        Map<String, RetrieveBytesResponse.BlockstoreData> found = new HashMap<>();
        synchronized (STORE) {
            for (String key : request.keys) {
                if (STORE.containsKey(key)) {
                    found.put(key, new RetrieveBytesResponse.BlockstoreData(STORE.get(key).clone()));
                }
            }
        }
        return Tasks.forResult(new RetrieveBytesResponse(found));
    }

    public Task<Boolean> deleteBytes(DeleteBytesRequest request) {
        boolean deleted = false;
        synchronized (STORE) {
            for (String key : request.keys) {
                deleted |= STORE.remove(key) != null;
            }
        }
        return Tasks.forResult(deleted);
    }
}
