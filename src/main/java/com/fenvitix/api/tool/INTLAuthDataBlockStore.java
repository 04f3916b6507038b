/*
 * Stores authentication data in Google Play Services Block Store so that an auto-login after
 * uninstall and reinstall can recover it, then reads it back for the SDK. A save instance splits
 * the data into fixed-size chunks under indexed keys when it is built, then writes each chunk and
 * deletes every key it has no chunk for. A read instance lists the same keys, requests them, and
 * joins the returned chunks in key order. The read races the Block Store request against a timer
 * on a single-thread executor, and an atomic flag lets only the first of the two report through
 * the plugin callback. Block Store failures are logged and, on the read path, reported as empty
 * data.
 */
package com.fenvitix.api.tool;

import android.app.Activity;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.auth.blockstore.Blockstore;
import com.google.android.gms.auth.blockstore.BlockstoreClient;
import com.google.android.gms.auth.blockstore.DeleteBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesRequest;
import com.google.android.gms.auth.blockstore.RetrieveBytesResponse;
import com.google.android.gms.auth.blockstore.StoreBytesData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.config.INTLConfig;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * 在应用卸载再重新安装后，自动登录时使用BlockStore缓存的authData
 */
public class INTLAuthDataBlockStore {

    private static final String LOG_TAG = "INTLAuthDataBlockStore ";

    /**
     * Keys are this prefix plus a zero-based index, e.g. INTL_AUTH_DATA_CHUNK_0; the read and save
     * instances build the same keys through chunkKeyForIndex, so both sides stay in step.
     */
    private static final String AUTH_DATA_CHUNK_KEY_PREFIX = "INTL_AUTH_DATA_CHUNK_";

    // 每个AuthDataChunk的最大字节数
    private static final int AUTH_DATA_CHUNK_SIZE = 4080;

    // 最多只存1个AuthDataChunk
    private static final int MAX_AUTH_DATA_CHUNK_COUNT = 1;

    /**
     * Seconds before a read gives up and reports empty data; used as the fallback when the config
     * key AUTO_LOGIN_REINSTALL_TIMEOUT_SECONDS is not set.
     */
    private static final int DEFAULT_READ_TIMEOUT_SECONDS = 2;

    // 待存储的数据块
    private Map<String, byte[]> saveDataEntries = new TreeMap<>();
    /**
     * Keys with no chunk in the current save; they are deleted after the chunks are written, so a
     * chunk left under that key by an earlier save is removed.
     */
    private List<String> deleteKeys = new ArrayList<>();
    /**
     * Keys requested on read; their order also fixes the order in which combineAuthData joins the
     * chunks.
     */
    private List<String> readKeys = new ArrayList<>();

    /**
     * Runs only the read timeout; cancelScheduledTimeoutTimer shuts it down on the first report,
     * after which this instance cannot schedule another timeout.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> scheduledFuture = null;
    /**
     * Set by whichever of the timeout and the Block Store callback reaches
     * notifyReadAuthDataResult first; getAndSet tests and sets in one step, so the two threads
     * cannot both report.
     */
    private final AtomicBoolean hasNotifiedReadResult = new AtomicBoolean(false);

    /**
     * Each call returns a new instance, so the one-shot flag and the timer belong to a single
     * read.
     */
    public static INTLAuthDataBlockStore instanceForRead() {
        return new INTLAuthDataBlockStore();
    }

    /**
     * Chunks and the keys to store and delete are fixed at construction; saveAuthDataToBlockStore
     * only issues the calls.
     */
    public static INTLAuthDataBlockStore instanceForSave(byte[] authData) {
        return new INTLAuthDataBlockStore(authData);
    }

    private INTLAuthDataBlockStore() {
        prepareForRead();
    }

    private INTLAuthDataBlockStore(byte[] authData) {
        prepareForSave(authData);
    }

    /**
     * Reports at most once through notifyReadAuthDataResult: right away with empty data when Block
     * Store is unavailable, otherwise with the joined chunks or, if the timer fires first, with
     * empty data.
     */
    public void readAuthDataFromBlockStore(final INTLBaseParams baseParams) {
        INTLLog.i(LOG_TAG + "start readAuthDataFromBlockStore");

        if (!isBlockStoreAvailable()) {
            notifyReadAuthDataResult(baseParams, new byte[0]);
            return;
        }

        // The timer starts before the request, so a request whose callback never arrives still
        // ends in a report after the configured seconds.
        startReadAuthDataTimeoutTimer(baseParams);

        readDataFromBlockStore(readKeys, new ReadBlockStoreResultCallback() {
            @Override
            public void onReadBlockStoreDataResult(Map<String, byte[]> dataMap) {
                // Every read failure delivers an empty map, which joins to a zero-length array and
                // is then reported with an empty auth_data.
                byte[] authData = combineAuthData(dataMap);

                INTLLog.i(LOG_TAG + "readDataFromBlockStore size: " + authData.length);

                notifyReadAuthDataResult(baseParams, authData);
            }
        });
    }

    /**
     * Schedules an empty-data report; if scheduling throws, for example once the executor is shut
     * down, the exception is swallowed and the read has no timeout.
     */
    private void startReadAuthDataTimeoutTimer(final INTLBaseParams baseParams) {
        try {
            int seconds = INTLConfig.getConfig("AUTO_LOGIN_REINSTALL_TIMEOUT_SECONDS", DEFAULT_READ_TIMEOUT_SECONDS);

            Runnable timeoutHandler = new Runnable() {
                @Override
                public void run() {
                    INTLLog.i(LOG_TAG + "readAuthDataFromBlockStore timeout");
                    notifyReadAuthDataResult(baseParams, new byte[0]);
                }
            };

            scheduledFuture = executorService.schedule(timeoutHandler, seconds, TimeUnit.SECONDS);
        } catch (Exception e) {
            //Ignore
        }
    }

    /**
     * cancel(false) lets a timeout that is already running finish; shutdown then stops the
     * executor thread.
     */
    private void cancelScheduledTimeoutTimer() {
        try {
            if (scheduledFuture != null) {
                scheduledFuture.cancel(false);
            }
            executorService.shutdown();
        } catch (Exception e) {
            //Ignore
        }
    }

    /**
     * Called from both the timeout thread and the Block Store callback; the timer is cancelled
     * before the flag test, so even the caller that loses the race stops the executor.
     */
    private void notifyReadAuthDataResult(final INTLBaseParams baseParams, byte[] authData) {
        cancelScheduledTimeoutTimer();

        // Only the first caller gets past this; later calls return without a second plugin
        // callback.
        if (hasNotifiedReadResult.getAndSet(true)) {
            INTLLog.i(LOG_TAG + "notifyReadAuthDataResult already notified");
            return;
        }

        // isSuccess only feeds the log line below; the same INTLResult is sent whether or not data
        // was found, so the receiver must check auth_data, which is an empty string when nothing
        // was read.
        boolean isSuccess = true;

        INTLResult result = new INTLResult(101, 0);

        try {
            String authDataStr = "";

            if (authData == null || authData.length == 0) {
                isSuccess = false;
            } else {
                try {
                    // Base64.DEFAULT inserts line breaks into long output, so the receiver needs a
                    // decoder that accepts them.
                    authDataStr = Base64.encodeToString(authData, Base64.DEFAULT);
                } catch (Exception e) {
                    // 编码失败视为读取失败；JSON组装失败时保留原有的成功标记
                    isSuccess = false;
                    throw e;
                }
            }

            // If building the JSON throws, extra_json_ is not assigned and the callback below
            // still goes out.
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("auth_data", authDataStr);
            jsonObject.put("base_params", baseParams.toJSONString());
            result.extra_json_ = jsonObject.toString();
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "notifyReadAuthDataResult error: " + e.getMessage());
        }

        INTLLog.i(LOG_TAG + "notifyReadAuthDataResult is success: " + isSuccess);
        // The report goes to the cross-install auth data observer with a newly created sequence
        // id.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_CROSS_INSTALL_AUTH_DATA, result, IT.createSequenceId());
    }

    /**
     * Sizes the buffer as the sum of all returned chunks, then copies chunks in readKeys order,
     * skipping keys Block Store did not return. Example: one returned chunk of 300 bytes gives
     * those 300 bytes; no chunks give an empty array.
     */
    private byte[] combineAuthData(Map<String, byte[]> readResult) {
        if (readResult == null) {
            return new byte[0];
        }

        int resultSize = 0;
        for (byte[] buf : readResult.values()) {
            resultSize += buf.length;
        }

        byte[] result = new byte[resultSize];
        int position = 0;

        for (String key : readKeys) {
            byte[] chunk = readResult.get(key);
            if (chunk == null) {
                continue;
            }

            System.arraycopy(chunk, 0, result, position, chunk.length);

            position += chunk.length;
        }

        return result;
    }

    /**
     * The chunk saves and the delete are started without waiting on each other and may finish in
     * any order; the save and delete key sets never share a key.
     */
    public void saveAuthDataToBlockStore() {
        INTLLog.i(LOG_TAG + "start saveAuthDataToBlockStore");

        if (!isBlockStoreAvailable()) {
            return;
        }

        // The TreeMap yields keys in string order.
        for (Map.Entry<String, byte[]> entry : saveDataEntries.entrySet()) {
            saveDataToBlockStore(entry.getKey(), entry.getValue());
        }

        deleteDataInBlockStore(deleteKeys);
    }

    /**
     * Builds keys for indices 0 up to MAX_AUTH_DATA_CHUNK_COUNT - 1; with a count of 1 that is
     * only INTL_AUTH_DATA_CHUNK_0.
     */
    private void prepareForRead() {
        for (int index = 0; index < MAX_AUTH_DATA_CHUNK_COUNT; ++index) {
            String chunkKey = chunkKeyForIndex(index);
            readKeys.add(chunkKey);
        }
    }

    /**
     * Null, empty or oversized data becomes an empty array, which yields no chunks, so every key
     * goes to deleteKeys and a save clears the stored data. Example: 3000 bytes gives one chunk
     * saved under index 0; 5000 bytes exceeds 4080, so only the delete of index 0 is issued.
     */
    private void prepareForSave(byte[] authData) {
        if (authData == null || authData.length == 0) {
            INTLLog.e(LOG_TAG + "save authData empty");
            authData = new byte[0];
        }

        int maxAuthDataSize = getMaxSupportedAuthDataSize();

        if (authData.length > maxAuthDataSize) {
            INTLLog.e(LOG_TAG + "save authData too large, size: " + authData.length);
            authData = new byte[0];
        }

        List<byte[]> chunks = splitDataIntoChunks(authData, AUTH_DATA_CHUNK_SIZE);

        int chunkCount = chunks.size();

        // Loops over every possible index rather than only the chunk count, so indices past the
        // new data are deleted.
        for (int index = 0; index < MAX_AUTH_DATA_CHUNK_COUNT; ++index) {
            String chunkKey = chunkKeyForIndex(index);

            if (index < chunkCount) {
                saveDataEntries.put(chunkKey, chunks.get(index));
            } else {
                deleteKeys.add(chunkKey);
            }
        }

        INTLLog.i(LOG_TAG + "save authData, size: " + authData.length + ", chunkSize: " + chunkCount);
    }

    private static String chunkKeyForIndex(int index) {
        return AUTH_DATA_CHUNK_KEY_PREFIX + index;
    }

    /**
     * Ceiling division gives the chunk count: 9000 bytes with size 4080 gives (9000 + 4079) / 4080
     * = 3 chunks of 4080, 4080 and 840 bytes; only the last chunk can be short.
     */
    private static List<byte[]> splitDataIntoChunks(byte[] data, int chunkSize) {
        if (data == null || data.length == 0) {
            return new ArrayList<>();
        }

        int chunkCount = (data.length + chunkSize - 1) / chunkSize;
        List<byte[]> chunks = new ArrayList<>(chunkCount);

        for (int index = 0; index < chunkCount; ++index) {
            int startPosition = index * chunkSize;
            int endPosition = Math.min(startPosition + chunkSize, data.length);
            int size = endPosition - startPosition;
            byte[] chunk = new byte[size];
            System.arraycopy(data, startPosition, chunk, 0, size);
            chunks.add(chunk);
        }

        return chunks;
    }

    /**
     * Requires a current activity, Play services reporting SUCCESS and API level 21 or higher; the
     * Block Store API itself is checked later, per call, by checkApiAvailability.
     */
    private static boolean isBlockStoreAvailable() {
        Activity activity = INTLSDK.getActivity();
        if (activity == null) {
            INTLLog.e(LOG_TAG + "INTLSDK.getActivity() return null");
            return false;
        }

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        if (googleApiAvailability.isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) {
            INTLLog.e(LOG_TAG + "isGooglePlayServicesAvailable return false");
            return false;
        }

        boolean isApiLevelMet = Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT;
        if (!isApiLevelMet) {
            INTLLog.e(LOG_TAG + "Android API level not met");
        }

        return isApiLevelMet;
    }

    private interface ReadBlockStoreResultCallback {
        void onReadBlockStoreDataResult(Map<String, byte[]> dataMap);
    }

    /**
     * Turns a synchronous exception from building or starting the request into an empty result, so
     * the read still reports.
     */
    private static void readDataFromBlockStore(final List<String> keys, final ReadBlockStoreResultCallback callback) {
        INTLLog.i(LOG_TAG + "readDataFromBlockStore keys: " + keys);

        try {
            callBlockStoreReadBytes(keys, callback);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "readDataFromBlockStore exception: " + e.getMessage());
            callback.onReadBlockStoreDataResult(new TreeMap<String, byte[]>());
        }
    }

    /**
     * Retrieval starts only after checkApiAvailability succeeds; an availability failure delivers
     * an empty map, while retrieval errors are handled in onReadBlockStoreComplete.
     */
    private static void callBlockStoreReadBytes(final List<String> keys, final ReadBlockStoreResultCallback callback) {
        INTLLog.i(LOG_TAG + "callBlockStoreReadBytes started keys: " + keys);

        final RetrieveBytesRequest request = new RetrieveBytesRequest.Builder()
                .setKeys(keys)
                .build();

        final BlockstoreClient client = Blockstore.getClient(INTLSDK.getActivity());

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        googleApiAvailability.checkApiAvailability(client)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        INTLLog.i(LOG_TAG + "callBlockStoreReadBytes BlockStore api available, start retrieve bytes");

                        client.retrieveBytes(request).addOnCompleteListener(new OnCompleteListener<RetrieveBytesResponse>() {
                            @Override
                            public void onComplete(Task<RetrieveBytesResponse> task) {
                                INTLLog.i(LOG_TAG + "callBlockStoreReadBytes retrieve bytes onComplete");
                                onReadBlockStoreComplete(task, callback);
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        INTLLog.e(LOG_TAG + "callBlockStoreReadBytes checkApiAvailability exception: " + e.getMessage());
                        callback.onReadBlockStoreDataResult(new TreeMap<String, byte[]>());
                    }
                });
    }

    /**
     * getResult throws when the task failed, and the catch turns that into an empty map; entries
     * are copied into a TreeMap, so the result is sorted by key.
     */
    private static void onReadBlockStoreComplete(Task<RetrieveBytesResponse> task, ReadBlockStoreResultCallback callback) {
        try {
            RetrieveBytesResponse response = task.getResult();

            Map<String, RetrieveBytesResponse.BlockstoreData> dataMap = response.getBlockstoreDataMap();

            INTLLog.i(LOG_TAG + "readDataFromBlockStore onComplete success: " + task.isSuccessful() + ", chunk count: " + dataMap.size());

            Map<String, byte[]> result = new TreeMap<>();

            for (Map.Entry<String, RetrieveBytesResponse.BlockstoreData> item : dataMap.entrySet()) {
                String key = item.getKey();
                RetrieveBytesResponse.BlockstoreData blockstoreData = item.getValue();
                byte[] bytes = blockstoreData.getBytes();
                INTLLog.i(LOG_TAG + "read AuthDataChunk, key: " + key + ", size: " + bytes.length);
                result.put(key, bytes);
            }

            callback.onReadBlockStoreDataResult(result);

        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "onReadBlockStoreComplete exception: " + e.getMessage());
            callback.onReadBlockStoreDataResult(new TreeMap<String, byte[]>());
        }
    }

    /**
     * Null or empty keys are skipped; save errors are only logged and never reach the caller.
     */
    private static void saveDataToBlockStore(final String key, final byte[] data) {
        INTLLog.i(LOG_TAG + "saveDataToBlockStore key: " + key);

        if (key == null || key.length() == 0) {
            return;
        }

        try {
            callBlockStoreSaveBytes(key, data);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "saveDataToBlockStore exception: " + e.getMessage());
        }
    }

    /**
     * setShouldBackupToCloud(false) asks Block Store to leave this entry out of cloud backup.
     */
    private static void callBlockStoreSaveBytes(final String key, final byte[] data) {
        INTLLog.i(LOG_TAG + "callBlockStoreSaveBytes started key: " + key);

        final StoreBytesData request = new StoreBytesData.Builder()
                .setKey(key)
                .setBytes(data)
                .setShouldBackupToCloud(false)
                .build();

        final BlockstoreClient client = Blockstore.getClient(INTLSDK.getActivity());

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        googleApiAvailability.checkApiAvailability(client)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        INTLLog.i(LOG_TAG + "callBlockStoreSaveBytes BlockStore api available, start save bytes");

                        client.storeBytes(request).addOnCompleteListener(new OnCompleteListener<Integer>() {
                            @Override
                            public void onComplete(Task<Integer> task) {
                                onSaveBlockStoreComplete(task, key);
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        INTLLog.e(LOG_TAG + "callBlockStoreSaveBytes checkApiAvailability exception: " + e.getMessage());
                    }
                });
    }

    /**
     * Logs the Integer that storeBytes completes with; a failed task throws from getResult and is
     * logged.
     */
    private static void onSaveBlockStoreComplete(Task<Integer> task, String key) {
        try {
            Integer result = task.getResult();
            INTLLog.i(LOG_TAG + "save AuthDataChunk, key: " + key + ", count: " + result);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "onSaveBlockStoreComplete exception: " + e.getMessage());
        }
    }

    /**
     * An empty list skips the request, which happens whenever the save has a chunk for every key.
     */
    private static void deleteDataInBlockStore(final List<String> keys) {
        INTLLog.i(LOG_TAG + "deleteDataInBlockStore keys: " + keys);

        if (keys == null || keys.size() == 0) {
            return;
        }

        try {
            callBlockStoreDeleteBytes(keys);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "deleteDataInBlockStore exception: " + e.getMessage());
        }
    }

    /**
     * Follows the same availability-check-then-call pattern as the read and save paths; failures
     * are only logged.
     */
    private static void callBlockStoreDeleteBytes(final List<String> keys) {
        INTLLog.i(LOG_TAG + "callBlockStoreDeleteBytes started keys: " + keys);

        final DeleteBytesRequest request = new DeleteBytesRequest.Builder().setKeys(keys).build();

        final BlockstoreClient client = Blockstore.getClient(INTLSDK.getActivity());

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        googleApiAvailability.checkApiAvailability(client)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        INTLLog.i(LOG_TAG + "callBlockStoreDeleteBytes BlockStore api available, start delete bytes");

                        client.deleteBytes(request).addOnCompleteListener(new OnCompleteListener<Boolean>() {
                            @Override
                            public void onComplete(Task<Boolean> task) {
                                onDeleteBlockStoreComplete(task, keys);
                            }
                        });
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        INTLLog.e(LOG_TAG + "callBlockStoreDeleteBytes checkApiAvailability exception: " + e.getMessage());
                    }
                });
    }

    /**
     * Logs the Boolean that deleteBytes completes with; a failed task throws from getResult and is
     * logged.
     */
    private static void onDeleteBlockStoreComplete(Task<Boolean> task, List<String> keys) {
        try {
            Boolean result = task.getResult();
            INTLLog.i(LOG_TAG + "delete AuthDataChunks, keys: " + keys + ", result: " + result);
        } catch (Exception e) {
            INTLLog.e(LOG_TAG + "onDeleteBlockStoreComplete exception: " + e.getMessage());
        }
    }

    /**
     * Upper bound used by prepareForSave: 4080 * 1 = 4080 bytes.
     */
    private static int getMaxSupportedAuthDataSize() {
        return AUTH_DATA_CHUNK_SIZE * MAX_AUTH_DATA_CHUNK_COUNT;
    }
}
