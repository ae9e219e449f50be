/*
 * Manages the app's user account by sending HTTP requests with the xUtils HttpUtils client and
 * reporting each outcome to a caller-supplied Handler as a Message whose Bundle holds "code" and
 * "message". Login is a chain: doLogin stores the ticket-granting ticket URL, getUserMessage uses
 * it to get a service ticket, fetches the profile, saves it in UserSharedPrefs and downloads the
 * avatar before reporting success. Logout deletes that same ticket and clears the prefs. The
 * remaining methods cover password recovery, code checks, registration and feedback, and attach a
 * shared X-User-Agent header built once by the constructor.
 */
package com.alrelia.todaychina;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.alrelia.todaychina.config.HttpCode;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountCallback {
	/**
	 * Preferences wrapper used by the asynchronous callbacks, which run after the calling method
	 * has returned; writes are wrapped in openEditor/closeEditor pairs.
	 */
	private UserSharedPrefs sp_user;
	private Context mContext;
	private String TAG = "AccountCallback";
	/**
	 * These three are static, so they are filled by the first constructor call in the process and
	 * reused by every later instance.
	 */
	private static int curVersionCode = 1;
	private static String XUserAgent = null;
	private static String deviceId;

	public AccountCallback(Context ctx) {
		mContext = ctx;
		sp_user = new UserSharedPrefs(ctx);
		// The header is built once; later instances skip the package and telephony lookups.
		if (XUserAgent == null) {
			PackageInfo pInfo;
			try {
				pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				curVersionCode = pInfo.versionCode;
				TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
				StringBuilder builder = new StringBuilder();
				// Gives a header such as "12/android/9/ModelX/<device id>": version code,
				// platform, OS release, device model and device id joined by slashes.
				builder.append(curVersionCode).append("/android");
				builder.append("/" + Build.VERSION.RELEASE);
				builder.append("/" + Build.MODEL);
				builder.append("/" + deviceId);
				XUserAgent = builder.toString();
			} catch (PackageManager.NameNotFoundException e) {
				// XUserAgent stays null here, so the next constructor call tries again, and
				// requests sent before that carry a null X-User-Agent value.
				curVersionCode = 999;
			}
		}
	}

	public void doLogin(RequestParams params, final Handler handler) {
		String url = "https://pc.example/cas/v1/tickets";
		HttpUtils http = new HttpUtils();
		// doLogin itself sends no success message; on success control passes to getUserMessage,
		// which reports the final result.
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The ticket-granting ticket URL is returned in the Location header
				String TGT = responseInfo.getHeaders("Location")[0].getValue();

				// The TGT must be saved before getUserMessage runs, because that method reads it
				// back from the prefs rather than taking it as an argument.
				sp_user.openEditor();
				sp_user.setTGT(TGT);
				sp_user.closeEditor();

				getUserMessage(handler);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				// An HttpCode.INVALID_REQUEST response is treated as rejected credentials (code
				// 0); an exception code of 0 gets the network-connection message, and anything
				// else a generic communication error, both with code 2.
				if (code == HttpCode.INVALID_REQUEST) {
					bundle.putInt("code", 0);
					bundle.putString("message", "登录失败,账号或密码错误");
				} else if (code == 0) {
					bundle.putInt("code", 2);
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putInt("code", 2);
					bundle.putString("message", "登录失败,通讯错误");
				}
				Message m = new Message();
				// The same what value is used by login, logout and the user-info step, so one
				// handler case receives every result of the login flow.
				m.what = 1996619777;
				m.setData(bundle);
				handler.sendMessage(m);
				Log.e(TAG, "登录失败,通信错误");
			}
		});

	}

	public void logout(final Handler handler) {
		sp_user.openEditor();
		// The stored TGT is a full URL and is itself the target of the DELETE request.
		String url = sp_user.getTGT();
		sp_user.closeEditor();
		HttpUtils http = new HttpUtils();

		http.send(HttpRequest.HttpMethod.DELETE, url, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e(TAG, responseInfo.result);
				Bundle bundle = new Bundle();

				sp_user.openEditor();
				// Clearing first and then writing hasLogin=false leaves the flag explicitly false
				// instead of merely absent.
				sp_user.doClear();
				sp_user.setHasLogin(false);
				sp_user.closeEditor();

				bundle.putInt("code", 1);
				bundle.putString("message", "注销登录成功");
				Message m = new Message();
				m.what = 1996619777;
				m.setData(bundle);
				handler.sendMessage(m);

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "通讯错误,注销登录失败");
				}
				bundle.putInt("code", 2);
				Message m = new Message();
				m.what = 1996619777;
				m.setData(bundle);
				handler.sendMessage(m);
			}
		});
	}

	public void getUserMessage(final Handler handler) {
		// This URL is sent as the "service" body parameter; the POST itself goes to the TGT
		// location.
		String url = "http://api.example:8088/v1/user/getUserinfo";
		sp_user.openEditor();
		String location = sp_user.getTGT();
		sp_user.closeEditor();
		RequestParams params = new RequestParams();
		params.addBodyParameter("service", url);

		HttpUtils http = new HttpUtils();
		// Posting the service name to the TGT URL returns a service ticket as the plain response
		// body, used as ST below.
		http.send(HttpRequest.HttpMethod.POST, location, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				String ST = responseInfo.result;

				RequestParams params = new RequestParams();
				// The service ticket goes in the query string, so the profile GET works only after
				// the TGT POST has succeeded.
				params.addQueryStringParameter("ticket", ST);
				params.addHeader("X-User-Agent", XUserAgent);
				params.addHeader("Timestamp", "" + System.currentTimeMillis());

				String messageUrl = "http://api.example:8088/v1/user/getUserinfo?";
				HttpUtils http = new HttpUtils();
				http.send(HttpRequest.HttpMethod.GET, messageUrl, params, new RequestCallBack<String>() {

					@Override
					public void onFailure(HttpException error, String message) {
						int code = error.getExceptionCode();
						Bundle bundle = new Bundle();
						if (code == 0) {
							bundle.putString("message", "网络错误,请检查您的网络连接");
						} else {
							bundle.putString("message", "登陆失败,获取用户信息失败");
						}
						bundle.putInt("code", 2);
						Message msg = new Message();
						msg.what = 1996619777;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						Log.e(TAG, responseInfo.result);
						try {
							JSONObject json = new JSONObject(responseInfo.result);
							// "attributes" is read as a string and parsed again, so it may hold
							// either a nested object or JSON encoded as a string.
							JSONObject attributes = new JSONObject(json.getString("attributes"));

							sp_user.openEditor();
							sp_user.setUserId(attributes.getString("id"));
							sp_user.setHasLogin(true);
							sp_user.setUsername(attributes.getString("username").trim());
							sp_user.setUserPhone(attributes.getString("userphone").trim());
							sp_user.setUserEmail(attributes.getString("useremail").trim());
							// A non-numeric sex value throws NumberFormatException, which the
							// catch below routes to the failure path like bad JSON.
							sp_user.setSex(Integer.valueOf(attributes.getString("sex").trim()));
							sp_user.setUserNickname(json.getString("nickname").trim());
							sp_user.setUser_picture(json.getString("picurl").trim());
							sp_user.closeEditor();

							// Download the avatar to local storage, then report login success
							new Thread() {
								@Override
								public void run() {
									// The download runs on a new thread so the blocking
									// HttpURLConnection call is kept off the thread that delivers
									// the xUtils callback.
									try {
										String urlPath = sp_user.getUser_picture();
										URL url = new URL(urlPath);
										HttpURLConnection conn = (HttpURLConnection) url.openConnection();
										conn.setConnectTimeout(6000);
										// Any status other than 200 throws here; the catch below
										// skips the download and the stored picture stays the
										// remote URL.
										if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
											throw new RuntimeException("请求url失败");
										}
										InputStream input = conn.getInputStream();
										String[] filename = sp_user.getUser_picture().split("[/]");
										String picname = filename[filename.length - 1];
										Log.e("image_size", String.valueOf(input.available()));

										String downFile = Environment.getExternalStorageDirectory() + "/avatar/";
										File Download = new File(downFile);
										if (!Download.exists()) {
											Download.mkdirs();
										}
										File imageFile = new File(Environment.getExternalStorageDirectory() + "/avatar/",
												picname);

										byte[] data = readInputStream(input);

										FileOutputStream outStream = new FileOutputStream(imageFile);
										outStream.write(data);
										outStream.close();

										sp_user.openEditor();
										// Once the file is written, the stored picture value
										// switches from the remote URL to the local path, so later
										// reads get the saved file.
										sp_user.setUser_picture(Environment.getExternalStorageDirectory() + "/avatar/"
												+ picname);
										sp_user.closeEditor();
									} catch (Exception e) {
										e.printStackTrace();
									}
									// This runs after the try/catch whatever happened to the
									// avatar, so login success is reported even when the download
									// fails.
									Bundle bundle = new Bundle();
									bundle.putInt("code", 1);
									bundle.putString("message", "登陆成功");
									Message msg = new Message();
									msg.what = 1996619777;
									msg.setData(bundle);
									handler.sendMessage(msg);
								};
							}.start();
						} catch (JSONException | NumberFormatException e) {
							e.printStackTrace();
							// Calling onFailure with the response status code, for example 200,
							// gives a non-zero exception code, so the user sees the user-info
							// failure message with code 2 rather than the network one.
							onFailure(new HttpException(responseInfo.statusCode, e.getMessage(), e), e.getMessage());
						}
					}
				});

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "登陆失败,获取用户信息失败");
				}
				bundle.putInt("code", 2);
				Message msg0 = new Message();
				msg0.what = 1996619777;
				msg0.setData(bundle);
				handler.sendMessage(msg0);

			}
		});
	};

	public void forgotPsdSendPhone(RequestParams params, final Handler handler) {
		String url = "http://pc.example/usercenter/forgetLoginPassword_sendMessage?";
		HttpUtils http = new HttpUtils();
		params.addHeader("X-User-Agent", XUserAgent);
		params.addHeader("Timestamp", "" + System.currentTimeMillis());
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e(TAG, responseInfo.result);
				try {
					// Scans every Set-Cookie header and saves the JSESSIONID value, so later
					// password-recovery steps can reuse the session.
					for (Header tempHeader : responseInfo.getAllHeaders()) {
						if (tempHeader.getName() != null && tempHeader.getName().equals("Set-Cookie")) {
							String cookieValueStr = tempHeader.getValue();
							int start = cookieValueStr.indexOf("JSESSIONID=");
							if (start >= 0) {
								int end = cookieValueStr.indexOf(";", start);
								if (end < 0) {
									end = cookieValueStr.length();
								}
								// "JSESSIONID=" is 11 characters long, so for "JSESSIONID=abc;
								// Path=/" start is 0, end is 14 and the saved id is "abc".
								String jsessionId = cookieValueStr.substring(start + 11, end);
								sp_user.openEditor();
								sp_user.setSessionId(jsessionId);
								sp_user.closeEditor();
							}
						}
					}

					JSONObject json = new JSONObject(responseInfo.result);
					Bundle bundle = new Bundle();

					// Unlike the login flow, code and message come straight from the server's
					// JSON, so their values follow the server's rules.
					bundle.putInt("code", json.getInt("code"));
					bundle.putString("message", json.getString("message"));

					Message msg = new Message();
					msg.what = 1996619783;
					msg.setData(bundle);
					handler.sendMessage(msg);

				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(new HttpException(responseInfo.statusCode, e.getMessage(), e), e.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e(TAG, "验证码发送失败,通信错误");
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "验证码发送失败,通讯错误");
				}
				bundle.putInt("code", 2);
				Message m = new Message();
				m.what = 1996619783;
				m.setData(bundle);
				handler.sendMessage(m);
			}
		});
	}

	public void forgotPsdSendEmail(RequestParams params, final Handler handler) {
		// Same cookie handling and reply format as forgotPsdSendPhone; only the endpoint and the
		// what value differ.
		String url = "http://pc.example/usercenter/forgetLoginPassword_sendMessage_email.htm?";
		HttpUtils http = new HttpUtils();
		params.addHeader("X-User-Agent", XUserAgent);
		params.addHeader("Timestamp", "" + System.currentTimeMillis());
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e(TAG, responseInfo.result);
				try {
					for (Header tempHeader : responseInfo.getAllHeaders()) {
						if (tempHeader.getName() != null && tempHeader.getName().equals("Set-Cookie")) {
							String cookieValueStr = tempHeader.getValue();
							int start = cookieValueStr.indexOf("JSESSIONID=");
							if (start >= 0) {
								int end = cookieValueStr.indexOf(";", start);
								if (end < 0) {
									end = cookieValueStr.length();
								}
								String jsessionId = cookieValueStr.substring(start + 11, end);
								sp_user.openEditor();
								sp_user.setSessionId(jsessionId);
								sp_user.closeEditor();
							}
						}
					}

					JSONObject json = new JSONObject(responseInfo.result);
					Bundle bundle = new Bundle();

					bundle.putInt("code", json.getInt("code"));
					bundle.putString("message", json.getString("message"));
					Message msg = new Message();
					msg.what = 1996619784;
					msg.setData(bundle);
					handler.sendMessage(msg);

				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(new HttpException(responseInfo.statusCode, e.getMessage(), e), e.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				Log.e(TAG, "验证码发送失败,通信错误");
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "验证码发送失败,通讯错误");
				}
				bundle.putInt("code", 2);
				Message m = new Message();
				m.what = 1996619784;
				m.setData(bundle);
				handler.sendMessage(m);
			}
		});
	}

	/**
	 * The caller chooses the URL, so this one method serves any endpoint that replies with a
	 * code/message JSON object.
	 */
	public void codeCheck(RequestParams params, String url, final Handler handler) {
		HttpUtils http = new HttpUtils();
		params.addHeader("X-User-Agent", XUserAgent);
		params.addHeader("Timestamp", "" + System.currentTimeMillis());
		http.send(HttpRequest.HttpMethod.GET, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e(TAG, responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					Bundle bundle = new Bundle();
					bundle.putInt("code", json.getInt("code"));
					bundle.putString("message", json.getString("message"));

					Message msg = new Message();
					msg.what = 1996619793;
					msg.setData(bundle);
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(new HttpException(responseInfo.statusCode, e.getMessage(), e), e.getMessage());
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "通讯错误,验证码验证失败");
				}
				bundle.putInt("code", 2);
				Message m = new Message();
				m.what = 1996619793;
				m.setData(bundle);
				handler.sendMessage(m);
			}
		});
	}

	/**
	 * Sent as a POST to a caller-chosen URL; the reply is handled the same way as in codeCheck,
	 * with its own what value.
	 */
	public void setNewPwd(RequestParams params, String url, final Handler handler) {
		HttpUtils http = new HttpUtils();
		params.addHeader("X-User-Agent", XUserAgent);
		params.addHeader("Timestamp", "" + System.currentTimeMillis());
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e(TAG, responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					Bundle bundle = new Bundle();
					bundle.putInt("code", json.getInt("code"));
					bundle.putString("message", json.getString("message"));

					Message msg = new Message();
					msg.what = 1996619794;
					msg.setData(bundle);
					handler.sendMessage(msg);
				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(new HttpException(responseInfo.statusCode, e.getMessage(), e), e.getMessage());
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "通讯错误,密码修改失败");
				}
				bundle.putInt("code", 2);
				Message m = new Message();
				m.what = 1996619794;
				m.setData(bundle);
				handler.sendMessage(m);
			}
		});
	}

	public void registSubmit(RequestParams params, final Handler handler) {
		String url = "https://pc.example/usercenter/oleuserRegister?";
		HttpUtils http = new HttpUtils();
		params.addHeader("X-User-Agent", XUserAgent);
		params.addHeader("Timestamp", "" + System.currentTimeMillis());
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				Log.e(TAG, responseInfo.result);
				try {
					JSONObject json = new JSONObject(responseInfo.result);
					Bundle bundle = new Bundle();
					// On code 1 the registered username is taken from the nested session_userinfo
					// JSON string and trimmed.
					if (json.getInt("code") == 1) {
						bundle.putInt("code", 1);
						bundle.putString("username",
								new JSONObject(json.getString("session_userinfo")).getString("username").trim());
						Log.e(TAG, "注册成功");
					} else if (json.getInt("code") == 0) {
						bundle.putInt("code", 0);
						Log.e(TAG, "注册失败：" + json.getString("message"));
					}
					// A server code other than 1 or 0 leaves "code" out of the bundle, so the
					// handler receives only the message.
					bundle.putString("message", json.getString("message"));
					Message msg = new Message();
					msg.what = 1996619782;
					msg.setData(bundle);
					handler.sendMessage(msg);

				} catch (JSONException e) {
					e.printStackTrace();
					onFailure(new HttpException(responseInfo.statusCode, e.getMessage(), e), e.getMessage());
				}

			}

			@Override
			public void onFailure(HttpException error, String msg) {
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "注册失败,通讯错误");
				}
				bundle.putInt("code", 2);
				Message m = new Message();
				m.what = 1996619782;
				m.setData(bundle);
				handler.sendMessage(m);
			}
		});
	}

	public void doFeedback(RequestParams params, final Handler handler) {
		String url = "http://api.example:8088/v1/feedback?";
		HttpUtils http = new HttpUtils();
		params.addHeader("X-User-Agent", XUserAgent);
		params.addHeader("Timestamp", "" + System.currentTimeMillis());
		http.send(HttpRequest.HttpMethod.POST, url, params, new RequestCallBack<String>() {
			@Override
			public void onSuccess(ResponseInfo<String> responseInfo) {
				// The response body is only logged; any successful HTTP response counts as
				// feedback accepted, with code 1.
				Log.e(TAG, responseInfo.result);
				// 无需解析json数据
				Bundle bundle = new Bundle();
				bundle.putInt("code", 1);
				Message msg = new Message();
				msg.what = 1996619797;
				msg.setData(bundle);
				handler.sendMessage(msg);
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				int code = error.getExceptionCode();
				Bundle bundle = new Bundle();
				if (code == 0) {
					bundle.putString("message", "网络错误,请检查您的网络连接");
				} else {
					bundle.putString("message", "意见反馈失败,通讯错误");
				}
				bundle.putInt("code", 2);
				Message m = new Message();
				m.what = 1996619797;
				m.setData(bundle);
				handler.sendMessage(m);
			}
		});
	}

	/**
	 * Reads the whole stream into memory in 1024-byte chunks: a 2500-byte body is read as 1024,
	 * 1024 and 452 bytes, then read returns -1.
	 */
	private static byte[] readInputStream(InputStream inStream) throws Exception {
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len = 0;
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		// Closes the stream passed in, so callers must not use it after this returns.
		inStream.close();
		return outStream.toByteArray();
	}

}
