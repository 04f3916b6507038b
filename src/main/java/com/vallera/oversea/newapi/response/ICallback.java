/*
 * Callback reporting one outcome as a bare integer result code.
 */
package com.vallera.oversea.newapi.response;

public interface ICallback {
    void callback(int result);
}
