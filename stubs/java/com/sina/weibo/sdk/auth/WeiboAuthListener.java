/* Stand-in for the Sina Weibo SDK (a sign-in and sharing service that cannot be had here): keeps what the app sends where a test can read it, and answers as an installed client that accepted it. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
