// Stand-in for the VK Android SDK's API manager: VK's API server can't be had, so each call is recorded
// (method, args, uploaded file) and answered with the response the run or test set for that method.
package com.vk.api.sdk;

import com.vk.api.sdk.exceptions.VKApiException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class VKApiManager {
    public static class Config {
        private final String version;

        Config(String version) {
            this.version = version;
        }

        public String getVersion() {
            return version;
        }
    }

    /** One call as VK's server would get it: method (an upload's address), args, uploaded file. */
    public static class Call {
        public final String method;
        public final Map<String, String> args;
        public final File file;

        Call(String method, Map<String, String> args, File file) {
            this.method = method;
            this.args = args;
            this.file = file;
        }
    }

    /** Response text by method name or upload address, given by the run or test. */
    public final Map<String, String> answers = new ConcurrentHashMap<>();
    public final List<Call> calls = new CopyOnWriteArrayList<>();
    private final Config config;

    VKApiManager(String version) {
        config = new Config(version);
    }

    public Config getConfig() {
        return config;
    }

    public <T> T execute(VKMethodCall call, VKApiResponseParser<T> parser) throws VKApiException {
        return answer(new Call(call.method, call.args, null), parser);
    }

    /** Posts the call's file (a file: Uri) to its address; a file that can't be read fails the upload. */
    public <T> T execute(VKHttpPostCall call, Object progressListener, VKApiResponseParser<T> parser)
            throws VKApiException, FileNotFoundException {
        // Only file: Uris work here, because a content: Uri's path names no readable file and the
        // upload fails; VK's SDK opens content Uris through the content resolver.
        File file = new File(call.fileUri.getPath() == null ? "" : call.fileUri.getPath());
        if (!file.canRead()) {
            throw new FileNotFoundException("upload: can't read " + call.fileUri);
        }
        return answer(new Call(call.url, call.args, file), parser);
    }

    private <T> T answer(Call call, VKApiResponseParser<T> parser) throws VKApiException {
        calls.add(call);
        String response = answers.get(call.method);
        if (response == null) {
            throw new VKApiException("no answer for " + call.method);
        }
        // The parser gets the text as set, and an "error" object in it is not turned into an
        // exception as VK's SDK does.
        return parser.parse(response);
    }
}
