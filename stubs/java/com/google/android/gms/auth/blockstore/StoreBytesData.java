// Stand-in for the Block Store API: one key's bytes to store.
package com.google.android.gms.auth.blockstore;

public class StoreBytesData {
    final String key;
    final byte[] bytes;

    StoreBytesData(String key, byte[] bytes) {
        this.key = key;
        this.bytes = bytes;
    }

    public static class Builder {
        private String key;
        private byte[] bytes;

        public Builder setKey(String key) {
            this.key = key;
            return this;
        }

        public Builder setBytes(byte[] bytes) {
            this.bytes = bytes;
            return this;
        }

        /**
         * Ignored; Block Store with true backs the bytes up to the cloud.
         */
        public Builder setShouldBackupToCloud(boolean backup) {
            return this;
        }

        public StoreBytesData build() {
            return new StoreBytesData(key, bytes);
        }
    }
}
