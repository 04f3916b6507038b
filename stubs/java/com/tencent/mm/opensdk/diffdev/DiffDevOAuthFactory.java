// Stand-in for the WeChat OpenSDK: the QR-code login, with WeChat's server as this object. auth()
// draws a real QR code (PNG) of the signed request's confirm address; the phone that reads it
// confirms through scan() with the code WeChat gives it; an unscanned code expires.
package com.tencent.mm.opensdk.diffdev;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.util.UUID;

public class DiffDevOAuthFactory {
    public static final int EXPIRE_SECONDS = 60;
    private static final Session sSession = new Session();

    public static IDiffDevOAuth getDiffDevOAuth() {
        return sSession;
    }

    /** The phone's part: reading the QR code gave qrContent; the user confirms, WeChat issues authCode. */
    public static boolean scan(String qrContent, final String authCode) {
        return sSession.scan(qrContent, authCode);
    }

    private static class Session implements IDiffDevOAuth {
        private final Handler mMain = new Handler(Looper.getMainLooper());
        private OAuthListener mListener;
        private String mContent;
        private final Runnable mExpire = new Runnable() {
            @Override
            public void run() {
                OAuthListener listener = mListener;
                stopAuth();
                if (listener != null) {
                    listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_Timeout, null);
                }
            }
        };

        @Override
        public synchronized boolean auth(String appId, String scope, String nonceStr, String timeStamp,
                                         String signature, final OAuthListener listener) {
            // Only emptiness of appId and signature is checked in this stub; in the WeChat
            // OpenSDK, WeChat's server verifies the signature.
            if (appId.isEmpty() || signature.isEmpty() || listener == null) {
                return false;
            }
            stopAuth();
            mListener = listener;
            // The QR content is built locally from a name-based UUID of the request fields, with
            // no network call, unlike the WeChat OpenSDK, which fetches the QR code from WeChat's
            // server.
            mContent = "https://open.weixin.qq.com/connect/confirm?uuid=" + UUID.nameUUIDFromBytes(
                    (appId + scope + nonceStr + timeStamp + signature).getBytes());
            final byte[] png;
            try {
                png = png(new QRCodeWriter().encode(mContent, BarcodeFormat.QR_CODE, 160, 160));
            } catch (WriterException e) {
                return false;
            }
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAuthGotQrcode(null, png);
                }
            });
            mMain.postDelayed(mExpire, EXPIRE_SECONDS * 1000L);
            return true;
        }

        @Override
        public synchronized boolean stopAuth() {
            mMain.removeCallbacks(mExpire);
            mListener = null;
            mContent = null;
            return true;
        }

        synchronized boolean scan(String qrContent, final String authCode) {
            final OAuthListener listener = mListener;
            if (listener == null || !qrContent.equals(mContent)) {
                return false;
            }
            mMain.removeCallbacks(mExpire);
            mMain.post(new Runnable() {
                @Override
                public void run() {
                    listener.onQrcodeScanned();
                    listener.onAuthFinish(OAuthErrCode.WechatAuth_Err_OK, authCode);
                }
            });
            return true;
        }

        private static byte[] png(BitMatrix matrix) {
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    pixels[y * width + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.PNG, 100, out);
            return out.toByteArray();
        }
    }
}
