// Stand-in for the WeChat OpenSDK: a message's texts, thumbnail (PNG bytes) and content object.
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
    /** The content (text, web page, image, video); it writes its own fields into the request. */
    public interface IMediaObject {
        void serialize(Bundle bundle);
    }

    public String title;
    public String description;
    public String mediaTagName;
    public String messageExt;
    public String messageAction;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    public final void setThumbImage(Bitmap bitmap) {
        thumbData = bitmap == null ? null : png(bitmap);
    }

    static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    void toBundle(Bundle bundle) {
        bundle.putString("wx_title", title);
        bundle.putString("wx_description", description);
        bundle.putString("wx_media_tag_name", mediaTagName);
        bundle.putString("wx_message_ext", messageExt);
        bundle.putString("wx_message_action", messageAction);
        bundle.putByteArray("wx_thumb_data", thumbData);
        mediaObject.serialize(bundle);
    }
}
