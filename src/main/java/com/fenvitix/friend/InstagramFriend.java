/*
 * Shares images, videos and text links to the Instagram app through ACTION_SEND intents pinned to
 * its package. share and sendMessage first check that the app is installed, then empty the
 * instagram_share storage directory, then branch on the request type. Images arrive asynchronously
 * through IT.queryBitmap and are written into that directory, while videos are copied into it.
 * Both are exposed through a FileProvider or file URI before sendIntent starts Instagram. Results
 * go to IT.onPluginRetCallback on the friend base result observer, tagged with the caller's
 * sequence id and method id.
 */
package com.fenvitix.friend;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.tool.INTLTools;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.FileUtils;
import com.fenvitix.tools.IT;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.HashMap;

public class InstagramFriend implements FriendInterface {

    /**
     * Plugin and channel names passed to IT.reportPlugin each time an instance is created.
     */
    public static final String INTL_INSTAGRAM_PLUGIN = "INTLInstagram";
    public static final String INTL_INSTAGRAM_CHANNEL = "Instagram";

    /**
     * Subdirectory under IT.getStoragePath that holds files handed to Instagram. share and
     * sendMessage delete it before each request, so a file only lasts until the next request.
     */
    private final String INSTAGRAM_SHARE_DIRECTORY = "instagram_share";

    private final int IMAGE_COMPRESSION_QUALITY = 100;

    /**
     * Resolved during construction, so INTLSDK.getActivityCur() must already return an activity
     * then. The authority is the host package plus ".instagram.provider" (for example
     * "com.example.game.instagram.provider"), and FileProvider.getUriForFile only accepts it if
     * the app declares a provider with that authority.
     */
    private final String INSTAGRAM_PROVIDER_AUTH = INTLSDK.getActivityCur().getPackageName() + ".instagram.provider";

    /**
     * Used both for the install check and to pin every share intent to the Instagram app.
     */
    private final String INSTAGRAM_PACKAGE_NAME = "com.instagram.android";

    public InstagramFriend(String seqId) {
        INTLLog.i("[" + seqId + "] InstagramFriend init");
        IT.reportPlugin(INTL_INSTAGRAM_PLUGIN, "1.17.04.867", INTL_INSTAGRAM_CHANNEL, "", "");
    }

    @Override
    public void share(final INTLBaseParams params, final INTLFriendReqInfo reqInfo) {
        INTLLog.i("[" + params.seq_id_ + "] with args reqInfo : " + reqInfo.toString());

        // When the app is missing, code 15 is reported and nothing is cleared or sent.
        if(!isInstagramInstalled()){
            INTLLog.w("com.instagram.android not installed");
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                    new INTLResult(params.method_id_, 15), params.seq_id_);
            return;
        }

        FileUtils fileUtils = new FileUtils();
        // Clears files left by the previous request before anything new is written. This runs
        // before the type is checked, so even an unsupported type empties the directory.
        fileUtils.deleteDir(IT.getStoragePath(INTLSDK.getActivityCur(), INSTAGRAM_SHARE_DIRECTORY));

        // 10002 takes the image from image_path_ and 10004 takes the video from media_path_; any
        // other type is answered with code 7.
        switch (reqInfo.type_) {
            case 10002:
                saveImageAndShare(params.seq_id_, params.method_id_, reqInfo.image_path_);
                break;
            case 10004:
                saveVideoAndShare(params.seq_id_, params.method_id_, reqInfo.media_path_);
                break;
            default:
                INTLLog.w("[" + params.seq_id_ +"], no support for instagram share type : " + reqInfo.type_);
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(params.method_id_, 7), params.seq_id_);
                break;
        }
    }

    @Override
    public void sendMessage(final INTLBaseParams params, final INTLFriendReqInfo reqInfo) {
        INTLLog.i("[" + params.seq_id_ + "] with args reqInfo : " + reqInfo.toString());

        if(!isInstagramInstalled()){
            INTLLog.w("com.instagram.android not installed");
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                    new INTLResult(params.method_id_, 15), params.seq_id_);
            return;
        }

        FileUtils fileUtils = new FileUtils();
        fileUtils.deleteDir(IT.getStoragePath(INTLSDK.getActivityCur(), INSTAGRAM_SHARE_DIRECTORY));
        // Only the type and payload are set here; sendIntent adds the action, the target package
        // and the read-permission flag.
        Intent shareIntent = new Intent();
        switch (reqInfo.type_) {
            case 10001: {
                shareIntent.setType("text/plain");
                // Only link_ is sent; title and description are not read for this type.
                shareIntent.putExtra(Intent.EXTRA_TEXT, reqInfo.link_);
                sendIntent(shareIntent);
                // Success is reported as soon as startActivity returns, not when the user finishes
                // in Instagram.
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(params.method_id_, 0), params.seq_id_);
                break;
            }
            default: {
                INTLLog.w("[" + params.seq_id_ +"], no support for instagram send message type : " + reqInfo.type_);
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(params.method_id_, 7), params.seq_id_);
                break;
            }
        }
    }

    @Override
    public boolean isBackendSupported(INTLBaseParams baseParams, int platformID) {
        return false;
    }

    @Override
    public boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
        return false;
    }

    @Override
    public void queryFriends(INTLBaseParams params, int start, int limit, boolean isInGame){
        // Answers immediately with code 7 without any lookup; start, limit and isInGame are
        // ignored.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(params.method_id_, 7), params.seq_id_);
    }

    private boolean isInstagramInstalled(){
        Context context = INTLSDK.getActivityCur().getApplicationContext();
        return INTLTools.isAppInstalled(context, INSTAGRAM_PACKAGE_NAME);
    }

    private void sendIntent(Intent shareIntent){
        // Setting the action and package here makes every share path target the same app.
        // FLAG_GRANT_READ_URI_PERMISSION lets Instagram open the content URIs built through the
        // FileProvider.
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setPackage(INSTAGRAM_PACKAGE_NAME);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        INTLSDK.getActivityCur().startActivity(shareIntent);
    }

    /**
     * queryBitmap answers asynchronously. onNotify gets a map keyed by source path, and onResult
     * gets a result that is forwarded with this share's method id.
     */
    private void saveImageAndShare(final String seqId, final int methodId, final String path){
        IT.queryBitmap(new INTLInnerCallback<HashMap<String,Bitmap>>() {
            @Override
            public void onNotify(HashMap<String, Bitmap> bitmapMap) {
                // An empty map, as EmptyUtils judges it, is reported with code 8 and nothing is
                // written.
                if(EmptyUtils.isEmpty(bitmapMap)){
                    INTLLog.w("[" + seqId+ "] query bitmap onNotify has empty result");
                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(methodId, 8), seqId);
                    return;
                }

                // The lookup key is the same path that was passed to queryBitmap, so it must match
                // exactly. A missing or recycled bitmap also gives code 8.
                Bitmap bitmap = bitmapMap.get(path);
                if(bitmap == null || bitmap.isRecycled()){
                    INTLLog.w("[" + seqId+ "] saveBitmapToFile invalid bitmap");
                    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(methodId, 8), seqId);
                    return;
                }

                // Written with base name "image" into the instagram_share directory, which share
                // has just emptied.
                File bitmapFile = IT.saveBitmapToLocal(INTLSDK.getActivityCur(), bitmap, INSTAGRAM_SHARE_DIRECTORY, "image", IMAGE_COMPRESSION_QUALITY);

                Uri uri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    INTLLog.i("[ " + seqId + " ] providerAuth path : " + INSTAGRAM_PROVIDER_AUTH);
                    uri = FileProvider.getUriForFile(INTLSDK.getActivityCur(), INSTAGRAM_PROVIDER_AUTH, bitmapFile);
                } else {
                    uri = Uri.fromFile(bitmapFile);
                }
                Intent shareIntent = new Intent();
                shareIntent.setType("image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sendIntent(shareIntent);
                // Success here again means only that the intent was started.
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(methodId, 0), seqId);
            }

            @Override
            public void onResult(INTLResult result) {
                INTLLog.i("[ " + seqId + " ] queryBitmap onResult: " + result.toString());
                // Overwrites the method id in queryBitmap's own result so the caller can match it
                // to this share.
                result.method_id_ = methodId;
                IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, result, seqId);
            }
        }, path);
    }

    private void saveVideoAndShare(final String seqId, final int methodId, final String path){
        Intent shareIntent = new Intent();
        // The type is set before the existence check; on that early return the intent is simply
        // dropped.
        shareIntent.setType("video/*");
        File file = new File(path);
        // Only local files can be shared. A path that does not exist, such as a network URL, gets
        // code 7 with a message naming the path.
        if (!file.exists()) {
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(methodId,
                    7, "file " + path + " not exist, not support network video"), seqId);
            return;
        }

        // Copy into the shared directory so the file provider can expose it
        File videoFile = new File(IT.getStoragePath(INTLSDK.getActivityCur(), INSTAGRAM_SHARE_DIRECTORY), "video" + System.currentTimeMillis() + ".mp4");
        // The copy is named "video" plus the current time in milliseconds plus ".mp4", so repeated
        // shares do not collide. A failed copy reports code 3 and nothing is sent.
        if (!copyFile(file, videoFile)) {
            IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(methodId, 3), seqId);
            return;
        }
        Uri uri = null;
        // Same version split as for images: a content URI from API 24, a file URI before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            INTLLog.i("[ " + seqId + " ] providerAuth path : " + INSTAGRAM_PROVIDER_AUTH);
            uri = FileProvider.getUriForFile(INTLSDK.getActivityCur(), INSTAGRAM_PROVIDER_AUTH, videoFile);
        } else {
            uri = Uri.fromFile(videoFile);
        }

        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        sendIntent(shareIntent);
        // As with images, success is reported once startActivity returns.
        IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(methodId, 0), seqId);
    }

    /**
     * Copies the whole source from offset 0 with a single transferTo call. Exceptions are caught
     * and printed, not rethrown, and give false. Both streams are closed either way.
     */
    private boolean copyFile(File src, File dest){
        // Opening dest through FileOutputStream creates the file or truncates an existing one
        // before the copy.
        try (FileInputStream fileInputStream = new FileInputStream(src);
             FileOutputStream fileOutputStream = new FileOutputStream(dest))
        {
            FileChannel input = fileInputStream.getChannel();
            FileChannel output = fileOutputStream.getChannel();
            input.transferTo(0, input.size(), output);
            return true;
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return false;
    }
}
