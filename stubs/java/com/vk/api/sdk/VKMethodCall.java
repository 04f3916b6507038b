// Stand-in for the VK Android SDK: one API method call with its arguments ("v" is the API version).
package com.vk.api.sdk;

import java.util.LinkedHashMap;
import java.util.Map;

public class VKMethodCall {
    final String method;
    final Map<String, String> args;

    private VKMethodCall(String method, Map<String, String> args) {
        this.method = method;
        this.args = args;
    }

    public static class Builder {
        private String method;
        private final Map<String, String> args = new LinkedHashMap<>();

        public Builder method(String method) {
            this.method = method;
            return this;
        }

        public Builder version(String version) {
            return args("v", version);
        }

        public Builder args(String name, String value) {
            args.put(name, value);
            return this;
        }

        public VKMethodCall build() {
            return new VKMethodCall(method, new LinkedHashMap<>(args));
        }
    }
}
