/*
 * Shows a screenshot of the map saved on external storage and lets the user share it through
 * WeChat, QQ, Qzone, Weibo or e-mail, along with a link back to the shown location. onCreate saves
 * the address from the launching intent to shared preferences and reads the x, y, z and etime
 * extras. It then builds the SDK clients, decodes the screenshot for the preview and starts an
 * asynchronous POST that asks a server for a short link. The reply reaches UrlHandler, which
 * stores the link in shareUrl. Each share method reads shareUrl, the stored address and the same
 * capture.jpeg file, so a share tapped before the reply arrives carries a null link. Weibo results
 * come back through onNewIntent into onResponse, and QQ results through onActivityResult into
 * qqShareListener.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alrelia.todaychina.AccessTokenKeeper;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.NewMainActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.db.ShareMsgSharedPrefs;
import com.alrelia.todaychina.util.ShareUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXImageObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements IWeiboHandler.Response so that onNewIntent can pass this activity to
 * handleWeiboResponse, and Weibo share results then reach onResponse.
 */
public class Screenshot_share extends BaseActivity implements
        IWeiboHandler.Response {
    /**
     * Share buttons, assigned in findViews; setListeners attaches their click handlers, so it must
     * run after findViews.
     */
    TextView shareToWxAll, shareToWxFriend, shareToQqFriend, shareToSinaWb,
            shareToQqAll, shareToEmail;

    TextView cancel_share;
    private ImageView image_back_share;
    private LinearLayout layout_share, layout_share_vivisibility;
    private TextView share_vivisibility;
    /**
     * Not looked up in findViews, which uses it directly, so xUtils injection must fill this field
     * before findViews runs; its click listener also toggles the share panel.
     */
    @ViewInject(R.id.relativeLayout_share)
    ImageView relativeLayout_share;
    /**
     * Decoded once in onCreate for the preview only and recycled in onDestroy; every share method
     * decodes capture.jpeg again instead of using this bitmap.
     */
    Bitmap screenShot;
    private Context mContext;
    /**
     * Static, so it outlives any single instance; onCreate replaces it and onDestroy releases it.
     */
    public static Tencent mTencent; // QQ对象
    private static final int THUMB_SIZE = 150;
    /**
     * Static and reassigned on every onCreate; wbAppid is read again when sendMultiMessage builds
     * AuthInfo.
     */
    public static String qqAppid, wxAppid, wbAppid;// 第三方APP的ID(开放平台申请)
    private IWXAPI wxApi; // 微信SDK 操作对象
    /**
     * Read once in onCreate and compared with TIMELINE_SUPPORTED_VERSION before a Moments share.
     */
    private int wxSdkVersion; // 微信SDK版本Code
    /**
     * Minimum value wxSdkVersion must reach; below it the Moments button shows a toast and sends
     * nothing.
     */
    private final static int TIMELINE_SUPPORTED_VERSION = 0x21020001; // 判断微信朋友圈支持的版本
    private IWeiboShareAPI mWeiboShareAPI; // 微博SDK操作对象
    // QQ分享
    private int qqShareType; // QQ分享类型
    /**
     * Each QQ share ORs in bit 2 and nothing clears it, so the bit stays set for the activity's
     * life; only the friend share sends it, as cflag.
     */
    private int qqMExtarFlag = 0; // QQ分享标记
    /**
     * Created in onCreate on the main thread, so its messages are handled there, where shareUrl is
     * written.
     */
    private UrlHandler urlHandler;
    private Intent intent;
    /**
     * Location values for the short-link query; missing intent extras leave them at 0.
     */
    private double x, y;
    private long etime;
    private int z;
    private ShareMsgSharedPrefs shareSP;
    /**
     * shareUrl is null until UrlHandler receives a reply. address is also stored in preferences,
     * and the share texts read it back from there, not from this field.
     */
    private String shareUrl, address;
    /**
     * Not read by any method shown here.
     */
    private String apk_url = "http://share-site.example/app/android/last";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = Screenshot_share.this;
        // Preferences must exist before the editor calls below, and the share methods read the
        // address back from them later.
        shareSP = new ShareMsgSharedPrefs(mContext);
        intent = this.getIntent();
        urlHandler = new UrlHandler();
        address = intent.getStringExtra("address");
        // The write is wrapped in openEditor and closeEditor. If the extra is missing,
        // getStringExtra returns null and that null is what gets stored.
        shareSP.openEditor();
        shareSP.setShareAddress(address);
        shareSP.closeEditor();
        // Missing extras default to 0, so the link request is still sent, just with zero values.
        x = intent.getDoubleExtra("x", 0);
        y = intent.getDoubleExtra("y", 0);
        z = intent.getIntExtra("z", 0);
        etime = intent.getLongExtra("etime", 0);
        qqAppid = "YOUR_QQ_APP_ID";
        wxAppid = "YOUR_WX_APP_ID";
        wbAppid = "YOUR_WB_APP_ID";
        // The three clients must exist before registerApp below and before any share button can be
        // tapped.
        mTencent = Tencent.createInstance(qqAppid, Screenshot_share.this); // QQ第三方接口
        wxApi = WXAPIFactory.createWXAPI(Screenshot_share.this, wxAppid); // 微信第三方接口
        mWeiboShareAPI = WeiboShareSDK
                .createWeiboAPI(Screenshot_share.this, wbAppid); // 微博第三方接口
        // 当前分享接口支持的版本
        wxSdkVersion = wxApi.getWXAppSupportAPI();
        // 是否安装了微博客户端
        mWeiboShareAPI.isWeiboAppInstalled();
        // 当前应用程序支持第三方调用微博SDK的协议版本
        mWeiboShareAPI.getWeiboAppSupportAPI();
        // Both apps are registered up front so that a share request can be sent on the first tap.
        mWeiboShareAPI.registerApp();
        wxApi.registerApp(wxAppid);

        // Only on recreation from saved state; the Weibo response is handled with a null handler
        // rather than this activity, and live results arrive through onNewIntent.
        if (savedInstanceState != null) {
            // 初始化微博分享接口
            mWeiboShareAPI.handleWeiboResponse(getIntent(), null);
        }
        // RGB_565 stores 2 bytes per pixel instead of 4, so a 1080×1920 capture takes about 4.1 MB
        // instead of 8.3 MB. Equal inDensity and inTargetDensity values stop any density scaling.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.RGB_565;// 表示16位位图 565代表对应三原色占的位数
        options.inDensity = 160;
        options.inTargetDensity = 160;
        // decodeFile returns null when the file is missing or unreadable, and the preview then has
        // no bitmap to show.
        screenShot = BitmapFactory.decodeFile(
                Environment.getExternalStorageDirectory().getPath()
                        + "/share/capture.jpeg", options);
        // Started before the views are set up; the reply only writes shareUrl, so it doesn't
        // depend on findViews having run.
        createUrl(x, y, etime, urlHandler);
        findViews();
        setListeners();
    }

    /**
     * Builds the location link from x, y and etime, which come from the parameters, and from z,
     * which comes from the field. It posts the link to the shortening service, and the callbacks
     * report back to handler as a Message carrying a code and a surl string.
     */
    private void createUrl(double x, double y, long etime,
                           final Handler handler) {
        // For example, x=116.4, y=39.9, z=12, etime=0 gives the query x=116.4&y=39.9&z=12&etime=0,
        // built with String.valueOf for each value.
        String surl = "http://www.share-site.example/index?" + "x="
                + String.valueOf(x) + "&y=" + String.valueOf(y) + "&z="
                + String.valueOf(z) + "&etime=" + String.valueOf(etime);
        String outUrl = "http://api.share-site.example:8088/v1/surl?";
        RequestParams params = new RequestParams();
        // The whole location link is sent as the single form field url.
        params.addBodyParameter("url", surl);
        HttpUtils http = new HttpUtils();
        // send returns at once; exactly one of the two callbacks below posts the outcome later.
        http.send(HttpRequest.HttpMethod.POST, outUrl, params,
                new RequestCallBack<String>() {
                    @Override
                    public void onFailure(HttpException error, String message) {
                        // On any network or HTTP failure, or a reply without a link, a fixed
                        // fallback link with code 2 is posted, so shareUrl still gets a usable value.
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", 2);
                        bundle.putString("surl", "http://share-site.example/index");
                        Message msg = new Message();
                        // This what value must match the case in UrlHandler.handleMessage, or the
                        // message is dropped.
                        msg.what = 1996619798;
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onSuccess(ResponseInfo<String> responseInfo) {
                        JSONObject json;
                        try {
                            // A body that is not JSON, or one lacking a surl string, throws
                            // JSONException. Surrounding whitespace is trimmed off the returned
                            // link.
                            json = new JSONObject(responseInfo.result);
                            Bundle bundle = new Bundle();
                            bundle.putInt("code", 1);
                            bundle.putString("surl",
                                    json.getString("surl").trim());
                            Message msg = new Message();
                            msg.what = 1996619798;
                            msg.setData(bundle);
                            handler.sendMessage(msg);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Reuses onFailure with the HTTP status code wrapped in, so a parse
                            // failure still posts the fallback link.
                            onFailure(new HttpException(responseInfo.statusCode, e.getMessage(), e), e.getMessage());
                        }

                    }
                });
    }

    @SuppressLint("HandlerLeak")
    class UrlHandler extends Handler {

        /**
         * The no-argument Handler constructor binds to the Looper of the constructing thread,
         * which here is the main thread in onCreate.
         */
        public UrlHandler() {
            super();
        }

        @Override
        public void handleMessage(Message msg) {
            // 从消息的Bundle中取出分享链接
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // Messages with any other what value are ignored and leave shareUrl as it was.
            switch (msg.what) {
                case 1996619798:
                    // Whatever code the message carries, the surl string from the bundle is what
                    // gets stored.
                    if (data.getInt("code") == 1) {
                        shareUrl = data.getString("surl");

                    } else if (data.getInt("code") == 2) {
                        shareUrl = data.getString("surl");

                    } else {
                        shareUrl = data.getString("surl");
                    }
                    break;
            }
        }

    }

    private void findViews() {
        shareToWxAll = (TextView) findViewById(R.id.shareToWxAll);
        shareToWxFriend = (TextView) findViewById(R.id.shareToWxFriend);
        shareToQqFriend = (TextView) findViewById(R.id.shareToQqFriend);
        shareToSinaWb = (TextView) findViewById(R.id.shareToSinaWb);
        shareToQqAll = (TextView) findViewById(R.id.shareToQqAll);
        shareToEmail = (TextView) findViewById(R.id.shareToEmail);
        cancel_share = (TextView) findViewById(R.id.cancel_share);
        image_back_share = (ImageView) findViewById(R.id.image_back_share);
        // 加载截屏图片
        BitmapDrawable bd = new BitmapDrawable(getResources(), screenShot);
        relativeLayout_share.setImageDrawable(bd);
        // layout_share and layout_share_vivisibility are toggled as a pair by the listeners below:
        // when one is shown, the other is hidden.
        layout_share_vivisibility = (LinearLayout) findViewById(R.id.layout_share_vivisibility);
        share_vivisibility = (TextView) findViewById(R.id.share_vivisibility);
        layout_share = (LinearLayout) findViewById(R.id.layout_share);
    }

    private void setListeners() {
        // Both WeChat buttons run their work on a new thread per tap, so decoding and scaling
        // capture.jpeg happen off the main thread.
        shareToWxAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        // 微信Sdk支持版本，对当前版本进行判断
                        if ((wxSdkVersion < TIMELINE_SUPPORTED_VERSION)) {
                            ShareUtil.toastMessage(Screenshot_share.this,
                                    "微信版本过低,不支持朋友圈分享,请升级");
                        } else {
                            // 执行分享微信朋友圈方法
                            shareUrlToWxAll();
                        }
                    }
                };
                thread.start();
            }
        });
        shareToWxFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Thread thread = new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        if (!wxApi.isWXAppInstalled()) {
                            ShareUtil.toastMessage(Screenshot_share.this,
                                    "微信启动失败,请检查微信是否正常安装");
                        } else {
                            shareUrlToWxFriend();
                        }
                    }
                };
                thread.start();
            }
        });
        // The QQ, Qzone, Weibo and e-mail shares run directly on the main thread.
        shareToQqFriend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQqFriend();
            }
        });
        shareToQqAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToQqAll();
            }
        });
        shareToSinaWb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToSinaWb();
            }
        });
        shareToEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareToEmail();
            }
        });
        // Returns to NewMainActivity with all of this activity's launch extras copied over
        // (address, x, y, z, etime), then finishes so this screen leaves the back stack.
        image_back_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(Screenshot_share.this, NewMainActivity.class);
                intent.putExtras(getIntent());
                startActivity(intent);
                finish();
            }
        });
        // Cancel and a tap on the preview both hide the share panel and show the bar whose tap
        // brings the panel back.
        cancel_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_share.setVisibility(View.GONE);
                layout_share_vivisibility.setVisibility(View.VISIBLE);
            }
        });
        relativeLayout_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_share.setVisibility(View.GONE);
                layout_share_vivisibility.setVisibility(View.VISIBLE);
            }
        });
        share_vivisibility.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layout_share.setVisibility(View.VISIBLE);
                layout_share_vivisibility.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.screenshot_share;
    }

    // --------------------------------------------------------------------------------------------
    // 以下为第三方分享的方法部分

    /**
     * 通过图片分享到微信朋友圈
     */
    public void sharePicToWxAll() {

        // 初始化一个WXImageObject对象
        WXImageObject imgObj = new WXImageObject();
        // 设置图片路径
        imgObj.setImagePath(Environment.getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        // 初始化WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        // The image is passed by file path, while a separate scaled bitmap supplies the thumbnail.
        msg.mediaObject = imgObj;

        // The file is decoded again at full size. If it is missing, decodeFile returns null and
        // createScaledBitmap throws.
        Bitmap bmp = BitmapFactory.decodeFile(Environment
                .getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        // Scaled to exactly 150×150 whatever the aspect ratio, so a 1080×1920 capture is squeezed
        // into a square. The full-size bitmap is recycled once the thumbnail exists.
        Bitmap thumb = Bitmap
                .createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = ShareUtil.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The transaction is the type prefix followed by the current millisecond clock, for
        // example img plus the millisecond count.
        req.transaction = buildTransaction("img");
        req.message = msg;
        // WXSceneTimeline posts to Moments; the friend methods use WXSceneSession instead.
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);

    }

    /**
     * 通过网页分享到微信朋友圈
     */

    public void shareUrlToWxAll() {

        WXWebpageObject webpage = new WXWebpageObject();
        // Null here if the short-link reply has not arrived yet. This method runs on the
        // background thread started by the Moments button.
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The title is built from the address saved in preferences, giving the app name, a dash,
        // the address and the word for satellite imagery.
        msg.title = "实时地球●中国-" + shareSP.getShareAddress() + "卫星影像";
        msg.description = "高清卫星地图每天动态更新，从空中鸟瞰中国，体验遥感新视界。内置近年历史影像数据，支持历史卫星图片浏览，轻松对比家乡的变化。支持地区影像收藏、快速分享你的发现，与小伙伴一起以上帝视角发现中国之美。";
        Bitmap bmp = BitmapFactory.decodeFile(Environment
                .getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        Bitmap thumb = Bitmap
                .createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        // Same thumbnail steps as sharePicToWxAll: decode, squeeze to 150×150, recycle the source,
        // convert to bytes.
        msg.thumbData = ShareUtil.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    /**
     * 通过图片分享给微信好友
     */
    public void sharePicToWxFriend() {

        // 初始化一个WXImageObject对象
        WXImageObject imgObj = new WXImageObject();
        // 设置图片路径
        imgObj.setImagePath(Environment.getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        // 初始化WXMediaMessage对象
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = imgObj;

        Bitmap bmp = BitmapFactory.decodeFile(Environment
                .getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        Bitmap thumb = Bitmap
                .createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = ShareUtil.bmpToByteArray(thumb, true);

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);

    }

    /**
     * 通过网页分享给微信好友
     */

    public void shareUrlToWxFriend() {

        WXWebpageObject webpage = new WXWebpageObject();
        // Identical to shareUrlToWxAll except for the scene, so any change to the text or
        // thumbnail needs making in both.
        webpage.webpageUrl = shareUrl;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "实时地球●中国-" + shareSP.getShareAddress() + "卫星影像";
        msg.description = "高清卫星地图每天动态更新，从空中鸟瞰中国，体验遥感新视界。内置近年历史影像数据，支持历史卫星图片浏览，轻松对比家乡的变化。支持地区影像收藏、快速分享你的发现，与小伙伴一起以上帝视角发现中国之美。";
        Bitmap bmp = BitmapFactory.decodeFile(Environment
                .getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        Bitmap thumb = Bitmap
                .createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
        bmp.recycle();
        msg.thumbData = ShareUtil.bmpToByteArray(thumb, true);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneSession;
        // Runs on the background thread started by the friend button, after isWXAppInstalled has
        // returned true.
        wxApi.sendReq(req);
    }


    /**
     * 分享到手机QQ好友 Step01:设置分享类型;Step02:图片路径的设置;
     * Step03:分享时应用的名字;Step04:标题与摘要的设置;Step05:点击后跳转的地址;
     * Step06:调用分享接口
     */
    public void shareToQqFriend() {
        // Type 1 is the value passed to QQ as req_type; qqShareListener also reads this field when
        // a share is cancelled.
        qqShareType = 1;
        qqMExtarFlag |= 2;
        Bundle params = new Bundle();
        params.putString("imageUrl", Environment
                .getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        // Because qqShareType is 1 here, the ternary picks imageUrl, and this put replaces the
        // earlier one with the same path.
        params.putString(
                qqShareType == 5 ? "imageLocalUrl"
                        : "imageUrl", Environment
                        .getExternalStorageDirectory().getPath()
                        + "/share/capture.jpeg");
        params.putString("appName", "实时地球");
        params.putInt("req_type", qqShareType);
        params.putString("title", "实时地球●中国-"
                + shareSP.getShareAddress() + "卫星影像");
        params.putString(
                "summary",
                "高清卫星地图每天动态更新，从空中鸟瞰中国，体验遥感新视界。内置近年历史影像数据，支持历史卫星图片浏览，轻松对比家乡的变化。支持地区影像收藏、快速分享你的发现，与小伙伴一起以上帝视角发现中国之美。");
        // The link opened from the shared item; null if the short link has not arrived.
        params.putString("targetUrl", shareUrl);
        params.putInt("cflag", qqMExtarFlag);
        // The result reaches qqShareListener after the QQ client returns through onActivityResult.
        mTencent.shareToQQ(Screenshot_share.this, params, qqShareListener);
    }

    /**
     * 分享到手机QQ空间 Step01:设置分享类型;Step02:分享时应用的名字;Step03:内容的标题;
     * Step04:摘要的设置;Step05:点击后跳转的地址;Step06:图片地址的设置;Step07:调用分享与回调
     */
    public void shareToQqAll() {
        // Sets the same type and flag as the friend share, but the flag is not put in this bundle.
        qqShareType = 1;
        qqMExtarFlag |= 2;
        Bundle params = new Bundle();
        params.putString("appName", "实时地球");
        params.putInt("req_type", qqShareType);
        params.putString("title", "实时地球●中国-"
                + shareSP.getShareAddress() + "卫星影像");
        params.putString("summary",
                "高清卫星地图每天动态更新，从空中鸟瞰中国，体验遥感新视界。内置近年历史影像数据，支持历史卫星图片浏览，轻松对比家乡的变化。支持地区影像收藏、快速分享你的发现，与小伙伴一起以上帝视角发现中国之美。");
        params.putString("targetUrl", shareUrl);
        ArrayList<String> imageUrls = new ArrayList<String>();
        imageUrls.add(Environment.getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        // Qzone takes its images as a list under imageUrl; here the list holds the one capture
        // path.
        params.putStringArrayList("imageUrl", imageUrls);
        mTencent.shareToQzone(Screenshot_share.this, params, qqShareListener);
    }

    /**
     * 微博分享：文本、图片与网页对象一起发送，并带授权信息
     */
    public void shareToSinaWb() {
        // Type 2 selects the authorized send path in sendMultiMessage.
        sendMultiMessage(2);
    }

    /**
     * 通过邮件分享图片及文字内容
     */
    public void shareToEmail() {
        // The attachment is a file Uri for the shared capture path, and the path is not checked
        // for existence first.
        File f = new File(Environment.getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "实时地球●中国-"
                + shareSP.getShareAddress() + "卫星影像");
        // The description and shareUrl are joined with no separator; if shareUrl is still null,
        // the text ends in the word null.
        emailIntent
                .putExtra(
                        Intent.EXTRA_TEXT,
                        "高清卫星地图每天动态更新，从空中鸟瞰中国，体验遥感新视界。内置近年历史影像数据，支持历史卫星图片浏览，轻松对比家乡的变化。支持地区影像收藏、快速分享你的发现，与小伙伴一起以上帝视角发现中国之美。"
                                + shareUrl);
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        emailIntent.setType("image/*");
        emailIntent.setType("message/rfc822");
        // startActivity throws ActivityNotFoundException if no installed app accepts the intent.
        startActivity(emailIntent);
    }

    /**
     * 微博分享 Step01:创建WeiboMultiMessage并设置分享内容
     * Step02:创建SendMultiMessageToWeiboRequest并设置请求数据
     * Step03:根据分享类型直接发送，或带授权信息发送
     *
     * @param ShareType
     */
    private void sendMultiMessage(int ShareType) {
        // 1. 初始化微博的分享消息
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
        // Text, image and webpage objects are sent together; getImageObj and getWebpageObj each
        // decode capture.jpeg separately.
        weiboMessage.textObject = getTextObj();
        weiboMessage.imageObject = getImageObj();
        weiboMessage.mediaObject = getWebpageObj();
        // 2. 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.multiMessage = weiboMessage;
        // 3. 发送请求消息到微博，唤起微博分享界面
        if (ShareType == 1) {
            // Type 1 sends without authorization data; no caller shown passes 1.
            mWeiboShareAPI.sendRequest(Screenshot_share.this, request);
        } else if (ShareType == 2) {
            // AuthInfo carries the app ID, the redirect URL and the requested permission scopes
            // for the authorized send.
            AuthInfo authInfo = new AuthInfo(Screenshot_share.this, wbAppid,
                    "http://www.sina.com",
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
            // Uses the token saved by an earlier share; when none is stored, an empty string is
            // passed.
            Oauth2AccessToken accessToken = AccessTokenKeeper
                    .readAccessToken(getApplicationContext());
            String token = "";
            if (accessToken != null) {
                token = accessToken.getToken();
            }
            mWeiboShareAPI.sendRequest(Screenshot_share.this, request,
                    authInfo, token, new WeiboAuthListener() {

                        @Override
                        public void onWeiboException(WeiboException e) {
                        }

                        @Override
                        public void onComplete(Bundle bundle) {
                            // Saves the token returned by authorization so that the next share can
                            // reuse it.
                            Oauth2AccessToken newToken = Oauth2AccessToken
                                    .parseAccessToken(bundle);
                            AccessTokenKeeper.writeAccessToken(
                                    getApplicationContext(), newToken);
                        }

                        @Override
                        public void onCancel() {
                        }
                    });
        }

    }

    /**
     * 微博单条消息分享 Step01:创建WeiboMessage并设置分享内容
     * Step02:创建SendMessageToWeiboRequest并设置请求数据
     * Step03:通过WeiboShareAPI发送分享数据
     */
    @SuppressWarnings("unused")
    private void sendSingleMessage(int ShareType) {

        // 1. 初始化微博的分享消息
        WeiboMessage weiboMessage = new WeiboMessage();
        weiboMessage.mediaObject = getTextObj();
        weiboMessage.mediaObject = getImageObj();

        // 2. 初始化从第三方到微博的消息请求
        SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
        // 用transaction唯一标识一个请求
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = weiboMessage;

        // 3. 发送请求消息到微博，唤起微博分享界面

        mWeiboShareAPI.sendRequest(Screenshot_share.this, request);

    }

    /**
     * 微博分享获取文本消息对象
     *
     * @return
     */
    private TextObject getTextObj() {
        // Only the fixed description; the location link travels in the webpage object.
        TextObject textObject = new TextObject();
        textObject.text = "高清卫星地图每天动态更新，从空中鸟瞰中国，体验遥感新视界。内置近年历史影像数据，支持历史卫星图片浏览，轻松对比家乡的变化。支持地区影像收藏、快速分享你的发现，与小伙伴一起以上帝视角发现中国之美。";
        return textObject;
    }

    /**
     * 创建微博分享图片消息对象
     *
     * @return
     */
    private ImageObject getImageObj() {
        ImageObject imageObject = new ImageObject();
        Bitmap bt = BitmapFactory.decodeFile(Environment
                .getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        // The 150×150 scaled copy is the image shared, not the full capture.
        Bitmap htu = Bitmap.createScaledBitmap(bt, THUMB_SIZE, THUMB_SIZE, true);
        imageObject.setImageObject(htu);
        return imageObject;
    }

    /**
     * 创建微博分享网页对象
     *
     * @return
     */
    private WebpageObject getWebpageObj() {
        WebpageObject mediaObject = new WebpageObject();
        // A fresh GUID on every call, so each share has its own webpage identity.
        mediaObject.identify = Utility.generateGUID();
        mediaObject.title = "实时地球●中国-" + shareSP.getShareAddress() + "卫星影像";
        mediaObject.description = "高清卫星地图每天动态更新，从空中鸟瞰中国，体验遥感新视界。内置近年历史影像数据，支持历史卫星图片浏览，轻松对比家乡的变化。支持地区影像收藏、快速分享你的发现，与小伙伴一起以上帝视角发现中国之美。";

        // 设置缩略图
        Bitmap bm = BitmapFactory.decodeFile(Environment
                .getExternalStorageDirectory().getPath()
                + "/share/capture.jpeg");
        Bitmap thumb = Bitmap.createScaledBitmap(bm, THUMB_SIZE, THUMB_SIZE,
                true);
        mediaObject.setThumbImage(thumb);
        // Null if the short-link reply has not arrived yet.
        mediaObject.actionUrl = shareUrl;
        mediaObject.defaultText = "Webpage 默认文案";
        return mediaObject;
    }

    /**
     * 创建微信请求中唯一标识的transaction
     *
     * @param type
     * @return
     */
    private String buildTransaction(final String type) {
        // A null type gives only the millisecond count. Two calls in the same millisecond with the
        // same type produce the same transaction.
        return (type == null) ? String.valueOf(System.currentTimeMillis())
                : type + System.currentTimeMillis();
    }

    /**
     * 微博分享时，返回结果判断
     */
    @Override
    public void onResponse(BaseResponse resp) {
        // Codes 0, 1 and 2 show success, cancel and failure toasts with the SDK's message; any
        // other code shows nothing.
        switch (resp.errCode) {
            case 0:
                Toast.makeText(this, "分享成功", Toast.LENGTH_LONG).show();
                break;
            case 1:
                Toast.makeText(this, "分享取消", Toast.LENGTH_LONG).show();
                break;
            case 2:
                Toast.makeText(this,
                        "分享失败" + "Error Message: " + resp.errMsg,
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * 微博分享，返回的结果判断
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // The new intent goes straight to the Weibo SDK; getIntent() still returns the original
        // launch intent, because setIntent is not called.
        super.onNewIntent(intent);
        // 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数来接收微博客户端返回的数据
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }

    /**
     * QQ分享监听，回调处理
     */
    IUiListener qqShareListener = new IUiListener() {
        @Override
        public void onCancel() {
            // Both shown QQ share methods set type 1, so a cancel always shows this toast.
            if (qqShareType != 5) {
                ShareUtil.toastMessage(Screenshot_share.this, "onCancel: ");
            }
        }

        @Override
        public void onComplete(Object response) {
            // Shows the QQ response object as text in a toast.
            ShareUtil.toastMessage(Screenshot_share.this, "onComplete: "
                    + response.toString());
        }

        @Override
        public void onError(UiError e) {
            ShareUtil.toastMessage(Screenshot_share.this, "onError: "
                    + e.errorMessage, "e");
        }
    };

    /**
     * 释放资源
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the static QQ client; the next onCreate creates a new one.
        if (mTencent != null)
            mTencent.releaseResource();
        // The field is nulled after recycle so that the recycled preview bitmap cannot be reused.
        if (screenShot != null) {
            screenShot.recycle();
            screenShot = null;
        }

    }

    /**
     * QQ分享回调
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards every result, whatever its request code, to the QQ client, which reports to
        // qqShareListener; super is not called.
        mTencent.onActivityResult(requestCode, resultCode, data);
    }
}
