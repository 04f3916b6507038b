// Stand-in for the LINE SDK: builds the API client of one LINE channel.
package com.linecorp.linesdk.api;

import android.content.Context;

public class LineApiClientBuilder {
    public LineApiClientBuilder(Context context, String channelId) {
        if (channelId == null || channelId.isEmpty()) {
            throw new IllegalArgumentException("channel id is empty");
        }
    }

    public LineApiClient build() {
        return new LineApiClient();
    }
}
