/*
 * Fetches and deletes the user's saved areas through a two-step ticket exchange. A POST to the TGT
 * location kept in UserSharedPrefs, with the target address as the "service" body field, returns a
 * service ticket. The second request sends that ticket as the "ticket" query parameter, with
 * X-User-Agent and Timestamp headers. Results reach the caller only as a Message on the given
 * Handler; its bundle carries "code" (1 success, 0 empty list, 2 failure) and a user-facing
 * "message". List and delete replies use different what values, so one handler can tell them
 * apart.
 */
package com.alrelia.todaychina.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.model.CollectionArea;
import com.alrelia.todaychina.util.DateUtil;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectAction {
	private Context mContext;
	private UserSharedPrefs sp_user;
	/**
	 * Shared by all instances and built once per process by the first constructor whose package
	 * lookup succeeds; if that lookup fails it stays null and later constructors try again.
	 */
	private static String XUserAgent = null;
	private  static String deviceId;
	/**
	 * Starts at 1, then takes the installed versionCode, or 999 when the package cannot be found.
	 */
	private static int curVersionCode = 1;

	public CollectAction(Context context) {
		this.mContext = context;
		sp_user = new UserSharedPrefs(context);
		//初始化header
		if (XUserAgent == null) {
			try {
				PackageInfo pInfo = mContext.getPackageManager()
						.getPackageInfo(mContext.getPackageName(), 0);
				curVersionCode = pInfo.versionCode;
				TelephonyManager tm = (TelephonyManager) mContext
						.getSystemService(Context.TELEPHONY_SERVICE);
				deviceId = tm.getDeviceId();
				// Header layout is versionCode/android/OS release/model/deviceId, e.g. versionCode
				// 12 on release 4.4 gives "12/android/4.4/" followed by the model and the device
				// id.
				StringBuilder builder = new StringBuilder();
				builder.append(curVersionCode).append("/android");
				builder.append("/" + android.os.Build.VERSION.RELEASE);
				builder.append("/" + android.os.Build.MODEL);
				builder.append("/" + deviceId);
				XUserAgent = builder.toString();
			} catch (PackageManager.NameNotFoundException e) {
				curVersionCode = 999;
			}

		}
		
		
	}

	//获取收藏列表：先用TGT换取ST，再带ST请求列表
	public void getCollectionAreas(final Handler handler) {
		// The stored TGT is used directly as the request address, and the reply body is the
		// service ticket for the list address.
		final String locationStr = sp_user.getTGT();
		String url = "http://testapi.mapservice.example:8088/v1/favorite-by-user";
		final RequestParams params = new RequestParams();
		params.addBodyParameter("service", url);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, locationStr, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String message) {
						// An exception code of 0 is reported as a connection problem and any other
						// code as a communication error; both send code 2.
						int code = (exception.getExceptionCode());
						Bundle bundle = new Bundle();
						if (code == 0) {
							bundle.putString("message", "网络错误,请检查您的网络连接");
						} else {
							bundle.putString("message", "通讯错误,获取收藏列表失败");
						}
						bundle.putInt("code", 2);
						Message msg = new Message();
						msg.what = 1996619795;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						// The whole response body is taken as the ticket, and the second request
						// is sent only after it arrives, so the two calls never overlap.
						String ST = responseInfo.result;
						final RequestParams params = new RequestParams();
						params.addQueryStringParameter("ticket", ST);
						params.addHeader("X-User-Agent",
								CollectAction.XUserAgent);
						// Timestamp is the device clock in milliseconds at send time.
						params.addHeader("Timestamp",
								"" + System.currentTimeMillis());
						String messageUrl = "http://testapi.mapservice.example:8088/v1/favorite-by-user?";
						HttpUtils http = new HttpUtils();
						http.send(HttpRequest.HttpMethod.GET, messageUrl, params,
								new RequestCallBack<String>() {
									@Override
									public void onFailure(HttpException error,
											String message) {
										int code = (error
												.getExceptionCode());
										Bundle bundle = new Bundle();
										if (code == 0) {
											bundle.putString("message",
													"网络错误,请检查您的网络连接");
										} else {
											bundle.putString("message",
													"通讯错误,获取收藏列表失败");
										}
										bundle.putInt("code", 2);
										Message msg = new Message();
										msg.what = 1996619795;
										msg.setData(bundle);
										handler.sendMessage(msg);
									}

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										JSONObject jsonObject;
										try {
											jsonObject = new JSONObject(
													responseInfo.result);
											List<CollectionArea> collectionAreas = new ArrayList<CollectionArea>();
											Bundle bundle = new Bundle();
											if (jsonObject != null) {
												try {
													// A total of 0 or less sends code 0 without
													// "collectionAreas", so the handler must not expect
													// the list in that case.
													if (jsonObject.getInt("total") > 0) {
														// favorites is read with getString and reparsed,
														// which gives the same array whether the field holds
														// a JSON array or its text form.
														JSONArray jsonArray = new JSONArray(
																jsonObject.getString("favorites"));
														for (int i = 0; i < jsonArray
																.length(); i++) {
															JSONObject json = jsonArray
																	.getJSONObject(i);
															CollectionArea collection = new CollectionArea();
															collection.setId(json
																	.getString("id"));
															collection
																	.setName(json
																			.getString("name"));
															collection
																	.setRemark(json
																			.getString("remark"));
															collection
																	.setCreateTime(json
																			.getLong("createTime"));
															String oldestDate = json
																	.getString("oldestDate");
															// getString returns a JSON null as the text "null",
															// so that literal selects the fallback label
															// "2013年"; otherwise the value is parsed as a long
															// and formatted by DateUtil.
															if (oldestDate == null
																	|| "null"
																			.equals(oldestDate)) {
																collection
																		.setOldestDate("2013年");
															} else {
																collection
																		.setOldestDate(DateUtil
																				.toSlashedString(Long
																						.valueOf(oldestDate)));
															}
															String newestDate = json
																	.getString("newestDate");
															if (newestDate == null
																	|| "null"
																			.equals(newestDate)) {
																// A missing newest date is shown as "无" (none), not
																// the year label used for the oldest date.
																collection
																		.setNewestDate("无");
															} else {
																collection
																		.setNewestDate(DateUtil
																				.toSlashedString(Long
																						.valueOf(newestDate)));
															}

															collection
																	.setStatus(json
																			.getInt("status"));
															collection
																	.setZoom(json
																			.getInt("zoom"));
															collection.setX(json
																	.getDouble("x"));
															collection.setY(json
																	.getDouble("y"));
															collectionAreas
																	.add(collection);
														}
														bundle.putInt("code", 1);
														bundle.putString("message",
																"收藏列表获取成功");
														// The ArrayList built above goes into the bundle as
														// a Serializable under "collectionAreas".
														bundle.putSerializable(
																"collectionAreas",
																(Serializable) collectionAreas);

													} else {
														bundle.putInt("code", 0);
														bundle.putString("message",
																"收藏列表为空");
													}
												} catch (JSONException e) {
													e.printStackTrace();
													bundle.putInt("code", 2);
													bundle.putString("message",
															"通讯错误,获取收藏列表失败");
												}
											}
											// Sent in every branch: the filled list, the empty
											// list and an inner parse error.
											Message msg = new Message();
											msg.what = 1996619795;
											msg.setData(bundle);
											handler.sendMessage(msg);
										} catch (JSONException e) {
											e.printStackTrace();
											// A body that is not a JSON object is routed to
											// onFailure with the response status code, e.g. 200;
											// that is not 0, so the communication-error text is
											// used.
											onFailure(new HttpException(responseInfo.statusCode, e.getMessage(), e), e.getMessage());
										}
									}
								});

					}

				});
	}
	//删除收藏
	public void delateCollection( final String id, final Handler handler) {
		// Same ticket exchange as getCollectionAreas, with the item's own address as the service.
		final String locationStr = sp_user.getTGT();
		String url = "http://testapi.mapservice.example:8088/v1/favorite/" + id;
		final RequestParams params = new RequestParams();
		params.addBodyParameter("service", url);
		HttpUtils http = new HttpUtils();
		http.send(HttpRequest.HttpMethod.POST, locationStr, params,
				new RequestCallBack<String>() {
					@Override
					public void onFailure(HttpException exception, String message) {
						int code = (exception.getExceptionCode());
						Bundle bundle = new Bundle();
						if (code == 0) {
							bundle.putString("message", "网络错误,请检查您的网络连接");
						} else {
							bundle.putString("message", "通讯错误,删除收藏失败");
						}
						bundle.putInt("code", 2);
						Message msg = new Message();
						msg.what = 1996619796;
						msg.setData(bundle);
						handler.sendMessage(msg);
					}

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						String ST = responseInfo.result;
						final RequestParams params = new RequestParams();
						params.addQueryStringParameter("ticket", ST);
						params.addHeader("X-User-Agent",
								CollectAction.XUserAgent);
						params.addHeader("Timestamp",
								"" + System.currentTimeMillis());
						// The same id builds both the service address and the DELETE address, so
						// the ticket is issued for the resource being deleted.
						String Url = "http://testapi.mapservice.example:8088/v1/favorite/" + id
								+ "?";
						HttpUtils http = new HttpUtils();
						http.send(HttpRequest.HttpMethod.DELETE, Url, params,
								new RequestCallBack<String>() {

									@Override
									public void onFailure(HttpException error,
											String message) {
										int code = (error
												.getExceptionCode());
										Bundle bundle = new Bundle();
										if (code == 0) {
											bundle.putString("message",
													"网络错误,请检查您的网络连接");
										} else {
											bundle.putString("message",
													"通讯错误,删除收藏失败");
										}
										bundle.putInt("code", 2);
										Message msg = new Message();
										msg.what = 1996619796;
										msg.setData(bundle);
										handler.sendMessage(msg);

									}

									@Override
									public void onSuccess(
											ResponseInfo<String> responseInfo) {
										// Any response the library treats as success is reported
										// as a successful delete; the body is not read.
										Bundle bundle = new Bundle();
										bundle.putString("message", "删除收藏成功");
										bundle.putInt("code", 1);
										Message msg = new Message();
										msg.what = 1996619796;
										msg.setData(bundle);
										handler.sendMessage(msg);
									}
								});
					}
				});
	}

}
