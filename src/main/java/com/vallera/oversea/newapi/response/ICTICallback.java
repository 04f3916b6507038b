/*
 * Callback reporting one outcome as an integer result code with a message.
 */
package com.vallera.oversea.newapi.response;

public interface ICTICallback {
    void callback(int result, String msg);
}
