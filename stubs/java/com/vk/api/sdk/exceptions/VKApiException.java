// Stand-in for the VK Android SDK: a call VK's server did not answer.
package com.vk.api.sdk.exceptions;

public class VKApiException extends Exception {
    public VKApiException(String message) {
        super(message);
    }
}
