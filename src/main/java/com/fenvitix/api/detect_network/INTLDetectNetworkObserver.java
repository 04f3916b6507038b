/*
 * The callback that receives the network check's JSON answer as a string.
 */
package com.fenvitix.api.detect_network;

/** Called from the native tools library with the network check's JSON answer. */
public interface INTLDetectNetworkObserver {
    void onDetectNetworkNotify(String resultJson);
}
