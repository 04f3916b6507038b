// Stand-in for the VK Android SDK: the answer to VK.execute, given on the main thread.
package com.vk.api.sdk;

public interface VKApiCallback<T> {
    void success(T result);

    void fail(Exception error);
}
