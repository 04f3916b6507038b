/*
 * The calls the core makes on a channel's login plug-in: log in with permissions, log out, and
 * give the login time limit in seconds.
 */
package com.fenvitix.core.auth;

import com.fenvitix.api.INTLBaseParams;

/** A channel's login plug-in, com.fenvitix.auth.[Channel]Auth(String seqId). */
public interface AuthInterface {
    void login(INTLBaseParams params, String permission);

    void logout(INTLBaseParams params);

    /** Seconds after which the core answers 101 with a timeout if the login has not answered. */
    int getAuthOverTime();
}
