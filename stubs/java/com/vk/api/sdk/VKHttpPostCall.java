// Stand-in for the VK Android SDK: a file POSTed to an upload address (args: part name -> file name).
package com.vk.api.sdk;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKHttpPostCall {
    final String url;
    final Map<String, String> args;
    final Uri fileUri;

    private VKHttpPostCall(String url, Map<String, String> args, Uri fileUri) {
        this.url = url;
        this.args = args;
        this.fileUri = fileUri;
    }

    public static class Builder {
        private String url;
        private final Map<String, String> args = new LinkedHashMap<>();
        private Uri fileUri;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder args(String name, Uri fileUri, String fileName) {
            args.put(name, fileName);
            // Only the last Uri is kept; VK's builder keeps a file for each part.
            this.fileUri = fileUri;
            return this;
        }

        /** No network here: the timeout has nothing to limit. */
        public Builder timeout(long millis) {
            return this;
        }

        /** No network here: nothing to retry. */
        public Builder retryCount(int count) {
            return this;
        }

        public VKHttpPostCall build() {
            return new VKHttpPostCall(url, new LinkedHashMap<>(args), fileUri);
        }
    }
}
