/* Stand-in for the Sina Weibo SDK (a sign-in and sharing service that cannot be had here): keeps what the app sends where a test can read it, and answers as an installed client that accepted it. */
package com.sina.weibo.sdk.auth;

import android.content.Context;

public class AuthInfo {
    public final String appKey;

    /**
     * Only the key is kept, unlike the SDK's AuthInfo, which also keeps the redirect URL and
     * scope.
     */
    public AuthInfo(Context context, String appKey, String redirectUrl, String scope) {
        this.appKey = appKey;
    }
}
