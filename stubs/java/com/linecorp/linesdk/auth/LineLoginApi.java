// Stand-in for the LINE SDK: login through the LINE app (an Intent the game activity starts for a result).
package com.linecorp.linesdk.auth;

import android.content.Context;
import android.content.Intent;

import com.linecorp.linesdk.LineAccessToken;
import com.linecorp.linesdk.LineApiResponseCode;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;

import java.util.ArrayList;

/**
 * The login Intent goes to the LINE app with the channel id and the scope codes; the app answers
 * with an Intent holding the response code (a LineApiResponseCode name) and, on success, the
 * access token.
 */
public class LineLoginApi {
    public static final String ACTION_LOGIN = "jp.naver.line.android.intent.action.LOGIN";
    public static final String LINE_PACKAGE = "jp.naver.line.android";
    public static final String EXTRA_CHANNEL_ID = "channel_id";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_RESPONSE_CODE = "response_code";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public static Intent getLoginIntent(Context context, String channelId, LineAuthenticationParams params) {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : params.getScopes()) {
            scopes.add(scope.getCode());
        }
        return new Intent(ACTION_LOGIN).setPackage(LINE_PACKAGE)
                .putExtra(EXTRA_CHANNEL_ID, channelId)
                .putStringArrayListExtra(EXTRA_SCOPES, scopes);
    }

    /** No answer, or an answer without a known response code, is an internal error. */
    public static LineLoginResult getLoginResultFromIntent(Intent intent) {
        LineApiResponseCode code = LineApiResponseCode.INTERNAL_ERROR;
        String name = intent == null ? null : intent.getStringExtra(EXTRA_RESPONSE_CODE);
        for (LineApiResponseCode known : LineApiResponseCode.values()) {
            if (known.name().equals(name)) {
                code = known;
            }
        }
        String token = intent == null ? null : intent.getStringExtra(EXTRA_ACCESS_TOKEN);
        LineCredential credential = code == LineApiResponseCode.SUCCESS && token != null
                ? new LineCredential(new LineAccessToken(token)) : null;
        return new LineLoginResult(code, credential);
    }
}
