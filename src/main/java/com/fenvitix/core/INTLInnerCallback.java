/*
 * A two-way callback: onNotify receives the data and onResult receives an error result, with the
 * request's sequence id kept for logging.
 */
package com.fenvitix.core;

import com.fenvitix.api.INTLResult;

/** An inner answer: onNotify with the data, or onResult with an error code. */
public abstract class INTLInnerCallback<T> {
    /** The request's sequence id, for the log; may be empty. */
    public final String mSeqId;

    public INTLInnerCallback() {
        // Without a sequence id, an empty one is logged.
        this("");
    }

    public INTLInnerCallback(String seqId) {
        mSeqId = seqId;
    }

    public abstract void onNotify(T data);

    public abstract void onResult(INTLResult result);
}
