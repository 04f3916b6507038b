package com.fenvitix.api.reward;

/** Called from the native tools library with a bind-reward request's JSON answer. */
public interface INTLBindRewardObserver {
    void onBindRewardNotify(String resultJson);
}
