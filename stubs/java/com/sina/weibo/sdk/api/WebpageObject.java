/* Stand-in for the Sina Weibo SDK (a sign-in and sharing service that cannot be had here): keeps what the app sends where a test can read it, and answers as an installed client that accepted it. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
    public Bitmap thumbImage;

    public void setThumbImage(Bitmap bitmap) {
        thumbImage = bitmap;
    }
}
