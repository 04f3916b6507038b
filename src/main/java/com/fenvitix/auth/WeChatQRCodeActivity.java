/*
 * Shows the QR image that WeChatAuth hands over in a static buffer, with the label and back texts
 * taken from the intent, in an immersive full-screen window. While open it is set as the SDK's
 * current activity, which WeChatAuth.onAuthFinish uses to find and close it when the scan session
 * ends, and onDestroy clears that setting.
 */
package com.fenvitix.auth;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitix.api.INTLSDK;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.wechat.R;

/**
 * Full-screen QR code screen. It never reports success itself. Back, or any failure to show the
 * code, sends a "com.fenvitix.auth.WeChatAuth" broadcast that WeChatAuth treats as a user cancel.
 */
public class WeChatQRCodeActivity extends AppCompatActivity {


    private ImageView qrCodeImageView = null;
    private TextView qrCodeLabel = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wechat_qrcode);
        INTLLog.i("WeChatQRCodeActivity onCreate");

        adaptSpecialFullScreen();

        INTLSDK.setActivityCur(this);

        qrCodeImageView = findViewById(R.id.qrCodeImage);
        qrCodeLabel = findViewById(R.id.qrCodeText);  // set qrcode text ;


        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The back text defaults to "Back" when the extra is missing, and an empty value keeps the
        // layout's own text.
        String descString = bundle.getString("descString", "");
        String backString = bundle.getString("backString","Back");
        TextView showBackText = findViewById(R.id.back_text);
        if (!backString.isEmpty()){
            showBackText.setText(backString);
        }
        showBackText.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
                      finish();
                  }
          }
        );

        // Copies and then clears the static buffer so the image is used once; a screen created
        // again later finds null and closes as a cancel.
        byte[] qrBitmapBuffer;
        if (WeChatAuth.qrBitmapBuffer != null){
            qrBitmapBuffer = WeChatAuth.qrBitmapBuffer.clone();
        }else{
            qrBitmapBuffer = null;
        }

        WeChatAuth.qrBitmapBuffer = null;
        if (qrBitmapBuffer == null) {
            INTLLog.i(" onAuthGotQrcode imgBuf is null");
            sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
            finish();
            return;
        }
        Bitmap bitmap = null;
        try {
            // Bytes that cannot be decoded give either a null bitmap or an exception, and both end
            // in the cancel broadcast below.
            bitmap = BitmapFactory.decodeByteArray(qrBitmapBuffer, 0, qrBitmapBuffer.length,new BitmapFactory.Options());
        } catch (Exception ex){
            ex.printStackTrace();
        }
        if (bitmap == null){
            INTLLog.i(" onAuthGotQrcode bitmap is null");
            sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
            finish();
            return;
        }
        qrCodeImageView.setImageBitmap(bitmap);
        qrCodeLabel.setText(descString);
    }
    /**
     * On API 28 and up the content extends into the display cutout. On API 19 and up, sticky
     * immersive flags hide the status and navigation bars; below that only the fullscreen window
     * flag is set.
     */
    private void adaptSpecialFullScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(lp);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(//Immersive full-screen mode
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // Hide the navigation bar buttons
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
        }
    }

    @Override
    public void onBackPressed() {
        INTLLog.i("WeChatQRCodeActivity onBackPressed");
        // Broadcast before the screen finishes so WeChatAuth stops the QR session and reports a
        // cancel.
        sendBroadcast(new Intent("com.fenvitix.auth.WeChatAuth"));
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        INTLLog.i("onDestroy start");
        super.onDestroy();
        // Cleared so onAuthFinish no longer matches a destroyed screen as the current activity.
        INTLSDK.setActivityCur(null);
    }
}
