/*
 * Callback that receives a single string result.
 */
package com.vallera.oversea.newapi.response;

public interface InfoCallback {
    void callback(String result);
}
