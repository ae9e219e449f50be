/*
 * Sends the discovery, comment, like and profile calls, queuing each one on a single shared Volley
 * queue. Calls made while logged in need a service ticket for their API. Tickets are cached in a
 * map keyed by API path, and a missing ticket triggers getST, which fetches one and then sends the
 * request from a callback. login posts the stored credentials, saves the returned TGT and empties
 * the ticket cache. checkLogin, run by the constructor, derives isLogin and the session cookie
 * header from preferences. The avatar upload uses xUtils' HttpUtils instead of the Volley queue.
 */
package com.alrelia.todaychina.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.alrelia.mapapi.utils.LogUtils;
import com.alrelia.todaychina.MyApplication;
import com.alrelia.todaychina.activity.LoginActivity;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 发现、评论和用户资料相关的 web api
 */
public class DiscoveryServiceImpl implements DiscoveryService
{
    /**
     * Used to build the queue, show toasts and start the login screen.
     */
    Context mContext;

    RequestQueue mQueue;

    CustomResponseListener defaultListener;

    String host;

    UserSharedPrefs userSharedPrefs;

    /**
     * Service tickets keyed by API path such as "discovery/listComment"; login and checkLogin
     * empty it whenever they set a new TGT.
     */
    Map<String, String> tickets = new HashMap<String, String>();

    /**
     * Location header of the last successful login, used as the URL that getST posts to; null or
     * empty means logged out.
     */
    String TGT;
    /**
     * Last timestamp handed out by getTimeSecond.
     */
    long currentTime;
    boolean isLogin;
    String sessionId;
    /**
     * Headers returned by every MyJsonObjectRequest; the same map instance is shared, so
     * checkLogin's Cookie update is seen by each request that reads it afterwards.
     */
    Map<String, String> headers = new HashMap<String, String>();
    String XUserAgent;

    public DiscoveryServiceImpl(Context context)
    {
        mContext = context;
        mQueue = Volley.newRequestQueue(mContext);
        defaultListener = new CustomResponseListener();

        host = "http://api.mapservice.example/v1/";
        // Only this later assignment takes effect; API paths are appended directly, so host must
        // end with a slash.
        host = "http://testapi.mapservice.example:8088/v1/";
        userSharedPrefs = new UserSharedPrefs(mContext);
        // Read once from the application object and sent both as a Volley header and on the avatar
        // upload.
        XUserAgent =  ((MyApplication)mContext.getApplicationContext()).get("XUserAgent");
        headers.put("XUserAgent", XUserAgent);

        // Loads the stored TGT and session id so isLogin and the Cookie header hold before the
        // first call.
        checkLogin();
    }

    /**
     * 用 TGT 换取指定接口的 service ticket，成功后存入 tickets 并执行 runnable；
     * a refused ticket logs in again first, and with no reply at all the runnable runs once
     * without a ticket.
     */
    private void getST(final String apiName, final Runnable runnable)
    {
        // The TGT itself is the URL posted to; the body's service parameter names the API the
        // ticket is for.
        StringRequest request = new StringRequest(Request.Method.POST, TGT,
                new Response.Listener<String>()
                {
                    @Override
                    public void onResponse(String response)
                    {
                        // The raw response body is the ticket; it is stored before the callback
                        // runs so the callback's tickets.get finds it.
                        tickets.put(apiName, response);
                        if (runnable != null)
                            runnable.run();
                    }
                }, new Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {

                // A non-null networkResponse means the server did answer but refused; after a
                // fresh login this calls getST again with the same API and callback.
                if (error.networkResponse != null)
                {
                    Toast.makeText(mContext, "正在重新登录", Toast.LENGTH_SHORT).show();
                    login(new Response.Listener<String>()
                    {
                        @Override
                        public void onResponse(String response)
                        {
                            LogUtils.d("登录成功");
                            getST(apiName, runnable);
                        }
                    });

                    LogUtils.d(new String(error.networkResponse.data));
                } else
                {
                    // No reply reached the device, so no re-login is tried and the callback sends
                    // its request with whatever tickets holds for apiName.
                    runnable.run();
                }
                error.printStackTrace();
            }
        }
        )
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> params = new HashMap<String, String>();
                // The service value is the full API URL, for example host + "discovery/addLike".
                params.put("service", host + apiName);
                return params;
            }
        };
        mQueue.add(request);
    }

    @Override
    public void getLastTopics(CustomResponseListener listener)
    {
        // Uses the current time as the cutoff, so this asks for the newest ten topics.
        getTenTopicsBefore(getTimeSecond(), listener);
    }

    /**
     * Posts the stored username and password to the ticket server. parseNetworkResponse runs
     * before the listener, so the new TGT is already set when getST's retry runs.
     */
    public void login(Response.Listener<String> listener)
    {
        StringRequest loginRequest = new StringRequest(Request.Method.POST,
                "https://test.ssoserver.example/cas/v1/tickets", listener, null)
        {
            @Override
            protected Map<String, String> getParams() throws AuthFailureError
            {
                Map<String, String> map = new HashMap<String, String>();
                String name = userSharedPrefs.getUsername();
                String pw = userSharedPrefs.getPassword();
                map.put("username", name);
                map.put("password", pw);
                return map;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response)
            {
                // Only statuses below 300 carry a TGT; it is persisted so a later checkLogin
                // agrees with it, and old tickets are dropped because they came from the previous
                // TGT.
                if (response.statusCode < 300)
                {
                    Map<String, String> map = response.headers;
                    DiscoveryServiceImpl.this.TGT = map.get("Location");
                    userSharedPrefs.openEditor();
                    userSharedPrefs.setTGT(TGT);
                    userSharedPrefs.closeEditor();
                    tickets.clear();
                }
                // Still parses the body as a plain string so the caller's listener fires.
                return super.parseNetworkResponse(response);
            }
        };
        mQueue.add(loginRequest);
    }

    @Override
    public void getTenTopicsBefore(final long time, final CustomResponseListener listener)
    {

        // Three paths: a cached ticket is appended and the request is sent below; logged in
        // without a ticket, getST sends it from its callback; logged out, the request goes without
        // a ticket. With time 5000 the query ends "limit=10&time=5000".
        String url = host + "discovery/listDiscovery";
        if (isLogin())
        {
            String ticket = tickets.get("discovery/listDiscovery");
            if (ticket != null)
            {
                url += "?ticket=" + ticket + "&scanType=0&hasContext=0&limit=10&time=" + time;
            } else
            {
                getST("discovery/listDiscovery", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String apiName = "discovery/listDiscovery";

                        String ticket = tickets.get(apiName);
                        String url = host + apiName + "?ticket=" + ticket + "&scanType=0&hasContext=0&limit=10&time=" + time;
                        LogUtils.d(url);
                        MyJsonObjectRequest listDiscoveryRequest = new MyJsonObjectRequest(url, listener);
                        listDiscoveryRequest.send();
                    }
                });

                // Without this return the request would also go out below, without a ticket,
                // before getST completes.
                return;
            }

        } else
        {
            url += "?scanType=0&hasContext=0&limit=10&time=" + time;
        }

        LogUtils.d(url);

        MyJsonObjectRequest listDiscoveryRequest = new MyJsonObjectRequest(url, listener);
        listDiscoveryRequest.send();
    }

    @Override
    public void getLastComments(String topicId, CustomResponseListener listener)
    {
        getCommentsBefore(topicId, getTimeSecond(), listener);
    }

    @Override
    public void getCommentsBefore(final String topicId, final long time, final CustomResponseListener listener)
    {
        // Same three-path pattern as the topic list, with hasContext=1 and relativeId set to the
        // topic whose comments are wanted.
        String url = host + "discovery/listComment";
        if (isLogin())
        {
            String ticket = tickets.get("discovery/listComment");
            if (ticket != null)
            {
                url += "?ticket=" + ticket
                        + "&scanType=0&limit=10&hasContext=1&relativeId=" + topicId +
                        "&time=" + time;
            } else
            {
                getST("discovery/listComment", new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String apiName = "discovery/listComment";
                        String ticket = tickets.get(apiName);

                        String url = host + apiName + "?ticket=" + ticket + "&scanType=0&limit=10" +
                                "&hasContext=1&relativeId=" + topicId + "&time=" +
                                time;
                        MyJsonObjectRequest listCommentRequest = new MyJsonObjectRequest(url, listener);
                        listCommentRequest.send();
                    }
                });

                return;
            }
        } else
        {
            // Rebuilds the whole URL from host; the result equals appending to the url set above.
            url = host + "discovery/listComment?scanType=0&limit=10&hasContext=1" +
                    "&relativeId=" + topicId + "&time=" + time;
        }

        MyJsonObjectRequest getCommentRequest = new MyJsonObjectRequest(url, listener);
        getCommentRequest.send();
    }

    /**
     * Unlike the list calls, a logged-out user is sent to the login screen and nothing is
     * requested.
     */
    @Override
    public void addComment(final String topicId, final String content, final CustomResponseListener listener)
    {
        String url = host + "discovery/addComment";
        if (isLogin())
        {
            String ticket = tickets.get("discovery/addComment");
            if (ticket != null)
            {
                url += "?ticket=" + ticket + "&relativeId=" + topicId +
                        "&comment=" + content;
            } else
            {
                getST("discovery/addComment",
                        new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                String apiName = "discovery/addComment";
                                String ticket = tickets.get(apiName);

                                String url = host + apiName + "?ticket="
                                        + ticket + "&relativeId=" + topicId +
                                        "&comment=" + content;

                                MyJsonObjectRequest addCommentRequest = new MyJsonObjectRequest(url, listener);
                                addCommentRequest.send();
                            }
                        });

                return;
            }
        } else
        {
            startLoginActivity();
            return;
        }
        MyJsonObjectRequest addCommentRequest = new MyJsonObjectRequest(url, listener);
        addCommentRequest.send();
    }

    @Override
    public void setLike(final String topicId, boolean isLike, final CustomResponseListener listener)
    {
        String url = host;
        String apiName;
        // The flag picks the API, and because tickets are keyed by API, it also picks which cached
        // ticket is used.
        if (isLike)
        {
            apiName = "discovery/addLike";
        } else
        {
            apiName = "discovery/deleteLike";
        }
        url += apiName;

        if (isLogin())
        {
            String ticket = tickets.get(apiName);
            if (ticket != null)
            {
                // relativeType is always 1 here.
                url += "?ticket=" + ticket
                        + "&relativeId=" + topicId + "&relativeType=1";
            } else
            {
                getST(apiName, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String ticket = tickets.get(apiName);
                        String url = host + apiName + "?ticket=" + ticket
                                + "&relativeId=" + topicId + "&relativeType=1";

                        MyJsonObjectRequest likeRequest = new MyJsonObjectRequest(url, listener);
                        likeRequest.send();
                    }
                });

                return;
            }
        } else
        {
            startLoginActivity();
            return;
        }
        MyJsonObjectRequest likeRequest = new MyJsonObjectRequest(url, listener);
        likeRequest.send();
    }

    @Override
    public void modifyNickname(final String nickName, final CustomResponseListener listener)
    {
        // Same ticket handling as the other calls, with the two branches written in the opposite
        // order.
        String apiName = "user/editNickname";
        String url = host + apiName;
        if (isLogin())
        {
            String ticket = tickets.get(apiName);
            if (ticket == null)
            {
                getST(apiName, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String apiName = "user/editNickname";
                        String ticket = tickets.get(apiName);
                        // Uri.encode percent-encodes the nickname, so non-ASCII text and reserved
                        // characters such as & stay inside one parameter.
                        String url = host + apiName + "?ticket=" + ticket + "&nickname=" + Uri.encode(nickName);
                        LogUtils.d(url);

                        MyJsonObjectRequest modifyNickNameRequest = new MyJsonObjectRequest(url, listener);
                        modifyNickNameRequest.send();
                    }
                });
            } else
            {
                url += "?ticket=" + ticket + "&nickname=" + Uri.encode(nickName);
                LogUtils.d(url);

                MyJsonObjectRequest modifyNickNameRequest = new MyJsonObjectRequest(url, listener);
                modifyNickNameRequest.send();
            }
        } else
        {
            startLoginActivity();
        }
    }

    @Override
    public void modifySex(final int sex, final CustomResponseListener listener)
    {
        String apiName = "user/editSex";
        String url = host + apiName;
        if (isLogin())
        {
            String ticket = tickets.get(apiName);
            if (ticket == null)
            {
                getST(apiName, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        String apiName = "user/editSex";
                        String ticket = tickets.get(apiName);
                        // The sex code is sent as a plain integer with no range check.
                        String url = host + apiName + "?ticket=" + ticket + "&sex=" + sex;
                        LogUtils.d(url);

                        MyJsonObjectRequest modifySexRequest = new MyJsonObjectRequest(url, listener);
                        modifySexRequest.send();
                    }
                });
            } else
            {
                url += "?ticket=" + ticket + "&sex=" + sex;
                LogUtils.d(url);

                MyJsonObjectRequest modifySexRequest = new MyJsonObjectRequest(url, listener);
                modifySexRequest.send();
            }
        } else
        {
            startLoginActivity();
        }
    }

    /**
     * 更改头像
     */

    @Override
    public void modifyAvatar(final File bitmapFile, final CustomResponseListener listener)
    {
        // url is final because the upload callback below does not rebuild it.
        String apiName = "user/editPic";
        final String url = host + apiName;
        if (isLogin())
        {
            String ticket = tickets.get(apiName);
            if (ticket == null)
            {
                getST(apiName, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Calls itself again once getST returns; if tickets now holds a ticket,
                        // the upload path below runs.
                        modifyAvatar(bitmapFile, listener);
                    }
                });

                return;
            }

            // The file goes as a multipart body through HttpUtils. The ticket is a body field, not
            // a query parameter, and only XUserAgent is set, not the session Cookie.
            HttpUtils httpUtils = new HttpUtils();
            RequestParams params = new RequestParams();

            params.addHeader("XUserAgent", XUserAgent);
            params.addBodyParameter("ticket", ticket);
            LogUtils.d(url);
            params.addBodyParameter("upload", bitmapFile);

            httpUtils.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>()
            {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo)
                {
                    try
                    {
                        LogUtils.d(responseInfo.result);
                        // Passes the result to the same listener the Volley calls use; a body that
                        // is not JSON reaches onErrorResponse as the wrapped parse exception.
                        listener.onResponse(new JSONObject(responseInfo.result));

                    } catch (Exception e)
                    {
                        e.printStackTrace();
                        listener.onErrorResponse(new VolleyError(e));
                    }
                }

                @Override
                public void onFailure(HttpException e, String s)
                {
                    e.printStackTrace();
                    LogUtils.d(e.getMessage() + " " + s + " code:" + e.getExceptionCode());
                    // Wraps xUtils' failure text in a VolleyError so callers handle both
                    // transports alike.
                    listener.onErrorResponse(new VolleyError(s));
                }
            });
        } else
        {
            startLoginActivity();
        }
    }

    /**
     * Reflects the last checkLogin only; login changes TGT but does not update this flag.
     */
    public boolean isLogin()
    {
        return isLogin;
    }

    /**
     * Re-reads the TGT and returns true when it differs from the held one or none was held. For
     * example, held "A" and stored "B" leave TGT "B", tickets empty, and true returned. The
     * session id is re-read every time.
     */
    public boolean checkLogin()
    {
        boolean isChange = false;
        if (TGT == null || !TGT.equals(userSharedPrefs.getTGT()))
        {
            TGT = userSharedPrefs.getTGT();
            tickets.clear();
            isChange = true;
        }

        if (TGT == null || TGT.equals(""))
        {
            isLogin = false;
        } else
        {
            isLogin = true;
        }
        sessionId = userSharedPrefs.getSessionId();
        headers.put("Cookie", "JSESSIONID=" + sessionId);

        return isChange;
    }

    public void startLoginActivity()
    {
        Intent intent = new Intent(mContext, LoginActivity.class);
        mContext.startActivity(intent);
    }

    /**
     * @return 当前时间的毫秒数，距上次更新不超过 5 毫秒时返回上次的值
     */
    public long getTimeSecond()
    {
        // With currentTime 1000, a clock of 1003 returns 1000, while 1006 stores and returns a
        // fresh reading; the clock is read twice, so the stored value can be slightly later than
        // the one tested.
        if ((System.currentTimeMillis() - currentTime) > 5)
        {
            currentTime = System.currentTimeMillis();
        }
        return currentTime;
    }

    /**
     * JSON request with every parameter in the URL that always carries the shared headers and
     * fails without retrying.
     */
    class MyJsonObjectRequest extends JsonObjectRequest
    {

        public MyJsonObjectRequest(String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener)
        {
            super(url, listener, errorListener);
            init();
        }

        public MyJsonObjectRequest(String url, CustomResponseListener customResponseListener)
        {
            // The custom listener is passed as both the success and the error listener, so it
            // receives either outcome.
            super(url, customResponseListener, customResponseListener);
            init();
            LogUtils.d(url);
        }

        private void init()
        {
            // 5 second timeout and zero retries, so a slow call fails once instead of being
            // resent; the 2F backoff multiplier has no effect without retries.
            setRetryPolicy(
                    new DefaultRetryPolicy(5 * 1000,
                            0,
                            2F));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError
        {
            // Returns the shared map holding XUserAgent and the JSESSIONID cookie, not a copy.
            return headers;
        }

        public void send()
        {
            // Queues on the outer class's shared queue.
            mQueue.add(this);
        }

    }

    /**
     * The listener created once in the constructor, for callers that do not need their own.
     */
    public CustomResponseListener getDefaultListener()
    {
        return defaultListener;
    }
}
