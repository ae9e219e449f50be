/*
 * Shows the personal center, which switches between a logged-in panel filled from UserSharedPrefs
 * and a logged-out panel, links its rows to other screens, and handles logout and update checks.
 * onCreate and onStart both call checkLayout and then setListeners, so the panel shows the current
 * login state each time the screen comes back into view. A background SimpleTask stores the
 * version reply in updateJson, and its onFinish passes it to checkUpdate. checkUpdate sets
 * updatable, lastChecktime and the update strings that the version button and showUpdate read
 * later. Logout asks for confirmation, then calls AccountCallback, whose reply reaches
 * LogoutHandler as a Message that dismisses the dialog and redraws the layout on success.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrelia.todaychina.AccountCallback;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.NewMainActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.action.JsonRequestAction;
import com.alrelia.todaychina.action.UserServiceImpl;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.util.DialogHelper;
import com.alrelia.todaychina.util.FileUtil;
import com.alrelia.todaychina.util.Runner;
import com.alrelia.todaychina.util.SimpleTask;
import com.alrelia.todaychina.view.CircleImageView;
import com.alrelia.todaychina.view.TipsDialog;
import com.lidroid.xutils.view.annotation.ViewInject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 个人中心
 * 
 */
public class PersonalActivity extends BaseActivity {

	@ViewInject(R.id.personal_has_logout)
	RelativeLayout personal_has_logout;

	@ViewInject(R.id.personal_has_login)
	LinearLayout personal_has_login;

	@ViewInject(R.id.personal_login_btn)
	CircleImageView personal_login_btn;

	@ViewInject(R.id.personal_exit)
	TextView personal_exit;

	@ViewInject(R.id.personal_edit)
	TextView personal_edit;

	@ViewInject(R.id.new_update_num)
	TextView new_update_num;

	@ViewInject(R.id.personal_phone)
	TextView personal_phone;

	@ViewInject(R.id.personal_nickname)
	TextView personal_nickname;

	@ViewInject(R.id.personal_head_icon)
	CircleImageView personal_head_icon;

	@ViewInject(R.id.personal_log_out)
	TextView personal_log_out;

	@ViewInject(R.id.personal_collection)
	TextView personal_collection;

	@ViewInject(R.id.personal_feedback)
	TextView personal_feedback;

	@ViewInject(R.id.personal_clear)
	TextView personal_clear;

	@ViewInject(R.id.version_update)
	TextView version_update;

	@ViewInject(R.id.personal_rule_layout)
	RelativeLayout rule_layout;

	@ViewInject(R.id.rule_enter_icon)
	TextView rule_enter_icon;

	// 显示版本号
	@ViewInject(R.id.personal_version_text)
	TextView personal_version_text;

	@ViewInject(R.id.user_sex)
	ImageView user_sex;

	/**
	 * Filled by getuserName from UserSharedPrefs and read only by checkLayout.
	 */
	private String userName;

	private String userNickname;

	private int userSex;

	private String userPicpath;

	private Context mContext;
	private UserSharedPrefs userSP;
	private LogoutHandler mHandler;
	/**
	 * Holds the logout confirmation dialog; it stays null until doLogout first runs, and both the
	 * cancel button and LogoutHandler dismiss it.
	 */
	private Dialog progressDialog;
	private Intent intent;

	// 檢測更新需要
	private JSONObject updateJson;
	/**
	 * Set only by checkUpdate when the reply is non-null; showUpdate reads updateLog and
	 * updateURL.
	 */
	private String newVersion;
	private String updateLog;
	private String updateURL;
	/**
	 * True once a check has read all three update keys; a null reply sets it back to false.
	 */
	private boolean updatable = false;
	/**
	 * Time in ms of the last checkUpdate call; the version button reuses the cached result for one
	 * minute after it.
	 */
	private long lastChecktime = 0L;
	private String currentVersion;
	UserServiceImpl userService;
	JsonRequestAction action;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		mHandler = new LogoutHandler();
		userSP = new UserSharedPrefs(mContext);
		checkLayout();
		setListeners();

		userService = new UserServiceImpl(this);
		try {
			PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);
			currentVersion = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		personal_version_text.setText("中国 | portal.example  Beta "
				+ currentVersion);
		action = userService.getRequestAction();

		// Writes the reply into the shared updateJson field in the background, and onFinish hands
		// that field to checkUpdate.
		new SimpleTask(new Runner() {
			@Override
			public void doInBackground() {
				action.neglectCacheOnce(); // 每次请求都跳过缓存
				updateJson = action.checkVersion();

			}

			@Override
			public void onFinish() {
				checkUpdate(updateJson);

			}
		}).execute();

	}

	@Override
	protected void onStart() {
		// On first launch this runs right after onCreate, so layout and listeners are set twice;
		// when the user returns from login or another screen it refreshes the panel for the new
		// login state.
		super.onStart();
		mContext = this;
		userSP = new UserSharedPrefs(mContext);
		checkLayout();
		setListeners();
	}

	private void setListeners() {
		// Exit, edit and collection call finish, but login, feedback and rules keep this screen
		// underneath, so onStart refreshes it when the user comes back.
		personal_exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, NewMainActivity.class);
				startActivity(intent);
				finish();
			}
		});

		personal_edit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Editing needs login; without it the tap only shows a toast.
				if ((userSP.getHasLogin() == true)) {
					Intent intent = new Intent();
					intent.setClass(mContext, PersonalChangeActivity.class);
					startActivity(intent);
					finish();
				} else {
					toast("请先登录");
				}
			}
		});
		personal_login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, LoginActivity.class);
				startActivity(intent);
			}
		});
		personal_log_out.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doLogout();
			}
		});
		personal_collection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, CollectionActivity.class);
				startActivity(intent);
				finish();
			}
		});
		personal_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(mContext, FeedbackActivity.class);
				startActivity(intent);
			}
		});
		personal_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The row stays unclickable until onFinish, so repeated taps cannot start
				// overlapping deletions of the cache directory.
				personal_clear.setClickable(false);
				new SimpleTask(new Runner() {

					@Override
					public void doInBackground() {
						FileUtil.deleteDirectory(mContext.getCacheDir(), false);

					}

					@Override
					public void onFinish() {
						toast("缓存清除成功");
						personal_clear.setClickable(true);
					}
				}).execute();
			}
		});

		// 检测版本更新
		version_update.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Within 60 000 ms of the last check, the cached updatable flag decides without a
				// network call; for example, a tap 30 s after the check in onCreate reuses its
				// result.
				if (System.currentTimeMillis() - lastChecktime < 1 * 60
						* 1000L) {
					if (updatable) {
						showUpdate();
					} else {
						toast("没有更新");
					}
				} else {
					toast("正在检查更新，请稍候");
					// A fresh check; checkUpdate resets lastChecktime, so taps during the next
					// minute take the cached branch above.
					new SimpleTask(new Runner() {
						@Override
						public void doInBackground() {
							action.neglectCacheOnce(); // 每次请求都跳过缓存
							updateJson = action.checkVersion();

						}

						@Override
						public void onFinish() {
							checkUpdate(updateJson);
							if (updatable) {
								showUpdate();
							} else {
								toast("没有更新");
							}
						}
					}).execute();
				}

			}
		});

		// 奖励规则
		rule_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(mContext, RuleActivity.class);
				startActivity(intent);
			}

		});

	}

	/**
	 * The logged-out branch hides the logged-in panel with INVISIBLE, so it still takes layout
	 * space, and it disables collection and log-out. The logged-in branch must call getuserName
	 * before it reads userName, userPicpath and userSex.
	 */
	private void checkLayout() {
		// 先判断登录状态
		if (userSP.getHasLogin() == true) {
			personal_has_login.setVisibility(View.VISIBLE);
			personal_has_logout.setVisibility(View.INVISIBLE);
			personal_collection.setEnabled(true);
			personal_log_out.setEnabled(true);
			getuserName();
			personal_phone.setText(userName);
			// An empty or missing nickname leaves the label as it is.
			if (userNickname != null && !userNickname.equals("")) {
				personal_nickname.setText(userNickname);
			}
			// An empty picture path falls back to the default head image.
			if (!userPicpath.equals("")) {
				personal_head_icon.setImageURI(Uri.parse(userPicpath));
			} else {
				personal_head_icon.setImageResource(R.drawable.head_portrait_login);
			}

			// Sex 1 selects ic_nv; any other value, including 0, selects ic_nan.
			if (userSex == 1) {
				user_sex.setImageResource(R.drawable.ic_nv);
			} else {
				user_sex.setImageResource(R.drawable.ic_nan);
			}
		} else {
			personal_has_login.setVisibility(View.INVISIBLE);
			personal_has_logout.setVisibility(View.VISIBLE);
			personal_collection.setEnabled(false);
			personal_log_out.setEnabled(false);
		}

	}

	/**
	 * Handler for Logout operation
	 * 
	 * 
	 */
	@SuppressLint("HandlerLeak")
	class LogoutHandler extends Handler {

		/**
		 * The no-argument Handler constructor binds to the looper of the thread that creates it,
		 * which is the main thread here because onCreate creates it.
		 */
		public LogoutHandler() {
			super();
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();

			// Dismisses the confirmation dialog before any reply is shown.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			switch (msg.what) {
			// Only this what value is handled; any other message is dropped after the dialog
			// closes.
			case 1996619777:
				// Code 1 redraws the layout so the logged-out panel appears; every other code only
				// shows the message.
				if (bundle.getInt("code") == 1) {
					toast(bundle.getString("message"));
					checkLayout();
				} else if (bundle.getInt("code") == 2) {
					toast(bundle.getString("message"));
				} else {
					toast(bundle.getString("message"));
				}
				break;

			default:
				break;
			}

		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_personal;
	}

	/**
	 * Reads the profile fields between openEditor and closeEditor. The label uses the phone number
	 * unless it is empty, in which case it uses the email with the email prefix.
	 */
	private void getuserName() {
		userSP.openEditor();
		String userPhone = "";
		String userEmail = "";
		userPhone = userSP.getUserPhone();
		userEmail = userSP.getUserEmail();
		userNickname = userSP.getUserNickname();
		userSex = userSP.getSex();
		userPicpath = userSP.getUser_picture();
		userSP.closeEditor();
		if (userPhone.equals("")) {
			userName = "邮箱账号:" + userEmail;
		} else {
			userName = "手机号:" + userPhone;
		}
	}

	private void doLogout() {

		// The confirm and cancel views are found by id inside the dialog that TipsDialog builds.
		progressDialog = TipsDialog.createTipsDialog(mContext, "是否注销登录?");
		TextView confirm = (TextView) progressDialog
				.findViewById(R.id.tips_confirm);
		TextView cancle = (TextView) progressDialog
				.findViewById(R.id.tips_cancle);

		confirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// AccountCallback posts its result to mHandler; the dialog stays open until
				// LogoutHandler dismisses it.
				new AccountCallback(mContext).logout(mHandler);

			}
		});

		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// 取消注销，关闭对话框
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
			}
		});

		progressDialog.show();

	}

	// 检测版本更新
	private void showUpdate() {
		// Shows updateLog with an update button that opens updateURL through a VIEW intent; the
		// second button gets a null listener.
		DialogHelper.Confirm(this, mContext.getText(R.string.update_title),
				updateLog, mContext.getText(R.string.update_btnupdate),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(updateURL);
						intent.setData(content_url);
						mContext.startActivity(intent);
					}
				}, mContext.getText(R.string.update_btnnext), null);

	}

	// 检测版本更新
	private void checkUpdate(JSONObject json) {
		// lastChecktime is stamped first, so a failed or empty check also starts the one-minute
		// window. Keys are read in the order version, download_url, update_log; a missing key
		// throws before updatable is set, leaving the earlier state.
		try {
			lastChecktime = System.currentTimeMillis();
			if (json == null) {
				updatable = false;
				personal_version_text.setText("中国 | portal.example  Beta "
						+ currentVersion);
				new_update_num.setText("没有更新");
				new_update_num.setTextColor(Color.WHITE);
			} else {
				newVersion = json.getString("version");
				updateURL = json.getString("download_url");
				updateLog = json.getString("update_log");
				updatable = true;
				new_update_num.setText("new Beta" + newVersion);
				new_update_num.setTextColor(0xffffd817);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

}
