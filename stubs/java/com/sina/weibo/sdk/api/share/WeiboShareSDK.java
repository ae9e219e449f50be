/* Stand-in for the Sina Weibo SDK (a sign-in and sharing service that cannot be had here): keeps what the app sends where a test can read it, and answers as an installed client that accepted it. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

import java.util.ArrayList;
import java.util.List;

public class WeiboShareSDK {
    /** Every request handed to the client, oldest first. */
    public static final List<BaseRequest> SENT = new ArrayList<BaseRequest>();

    public static IWeiboShareAPI createWeiboAPI(Context context, final String appKey) {
        return new IWeiboShareAPI() {
            // Always true here, whether or not a client is on the device, unlike the SDK, which
            // checks the device.
            public boolean isWeiboAppInstalled() {
                return true;
            }

            public int getWeiboAppSupportAPI() {
                return 10351;
            }

            public boolean registerApp() {
                return true;
            }

            /** The client's answer comes back in an intent; with none, nothing was shared. */
            public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
                if (intent == null || !intent.hasExtra("_weibo_resp_errcode")) return false;
                BaseResponse response = new BaseResponse();
                response.errCode = intent.getIntExtra("_weibo_resp_errcode", 2);
                response.errMsg = intent.getStringExtra("_weibo_resp_errstr");
                if (handler != null) handler.onResponse(response);
                return true;
            }

            public boolean sendRequest(Activity activity, BaseRequest request) {
                SENT.add(request);
                return true;
            }

            public boolean sendRequest(Activity activity, BaseRequest request, AuthInfo authInfo,
                                       String token, WeiboAuthListener listener) {
                return sendRequest(activity, request);
            }
        };
    }
}
