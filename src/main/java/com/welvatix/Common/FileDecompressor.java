/*
 * Runs a native unzip in two steps: generateTaskID stores the arguments under a new integer ID,
 * then decompressFileWithTaskId runs JNIBridge.decompressFile for that ID off the calling thread.
 * A watcher thread waits for the result, sends "taskId:result" to the Unity object
 * BootObj/WebViewSys through OnDecompressComplete, and removes the stored arguments. PARAM_MAP is
 * the only state the two calls share.
 */
package com.welvatix.Common;

import com.calteza.module_launcher.JNIBridge;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class FileDecompressor {

    /**
     * IDs start at 0 and rise by one for each accepted request, across all callers.
     */
    private static final AtomicInteger ID_COUNTER = new AtomicInteger(0);
    private static final Map<Integer, String[]> PARAM_MAP = new ConcurrentHashMap<>();

    // 生成任务 ID，返回 -1 表示失败
    public static int generateTaskID(String zipPath, String extractTo, long offset, String password) {
        if (zipPath == null || extractTo == null || offset <= 0) {
            return -1;
        }

        int taskID = ID_COUNTER.getAndIncrement();
        // The offset is stored as text and parsed back with Long.parseLong when the task runs;
        // password may be null.
        String[] params = new String[]{zipPath, extractTo, String.valueOf(offset), password};
        PARAM_MAP.put(taskID, params);

        return taskID;
    }

    // 根据任务 ID 执行解压操作
    public static void decompressFileWithTaskId(int taskId) {
        String[] params = PARAM_MAP.get(taskId);
        if (params == null) {
            return; // 任务 ID 不存在
        }

        String zipPath = params[0];
        String extractTo = params[1];
        long offset = Long.parseLong(params[2]);
        String password = params[3];

        Callable<Integer> task = () -> JNIBridge.decompressFile(zipPath, extractTo, offset, password);

        // Each call creates its own executor and watcher thread and returns at once. Calling it
        // twice for a pending ID starts the unzip twice, because the ID is removed only on
        // completion.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Future<Integer> future = executor.submit(task);
        Thread thread = new Thread(() -> {
                    int result = -1;
                    try {
                        // Blocks the watcher until the native call returns; for example, task 3
                        // returning 0 reports "3:0".
                        result = future.get();
                        executor.shutdown();
                    } catch (Exception e) {
                        // If the native call throws, result is still -1, so Unity receives, for
                        // example, "3:-1".
                        UnityPlayer.UnitySendMessage("BootObj/WebViewSys", "OnDecompressComplete", taskId + ":" + result);
                        PARAM_MAP.remove(taskId); // 解压完成后清理参数
                        if (e != null && !executor.isShutdown()) {
                            executor.shutdownNow();
                        }
                        executor.shutdown();
                        return;
                    } catch (Throwable t) {
                        UnityPlayer.UnitySendMessage("BootObj/WebViewSys", "OnDecompressComplete", taskId + ":" + result);
                        PARAM_MAP.remove(taskId); // 解压完成后清理参数
                        executor.shutdown();
                        throw t;
                    }
                    UnityPlayer.UnitySendMessage("BootObj/WebViewSys", "OnDecompressComplete", taskId + ":" + result);
                    PARAM_MAP.remove(taskId); // 解压完成后清理参数
                    executor.shutdown();
                }
        );
        thread.start();

    }
}
