/*
 * The callback that receives a host lookup's JSON answer as a string.
 */
package com.fenvitix.api.dns;

/** Called from the native tools library with a host lookup's JSON answer (host, ip). */
public interface INTLDNSObserver {
    void onDNSNotify(String resultJson);
}
