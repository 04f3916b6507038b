/*
 * Shares text, links, images and videos to WhatsApp by starting an ACTION_SEND intent addressed to
 * the WhatsApp package; sendMessage and queryFriends only report code 7. share first registers a
 * lifecycle handler that deletes the whatsapp_share cache when the activity is destroyed. It then
 * checks that WhatsApp is installed and branches on the message type. Images are built inside an
 * IT.queryBitmap callback and shared through a saved copy via WhatsAppFileProvider, while videos
 * are shared from their own path. sendIntent reports success as soon as the activity has been
 * started.
 */
package com.fenvitix.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.fenvitix.WhatsAppLifeCycleObserver;
import com.fenvitix.api.INTLBaseParams;
import com.fenvitix.api.INTLResult;
import com.fenvitix.api.INTLSDK;
import com.fenvitix.api.friend.INTLFriendReqInfo;
import com.fenvitix.api.friend.INTLFriendResult;
import com.fenvitix.core.INTLInnerCallback;
import com.fenvitix.core.INTLObserverID;
import com.fenvitix.core.friend.FriendInterface;
import com.fenvitix.core.interfaces.IActivityEventHandler;
import com.fenvitix.foundation.EmptyUtils;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;

import java.io.File;
import java.util.HashMap;

public class WhatsAppFriend implements FriendInterface {
  public WhatsAppFriend(String sid) {
    INTLLog.i("[" + sid + "] WhatsAppFriend init");
      // Reports the plugin name, a fixed version string and the channel under sid when the
      // instance is created.
      IT.reportPlugin(WHATSAPP_PLUGIN, "1.17.04.867", WHATSAPP_CHANNEL, "", sid);
  }

  @Override
  public void sendMessage(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
    INTLLog.e("[" + params.seq_id_ + "], no support for sendMessage");
    // Reported with the caller's method id, unlike the share errors, which use 202.
    IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT, new INTLResult(params.method_id_, 7), params.seq_id_);
  }

  @Override
  public void share(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
    INTLLog.i("[" + params.seq_id_ + "] with args reqInfo : " + reqInfo.toString());
      // Clearing first drops handlers left by earlier shares before this one is added.
      WhatsAppLifeCycleObserver.mActivityMessageQueue.clear();
      WhatsAppLifeCycleObserver.mActivityMessageQueue.add(
              new IActivityEventHandler() {
                  @Override
                  public void onDestroy() {
                      super.onDestroy();
                      // Deleting on destroy removes images that sendImageMessage saved into
                      // whatsapp_share.
                      WhatsAppFileProvider.deletedWhatsAppShareFile();
                  }

                  @Override
                  public void onActivityResult(int requestCode, int resultCode, Intent data) {
                  }
              });
      // 是否安装WhatsApp
      if (!IT.isAppInstalledNative(WHATSAPP_PACKAGE_NAME)) {
          // Code 15 is reported with method id 202, and the destroy handler added above stays
          // registered.
          IT.onPluginRetCallback(
                  INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                  new INTLResult(WHATSAPP_CLIENT_METHOD, 15),
                  params.seq_id_);
          return;
      }
      // 10000 sends description_ and 10001 sends link_, both as plain text, so a link share
      // carries no title or thumbnail. 10002 and 10004 share files, and any other type reports 7.
      switch (reqInfo.type_) {
          case 10000:
              sendTextMessage(params, reqInfo.description_);
              break;
          case 10001:
              sendTextMessage(params, reqInfo.link_);
              break;
          case 10002:
              sendImageMessage(params, reqInfo.image_path_);
              break;
          case 10004:
              sendVideoMessage(params, reqInfo.media_path_);
              break;
          default:
              INTLLog.w("[ "
                      + params.seq_id_
                      + " ] no support for facebook sendMessage type : "
                      + reqInfo.type_);
              IT.onPluginRetCallback(
                      INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                      new INTLResult(WHATSAPP_CLIENT_METHOD, 7),
                      params.seq_id_);
      }
  }

    private void sendVideoMessage(final INTLBaseParams params, final String videoPath) {
        // An empty path has already been reported with code 11.
        if (isEmptyPath(params.seq_id_, videoPath)) {
            return;
        }
        Intent intent = new Intent();
        intent.setType(TYPE_VIDEO);
        File fileIn = new File(videoPath);
        INTLLog.d("[ " + params.seq_id_ + " ]  videoPath :" + videoPath);
        // Only an existing regular file the provider can serve is shared; anything else reports 11.
        Uri uri = fileIn.isFile() && fileIn.exists()
                ? WhatsAppFileProvider.getUriFromFile(INTLSDK.getActivityCur(), fileIn) : null;
        if (uri != null) {
            // The read grant travels with the intent so WhatsApp can open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            sendIntent(params, intent);
        } else {
            INTLLog.w("[ " + params.seq_id_ + " ]  videoPath error ");
            IT.onPluginRetCallback(
                    INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                    new INTLResult(WHATSAPP_CLIENT_METHOD, 11),
                    params.seq_id_);
        }
    }

    private void sendImageMessage(final INTLBaseParams params, final String imgPath) {
        if (isEmptyPath(params.seq_id_, imgPath)) {
            return;
        }
        Intent sendIntent = new Intent();
        sendIntent.setType(TYPE_IMAGE);
        // The query for imgPath drives both branches: onNotify shares the saved copy, and onResult
        // with ret code 0 sends the intent as it stands at that moment.
        IT.queryBitmap(
                new INTLInnerCallback<HashMap<String, Bitmap>>() {
                    @Override
                    public void onNotify(HashMap<String, Bitmap> bitmapHashMap) {
                        // A null or recycled bitmap makes saveBitmapToLocal return null; in that
                        // case nothing is sent or reported here.
                        File file = WhatsAppFileProvider.saveBitmapToLocal(bitmapHashMap.get(imgPath));
                        if (file != null) {
                            Uri uriShareLink =
                                    WhatsAppFileProvider.getUriFromFile(INTLSDK.getActivityCur(), file);
                            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            sendIntent.putExtra(Intent.EXTRA_STREAM, uriShareLink);
                            sendIntent(params, sendIntent);
                        }
                    }

                    @Override
                    public void onResult(INTLResult intlResult) {
                        // A nonzero code is forwarded together with the caller's method id.
                        if (intlResult.ret_code_ == 0) {
                            sendIntent(params, sendIntent);
                        } else {
                            // 图片错误码会被抛出
                            IT.onPluginRetCallback(
                                    INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                                    new INTLResult(params.method_id_, intlResult.ret_code_),
                                    params.seq_id_);
                        }
                    }
                },
                imgPath);
    }

    /**
     * Text-only share: the text goes into EXTRA_TEXT with MIME type text/plain.
     */
    private void sendTextMessage(INTLBaseParams baseParams, String text) {
        Intent sendIntent = new Intent();
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType(TYPE_TEXT);
        sendIntent(baseParams, sendIntent);
    }

    private void sendIntent(INTLBaseParams params, Intent intent) {
        // ACTION_SEND is set here for every share, and setPackage limits the intent to activities
        // in the WhatsApp package.
        intent.setAction(Intent.ACTION_SEND);
        intent.setPackage(WHATSAPP_PACKAGE_NAME);
        INTLSDK.getActivityCur().startActivity(intent);
        // Code 0 is reported as soon as startActivity returns, before WhatsApp has done anything
        // with the content.
        IT.onPluginRetCallback(
                INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                new INTLResult(params.method_id_, 0),
                params.seq_id_);
    }

    /**
     * Returns true and reports code 11 with method id 202 when the path is empty; callers must
     * return at once.
     */
    private boolean isEmptyPath(String sid, String path) {
        if (EmptyUtils.isEmpty(path)) {
            INTLLog.w("[" + sid + "] reqInfo.image_path_ is empty");
            IT.onPluginRetCallback(
                    INTLObserverID.INTL_OBSERVER_ID_FRIEND_BASE_RESULT,
                    new INTLResult(
                            WHATSAPP_CLIENT_METHOD, 11),
                    sid);
            return true;
        }
        return false;
    }

  @Override
  public boolean needChannelUid(INTLBaseParams params, INTLFriendReqInfo reqInfo) {
    return false;
  }

  @Override
  public boolean isBackendSupported(INTLBaseParams params, int type) {
    return false;
  }

  @Override
  public void queryFriends(INTLBaseParams params, int page, int count, boolean isInGame) {
    INTLLog.w("[" + params.seq_id_ + "] queryFriends is backend interface, it should not execute here");
    INTLFriendResult retVal = new INTLFriendResult();
      retVal.ret_code_ = 7;
      retVal.ret_msg_ = IT.getRetMsg(retVal.ret_code_);
      // The query result uses method id 203 and the friend query-result observer id, not the
      // base-result one.
      retVal.method_id_ = 203;
      IT.onPluginRetCallback(INTLObserverID.INTL_OBSERVER_ID_FRIEND_QUERY_FRIEND_RESULT, retVal, params.seq_id_);
  }

    public static final String WHATSAPP_PLUGIN = "INTLWhatsApp";
    public static final String WHATSAPP_CHANNEL = "WhatsApp";
    /**
     * Method id for the install-check, unsupported-type, empty-path and bad-video-path reports;
     * the other reports use params.method_id_.
     */
    private static final int WHATSAPP_CLIENT_METHOD = 202; // 分享相关
    private static final String WHATSAPP_PACKAGE_NAME = "com.whatsapp";
    private static final String TYPE_TEXT = "text/plain";
    private static final String TYPE_IMAGE = "image/*";
    private static final String TYPE_VIDEO = "video/*";
}
