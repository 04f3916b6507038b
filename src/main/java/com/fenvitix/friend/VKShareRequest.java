/*
 * Runs a VK API command that posts to the user's wall with text, an optional link and an optional
 * photo. With no image path, onExecute posts at once. Otherwise it asks IT.queryBitmap for the
 * bitmap and posts from that callback. The photo path writes the bitmap into the device media
 * store and resolves a file path. It then calls photos.getWallUploadServer, uploads the file over
 * HTTP and saves it with photos.saveWallPhoto. The resulting attachment is appended after the link
 * in the wall.post call. Failures on the bitmap path are reported through requestFailed, while
 * onExecute itself returns 0.
 */
package com.fenvitix.friend;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.vk.api.sdk.VKApiManager;
import com.vk.api.sdk.VKApiResponseParser;
import com.vk.api.sdk.VKHttpPostCall;
import com.vk.api.sdk.VKMethodCall;
import com.vk.api.sdk.exceptions.VKApiException;
import com.vk.api.sdk.internal.ApiCommand;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VKShareRequest extends ApiCommand<Integer> {
    private final String text;
    private final String imagePath;
    private final String url;
    private final String seqID;

    public VKShareRequest(String seqID, String text, String imagePath, String url) {
        this.seqID = seqID;
        this.text = text;
        this.imagePath = imagePath;
        this.url = url;
    }

    @Override
    protected Integer onExecute(final VKApiManager manager) throws InterruptedException, VKApiException, IOException {

        // A null imagePath means the post carries only text and the link, with no bitmap lookup.
        if (imagePath != null) {
            IT.queryBitmap(new INTLInnerCallback<HashMap<String, Bitmap>>() {
                @Override
                public void onNotify(HashMap<String, Bitmap> result) {
                    // The bitmap must be in the returned map under exactly imagePath and must not
                    // be recycled; otherwise the share is reported as failed.
                    if (!EmptyUtils.isEmpty(result) && result.get(imagePath) != null && !result.get(imagePath).isRecycled()) {
                        try {
                            sendVKShare(manager, result.get(imagePath));
                        } catch (InterruptedException e) {
                            requestFailed(e);
                        } catch (IOException e) {
                            requestFailed(e);
                        } catch (VKApiException e) {
                            requestFailed(e);
                        }
                    } else {
                        INTLLog.w("vk share query bitmap onNotify: can't find imagePath: " + imagePath);
                        requestFailed(new Exception("vk share can't find imagePath"));
                    }
                }

                @Override
                public void onResult(INTLResult result) {
                    INTLLog.w("vk share query bitmap onResult, imagePath : " + imagePath + ", message : " + result.third_msg_);
                    // An onResult from the bitmap query is treated as a failure, and its ret_msg_
                    // becomes the exception message.
                    requestFailed(new Exception(result.ret_msg_));
                }
            }, imagePath);
        } else {
            sendVKShare(manager, null);
        }

        // Returns 0 as soon as the work is started or done. Whether a queued image share later
        // succeeds is reported only through requestFailed.
        return 0;
    }

    /**
     * Sends code 1100 with method id 201 on the base-result channel, the same code VKFriend uses
     * for a failed share.
     */
    private void requestFailed(Exception e) {
        INTLLog.i("[" + seqID + "] vk share error : " + e.getMessage());
        INTLResult ret = new INTLFriendResult();
        ret.ret_code_ = 1100;
        ret.ret_msg_ = IT.getRetMsg(ret.ret_code_);
        ret.method_id_ = 201;
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, ret, seqID);
    }

    private void sendVKShare(VKApiManager manager, Bitmap bitmap) throws InterruptedException, IOException, VKApiException {
        final VKMethodCall.Builder builder = new VKMethodCall.Builder()
                .method("wall.post")
                .version(manager.getConfig().getVersion());

        builder.args("message", text);

        // The attachment list starts with the link, if any, and the photo attachment is added
        // after it.
        String attachmentStr = "";
        if (url != null) {
            attachmentStr += url;
        }

        if (bitmap != null) {
            // The upload server is fetched before the image is written, so this call happens even
            // when the media-store insert later fails.
            VKServerUploadInfo serverUploadInfo = getServerUploadInfo(manager);
            Uri uri = null;
            try {
                // insertImage stores the bitmap in the shared image collection and returns a
                // content URI string. Any exception, including one from parsing a null result, is
                // logged and leaves uri null, so the post goes out without the photo.
                String url = MediaStore.Images.Media.insertImage(INTLSDK.getActivity().getContentResolver(), bitmap, null, null);
                uri = Uri.parse(url);
            } catch (Exception e) {
                INTLLog.e("vk write photo to media error : " + e.getMessage());
            }

            if (uri != null) {
                // A comma is added only when a link precedes the photo, giving
                // "link,photo-attachment" or just the photo attachment.
                if (attachmentStr.length() > 0) {
                    attachmentStr += ",";
                }

                // The upload call is given the file path resolved by getPath, not the content URI
                // itself.
                Uri fileUri = Uri.parse(getPath(INTLSDK.getActivity(), uri));
                attachmentStr += uploadPhoto(fileUri, serverUploadInfo, manager);
            }
        }

        // Sent even when empty, which happens when there is neither a link nor a stored photo.
        builder.args("attachments", attachmentStr);

        // The parser yields post_id or null on a malformed reply, and sendVKShare discards the
        // value.
        manager.execute(builder.build(), new VKApiResponseParser<Integer>() {
            @Override
            public Integer parse(String response) {
                Integer result = null;
                try {
                    JSONObject object = new JSONObject(response);
                    JSONObject responseJO = object.getJSONObject("response");
                    result = responseJO.getInt("post_id");
                } catch (JSONException e) {
                    INTLLog.e("vk parse share response error : " + e.getMessage());
                }
                return result;
            }
        });
    }

    /**
     * Missing fields default to an empty string or 0. A reply without a "response" object gives
     * null.
     */
    private VKServerUploadInfo getServerUploadInfo(VKApiManager manager) throws InterruptedException, VKApiException, IOException {
        final VKMethodCall.Builder builder = new VKMethodCall.Builder()
                .method("photos.getWallUploadServer")
                .version(manager.getConfig().getVersion());

        return manager.execute(builder.build(), new VKApiResponseParser<VKServerUploadInfo>() {
            @Override
            public VKServerUploadInfo parse(String response) {
                VKServerUploadInfo result = null;
                JSONObject responseJO = null;
                try {
                    JSONObject object = new JSONObject(response);
                    responseJO = object.optJSONObject("response");
                } catch (JSONException e) {
                    INTLLog.e("vk parse serverUploadInfo error : " + e.getMessage());
                }
                if (responseJO != null) {
                    result = new VKServerUploadInfo(responseJO.optString("upload_url")
                            , responseJO.optInt("album_id")
                            , responseJO.optInt("user_id"));
                }

                return result;
            }
        });
    }

    /**
     * Chains two steps: a multipart upload of the file (field "photo", file name image.jpg,
     * 5-minute timeout, 3 retries), then photos.saveWallPhoto with the server, photo and hash
     * returned by the upload. It returns the string VKSaveInfo builds from the saved photo's ids.
     */
    private String uploadPhoto(Uri uri, VKServerUploadInfo serverUploadInfo, VKApiManager manager) throws InterruptedException, VKApiException, IOException {

        VKFileUploadInfo fileUploadInfo = manager.execute(
                new VKHttpPostCall.Builder()
                        .url(serverUploadInfo.uploadUrl)
                        .args("photo", uri, "image.jpg")
                        .timeout(TimeUnit.MINUTES.toMillis(5))
                        .retryCount(3)
                        .build(), null, new VKApiResponseParser<VKFileUploadInfo>() {
                    @Override
                    public VKFileUploadInfo parse(String response) {
                        JSONObject object = null;
                        try {
                            object = new JSONObject(response);
                        } catch (JSONException e) {
                            INTLLog.e("vk parse fileUploadInfo error : " + e.getMessage());
                        }

                        if (object != null) {
                            return new VKFileUploadInfo(object.optString("server")
                                    , object.optString("photo")
                                    , object.optString("hash"));
                        }
                        return null;
                    }
                });

        VKSaveInfo saveInfo = manager.execute(new VKMethodCall.Builder()
                .method("photos.saveWallPhoto")
                .args("server", fileUploadInfo.server)
                .args("photo", fileUploadInfo.photo)
                .args("hash", fileUploadInfo.hash)
                .version(manager.getConfig().getVersion()).build(), new VKApiResponseParser<VKSaveInfo>() {
            @Override
            public VKSaveInfo parse(String response) {
                VKSaveInfo result = null;
                JSONObject jsonObject = null;
                try {
                    JSONObject object = new JSONObject(response);
                    // Only the first saved photo in the response array is used.
                    JSONArray responseArr = object.getJSONArray("response");
                    jsonObject = responseArr.getJSONObject(0);
                } catch (JSONException e) {
                    INTLLog.e("vk parse saveInfo error : " + e.getMessage());
                }
                if (jsonObject != null) {
                    result = new VKSaveInfo(jsonObject.optInt("id")
                            , jsonObject.optInt("album_id")
                            , jsonObject.optInt("owner_id"));
                }

                return result;
            }
        });

        return saveInfo.getAttachment();
    }

    private String getPath(Context context, Uri uri) {
        String pathResult = "";
        if (uri.getScheme() != null && uri.getScheme().equals("file")) {
            if (uri.getPath() != null) {
                pathResult = uri.getPath();
            }
        } else {
            String[] projection = { MediaStore.Images.Media.DATA };
            Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null) {
                int column_index  = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Only the first row is read, since a single inserted image is expected.
                cursor.moveToFirst();
                pathResult = "file://" + cursor.getString(column_index);
                cursor.close();
            }
        }

        return pathResult;
    }
}
