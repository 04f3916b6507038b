/*
 * Lets the core ask a login plug-in, per request sequence id, whether the channel token may be
 * refreshed automatically.
 */
package com.fenvitix.core.auth;

/** A login plug-in whose channel token may be refreshed automatically. */
public interface TokenRefreshInterface {
    boolean isAutoRefreshTokenEnabled(String seqId);
}
