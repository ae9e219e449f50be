/* Stand-in for the WeChat SDK (a sharing service that cannot be had here): keeps what the app sends where a test can read it, and answers as an installed client that accepted it. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class WXAPIFactory {
    /** Every request handed to the client, oldest first. */
    public static final List<BaseReq> SENT = new ArrayList<BaseReq>();

    public static IWXAPI createWXAPI(Context context, String appId) {
        return new IWXAPI() {
            public int getWXAppSupportAPI() {
                return 0x21020001;
            }

            public boolean registerApp(String id) {
                return true;
            }

            public boolean isWXAppInstalled() {
                // True even with no WeChat on the device, unlike the SDK, which checks the device.
                return true;
            }

            public boolean sendReq(BaseReq req) {
                synchronized (SENT) {
                    SENT.add(req);
                }
                return true;
            }
        };
    }
}
