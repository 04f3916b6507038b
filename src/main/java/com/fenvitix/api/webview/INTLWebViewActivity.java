/*
 * Shows an SDK page inside the app, reusing the web login layout. Page results come in through a
 * JavaScript prompt and are passed to IT.onPluginRetCallback with the observer, sequence id and
 * method id taken from the extra JSON. finish is overridden so that every way of closing goes
 * through answer, and mAnswered ensures there is only one callback per page.
 */
package com.fenvitix.api.webview;

import android.os.Bundle;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitix.api.INTLResult;
import com.fenvitix.api.auth.INTLAuthPluginResult;
import com.fenvitix.foundation.INTLLog;
import com.fenvitix.tools.IT;
import com.welvatix.sgameGlobal.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's in-app page (INTLWebView.openUrl with isBrowser false), in the web login's layout. The
 * page's jsSendResult prompt goes to the observer the extra JSON names (observerID, seqID,
 * methodID); closing the page first answers a cancel (2) there.
 */
public class INTLWebViewActivity extends AppCompatActivity {
    private JSONObject mExtra;
    private WebView mWebView;
    private boolean mAnswered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_web);
        try {
            // A missing extra becomes the text "null", which fails to parse; the empty object then
            // makes observerID and methodID 0.
            mExtra = new JSONObject(String.valueOf(getIntent().getStringExtra("extra_json")));
        } catch (JSONException e) {
            INTLLog.e("web view extra json: " + e.getMessage());
            mExtra = new JSONObject();
        }
        ((TextView) findViewById(R.id.twitter_tv_title)).setText("");
        findViewById(R.id.twitter_btn_back).setVisibility(View.GONE);
        findViewById(R.id.twitter_bar_progress).setVisibility(View.GONE);
        findViewById(R.id.twitter_btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This goes through the overridden finish, so closing the page answers a cancel.
                finish();
            }
        });

        mWebView = new WebView(this);
        ((FrameLayout) findViewById(R.id.twitter_web_view_layout)).addView(mWebView);
        // JavaScript must run because the page sends its answer through a prompt call.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // the browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                try {
                    // {"INTLMethod":"jsSendResult","data":"{\"channelAuthResult\":\"{\\\"ret_code\\\":0,...}\"}"}
                    JSONObject msg = new JSONObject(message);
                    if ("jsSendResult".equals(msg.optString("INTLMethod"))) {
                        // "data" is a JSON string, and "channelAuthResult" inside it is another
                        // JSON string, so the message is parsed in three layers.
                        JSONObject data = new JSONObject(msg.getString("data"));
                        answer(new INTLAuthPluginResult(new JSONObject(data.getString("channelAuthResult"))));
                        return true;
                    }
                } catch (JSONException e) {
                    INTLLog.e("web view prompt: " + e.getMessage());
                }
                // Prompts that are not jsSendResult, and messages that fail to parse, get the
                // default prompt handling.
                return super.onJsPrompt(view, url, message, defaultValue, result);
            }
        });
        mWebView.loadUrl(getIntent().getDataString());
    }

    /** Hands the page's answer on once, then closes. */
    private void answer(INTLResult result) {
        // After the first answer, any later call only closes the activity. Calling super.finish
        // rather than finish avoids going back through the override.
        if (!mAnswered) {
            mAnswered = true;
            // The method id always comes from the extra JSON, replacing whatever the page or the
            // cancel result set; the return codes are kept.
            result.method_id_ = mExtra.optInt("methodID");
            IT.onPluginRetCallback(mExtra.optInt("observerID"), result, mExtra.optString("seqID"));
        }
        super.finish();
    }

    /** Close, back, or any other way out before the page answered: a cancel. */
    @Override
    public void finish() {
        // Code 2 is the cancel. If the page already answered, answer only closes.
        answer(new INTLResult(0, 2));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The WebView is destroyed after the activity's own teardown.
        mWebView.destroy();
    }
}
