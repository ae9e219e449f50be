/* Stand-in for the QQ connect SDK (a sharing service that cannot be had here): keeps what the app sends where a test can read it, and answers as an installed client that accepted it. */
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Tencent {
    /** Every share handed to the client, oldest first; "qzone" is true for a Qzone share. */
    public static final List<Bundle> SENT = new ArrayList<Bundle>();

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent();
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        share(params, false, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        share(params, true, listener);
    }

    private void share(Bundle params, boolean qzone, IUiListener listener) {
        Bundle sent = new Bundle(params);
        sent.putBoolean("qzone", qzone);
        SENT.add(sent);
        // Answers at once, on the caller's thread, with success. The SDK reports later, through
        // onActivityResult, which does nothing here.
        listener.onComplete("{\"ret\":0}");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void releaseResource() {
    }
}
