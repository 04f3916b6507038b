// Stand-in for the Block Store API: the keys to read.
package com.google.android.gms.auth.blockstore;

import java.util.List;

public class RetrieveBytesRequest {
    final List<String> keys;

    RetrieveBytesRequest(List<String> keys) {
        this.keys = keys;
    }

    public static class Builder extends KeysBuilder<RetrieveBytesRequest> {
        public Builder() {
            super(RetrieveBytesRequest::new);
        }
    }
}
