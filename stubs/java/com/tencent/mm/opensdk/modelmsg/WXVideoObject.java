// Stand-in for the WeChat OpenSDK: a video by address (file, content or web).
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXVideoObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_video_url", videoUrl);
    }
}
