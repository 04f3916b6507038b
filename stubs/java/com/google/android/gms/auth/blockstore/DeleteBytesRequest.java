// Stand-in for the Block Store API: the keys to delete.
package com.google.android.gms.auth.blockstore;

import java.util.List;

public class DeleteBytesRequest {
    final List<String> keys;

    DeleteBytesRequest(List<String> keys) {
        this.keys = keys;
    }

    public static class Builder extends KeysBuilder<DeleteBytesRequest> {
        public Builder() {
            super(DeleteBytesRequest::new);
        }
    }
}
