/*
 * Hosts a WebView that loads the login page named by the launching intent's "url" extra and turns
 * the page's answer into a login callback. The page reports back through a JavaScript prompt.
 * onJsPrompt accepts it only from the same origin as the starting URL, rebuilds the channel result
 * as a code/msg JSON string and passes it to TwitterWrapper.handleWebLoginResult before finishing.
 * The other exits (close button, system back, WebView creation failure, failed app switch) set a
 * result intent with a "msg" extra, which TwitterWrapper.onActivityResult turns into a failure
 * callback. Views are found by resource name at runtime, so the host layout must define each name
 * held in the fields.
 */
package com.fenvitix.wrapper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvitix.foundation.INTLLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TwitterWebActivity extends AppCompatActivity {
    private FrameLayout mWebViewLayout;
    private WebView mWebView;
    private View mBtnClose;
    private View mBtnBack;
    private TextView mTvTitle;
    private ProgressBar mProgressBar;
    /**
     * Resource names resolved through getId at runtime; a name missing from the app's resources
     * resolves to id 0.
     */
    private String ID_LAYOUT_NAME = "activity_twitter_web";
    private String ID_WEBVIEW_NAME = "twitter_web_view";
    private String ID_WEBVIEW_LAYOUT_NAME = "twitter_web_view_layout";
    private String ID_CLOSE_NAME = "twitter_btn_close";
    private String ID_BACK_NAME = "twitter_btn_back";
    private String ID_TITLE_NAME = "twitter_tv_title";
    private String ID_PROGRESS_NAME = "twitter_bar_progress";
    private static final int SWITCH_APP_ERROR_WHAT = 1;
    private static final long SWITCH_APP_ERROR_KEEP_TIME = 900L;  //ms
    /**
     * Bound to the main looper so setResult and finish run on the UI thread. The result is
     * RESULT_OK with a "msg" extra, which TwitterWrapper.onActivityResult still reports as a
     * failure with code RESULT_OK. onDestroy clears pending messages so a queued close cannot fire
     * after the activity is gone.
     */
    private Handler mSwitchAppHandle = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = new Intent();
            intent.putExtra("msg", "switch app fail");
            setResult(RESULT_OK, intent);
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name, so it must exist in the host app's resources under
        // ID_LAYOUT_NAME.
        setContentView(getId(this,"layout",ID_LAYOUT_NAME));

        // Stays empty when the intent has no "url" extra; that empty value is then loaded and used
        // as the prompt origin, and isSameOrigin rejects every prompt because it parses to no
        // scheme.
        String url = "";
        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getStringExtra("url") != null) {
            url =getIntent().getStringExtra("url");
        }

        mWebViewLayout = this.findViewById(getId(this,"id",ID_WEBVIEW_LAYOUT_NAME));
        // If construction throws, the caller gets result code 1501 with the exception message, and
        // onCreate returns before any view or listener is wired.
        try {
            mWebView = new WebView(this);
        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent();
            String msg = e.getMessage();
            intent.putExtra("msg", msg);
            setResult(1501, intent);
            INTLLog.e(msg);
            finish();
            return;
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        mWebViewLayout.addView(mWebView, layoutParams);

        setWebSetting(mWebView.getSettings());
        mTvTitle = this.findViewById(getId(this,"id",ID_TITLE_NAME));
        mBtnBack = this.findViewById(getId(this,"id",ID_BACK_NAME));
        // Disabled until onPageFinished finds back history; this button walks WebView history,
        // while the system back key closes the page.
        mBtnBack.setEnabled(false);
        mBtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        });

        mWebView.setWebViewClient(new TwitterWebClient());
        mProgressBar = findViewById(getId(this,"id",ID_PROGRESS_NAME));
        mWebView.setWebChromeClient(new TwitterWebChrome());

        mBtnClose = this.findViewById(getId(this,"id",ID_CLOSE_NAME));
        mBtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("msg", "user click close");
                // RESULT_CANCELED is 0, so the caller's failure callback receives code 0 and the
                // text "user click close".
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        });

        // Captured as final so the prompt handler can compare each prompt's page URL with the page
        // first loaded.
        final String loginUrl = url;
        mWebView.setWebChromeClient(new TwitterWebChrome(){
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
                // Prompts from another origin get the default handling, so they never produce a
                // login result.
                if (!isSameOrigin(url, loginUrl)) {
                    Log.e("TwitterWebActivity", "prompt from unexpected origin");
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
                try {
                    String loginResultData = "";
                    // Expected shape: INTLMethod plus data, where data is a JSON string holding
                    // channelAuthResult, itself a JSON string with ret_code, plugin_data and
                    // ret_msg; a missing key or malformed layer throws JSONException and lands in
                    // the catch below.
                    JSONObject msg = new JSONObject(message);
                    if (msg.getString("INTLMethod").equals("jsSendResult")) {
                        JSONObject dataJson = new JSONObject(msg.getString("data"));
                        JSONObject channelAuthResultJson = new JSONObject(dataJson.getString("channelAuthResult"));
                        int ret_code = channelAuthResultJson.getInt("ret_code");
                        String plugin_data = channelAuthResultJson.getString("plugin_data");
                        // ret_code 0 becomes
                        // {"code":0,"msg":{"oauth_token":…,"oauth_token_secret":…}}; oauth_secret
                        // is renamed to the key handleWebLoginResult reads.
                        if (ret_code == 0) {
                            JSONObject pluginResultJson = new JSONObject(plugin_data);
                            String oauth_token = pluginResultJson.getString("oauth_token");
                            String oauth_secret = pluginResultJson.getString("oauth_secret");
                            JSONObject responseSuccessMsg = new JSONObject();
                            responseSuccessMsg.put("oauth_token", oauth_token);
                            responseSuccessMsg.put("oauth_token_secret", oauth_secret);
                            JSONObject responseSuccessJson = new JSONObject();
                            responseSuccessJson.put("code", 0);
                            responseSuccessJson.put("msg", responseSuccessMsg);
                            loginResultData = responseSuccessJson.toString();
                        } else {
                            String msgString = channelAuthResultJson.getString("ret_msg");
                            JSONObject msgJson = new JSONObject();
                            msgJson.put("msg", msgString);
                            JSONObject errorJson = new JSONObject();
                            errorJson.put("code", TwitterWrapper.WEBVIEW_LOGIN_ERROR_CODE);
                            errorJson.put("msg", msgJson);
                            loginResultData = errorJson.toString();
                        }
                    }
                    // Also reached when INTLMethod has another value: loginResultData then stays
                    // empty, handleWebLoginResult logs and returns without a callback, and the
                    // page still closes. No "msg" extra is set, so onActivityResult adds no
                    // failure on top of the delivered result.
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    TwitterWrapper.handleWebLoginResult(loginResultData);
                    finish();
                    // Returning true marks the prompt as handled, so the WebView shows no dialog.
                    return true;
                } catch (JSONException e) {
                    // Parse failures are only logged; the prompt gets default handling and the
                    // page stays open.
                    Log.e("TwitterWebActivity", "message error " + e.getMessage());
                    return super.onJsPrompt(view, url, message, defaultValue, result);
                }
            }
        });

        // Loaded after both clients are attached, so the first page's callbacks reach them.
        mWebView.loadUrl(url);
    }

    /**
     * JavaScript must be on for the page to raise the result prompt; LOAD_NO_CACHE fetches from
     * the network each time, and text zoom is pinned at 100 percent.
     */
    private void setWebSetting(WebSettings webSettings) {
        webSettings.setDomStorageEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setDatabaseEnabled(true);
        webSettings.setSavePassword(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setTextZoom(100);
    }

    /**
     * Compares scheme and host case-insensitively and the port exactly, ignoring path and query.
     * getPort is -1 when no port is written, so a URL with an explicit 443 does not match one
     * without a port. A null on either side, or a login URL lacking scheme or host, gives false.
     */
    private static boolean isSameOrigin(String pageUrl, String loginUrl) {
        if (pageUrl == null || loginUrl == null) {
            return false;
        }
        Uri page = Uri.parse(pageUrl);
        Uri login = Uri.parse(loginUrl);
        return login.getScheme() != null && login.getScheme().equalsIgnoreCase(page.getScheme())
                && login.getHost() != null && login.getHost().equalsIgnoreCase(page.getHost())
                && login.getPort() == page.getPort();
    }

    /**
     * Resolves a resource id by name and type ("layout", "id") in the host app's package;
     * Resources.getIdentifier returns 0 when nothing matches.
     */
    public int getId(Context context, String resPath, String resName) {
        return context.getResources().getIdentifier(resName, resPath, context.getPackageName());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mWebView stays null when construction failed in onCreate.
        if (mWebView != null) {
            mWebView.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops any pending app-switch close before nulling the handler.
        if (mSwitchAppHandle != null) {
            mSwitchAppHandle.removeCallbacksAndMessages(null);
            mSwitchAppHandle = null;
        }
        if (mWebView != null) {
            // The WebView must not be used after destroy.
            mWebView.removeAllViews();
            mWebView.destroy();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        intent.putExtra("msg", "user click back");
        setResult(RESULT_CANCELED, intent);
        super.onBackPressed();
    }

    private class TwitterWebClient extends WebViewClient {
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Opening the Twitter app failed: close the page after a short delay
            if (request.getUrl().toString().contains("twitter://open")) {
                mSwitchAppHandle.sendEmptyMessageDelayed(SWITCH_APP_ERROR_WHAT, SWITCH_APP_ERROR_KEEP_TIME);
            }

        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // From Android M the request-based overload above receives errors, and its super call
            // can forward main-frame errors to this overload, so the version check keeps one
            // failure from queuing the close twice.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                if (failingUrl.contains("twitter://open")) {
                    mSwitchAppHandle.sendEmptyMessageDelayed(SWITCH_APP_ERROR_WHAT, SWITCH_APP_ERROR_KEEP_TIME);
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            String title = view.getTitle();
            // Titles of 30 characters or more are skipped and the previous title stays; a
            // 12-character title is shown.
            if (title != null && title.length() > 0 && title.length() < 30) {
                mTvTitle.setText(title);
            }
            // Back button state follows WebView history after every page load.
            if (view.canGoBack()) {
                mBtnBack.setEnabled(true);
            } else {
                mBtnBack.setEnabled(false);
            }
        }
    }

    /**
     * Shows the bar while loading and hides it once progress reaches 100.
     */
    private class TwitterWebChrome extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView webView, int progress) {
            super.onProgressChanged(webView, progress);
            if (progress < 100) {
                mProgressBar.setVisibility(View.VISIBLE);
            } else {
                mProgressBar.setVisibility(View.GONE);
            }
            mProgressBar.setProgress(progress);
        }
    }

    private class TwitterJavascript {
        @JavascriptInterface
        public void onResult(String data) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            TwitterWrapper.handleWebLoginResult(data);
            finish();
        }
    }

}
