// Stand-in for the Block Store API: the builder both key requests share.
package com.google.android.gms.auth.blockstore;

import java.util.List;
import java.util.function.Function;

public class KeysBuilder<R> {
    private final Function<List<String>, R> make;
    private List<String> keys;

    KeysBuilder(Function<List<String>, R> make) {
        this.make = make;
    }

    public KeysBuilder<R> setKeys(List<String> keys) {
        this.keys = keys;
        return this;
    }

    public R build() {
        return make.apply(keys);
    }
}
