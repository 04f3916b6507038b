// Stand-in for the Tencent QQ open SDK: the caller's listener for a login's or share's answer.
package com.tencent.tauth;

public interface IUiListener {
    /** The QQ app's answer (a JSONObject). */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    /** The call did not start, e.g. Tencent.WARNING_PERMISSION_NOT_GRANTED. */
    void onWarning(int code);
}
