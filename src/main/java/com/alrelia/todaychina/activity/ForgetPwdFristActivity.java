/*
 * First step of password recovery: the user enters a phone number or email, requests a
 * verification code, then submits the code for checking. sendPin classifies the account with
 * isMobileNO and isEmail and records the result in isPhone. codeCheckStep later uses isPhone to
 * choose the phone or email check URL, so a code is expected to be sent before one is checked. Two
 * text watchers keep isPin and isUserName current, and the next button is enabled only when both
 * fields are non-empty. SendHandler receives every server reply, dismisses the loading dialog, and
 * on a successful check opens ForgetPwdSecondActivity.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.AccountCallback;
import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.alrelia.todaychina.db.UserSharedPrefs;
import com.alrelia.todaychina.view.PublishProgressDialog;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.view.annotation.ViewInject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 忘记密码第一步:输入手机号，发送验证码验证手机号，并进入设置密码页面
 *
 */
public class ForgetPwdFristActivity extends BaseActivity implements
		View.OnClickListener {
	@ViewInject(R.id.forget_frist_username_et)
	EditText userName_et;
	@ViewInject(R.id.forget_frist_pin_et)
	EditText pin_et;
	@ViewInject(R.id.forget_frist_back_btn)
	ImageView back_btn;
	@ViewInject(R.id.forget_frist_sent_pin)
	TextView sent_pin;
	@ViewInject(R.id.forget_frist_wrong_pin_tips)
	TextView wrong_pin_tips;
	@ViewInject(R.id.forget_frist_next_btn)
	Button next_btn;
	private Context mContext;
	private Intent intent;
	private String userName;
	private String pin;
	private Dialog progressDialog;
	private SendHandler mHandler;
	/**
	 * True while the account field is non-empty; maintained by the account watcher.
	 */
	private boolean isUserName;
	/**
	 * True while the code field is non-empty; maintained by the code watcher.
	 */
	private boolean isPin;
	private String sessionid;
	private UserSharedPrefs userSP;
	/**
	 * Set only by sendPin: true for a phone account, false for an email. If no code was sent it
	 * keeps its false value from onCreate, and codeCheckStep then uses the email URL.
	 */
	private boolean isPhone;;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		userSP = new UserSharedPrefs(mContext);
		isUserName = false;
		isPin = false;
		isPhone=false;
		mHandler = new SendHandler();
		setEditTextListener();
		setClickListener();
		// Runs once with both flags false, so the next button starts out disabled.
		isNextEnable(isPin, isUserName);

	}

	private void setClickListener() {
		back_btn.setOnClickListener(this);
		sent_pin.setOnClickListener(this);
		next_btn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.forget_frist_back_btn:
			finish();
			break;
		case R.id.forget_frist_sent_pin:
			sendPin();
			break;
		case R.id.forget_frist_next_btn:
			codeCheckStep();
			break;

		default:
			break;
		}

	}

	/**
	 * 用户名跟验证码输入框的EditText监听器
	 */
	private void setEditTextListener() {
		pin_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Same logic in both callbacks: an empty code clears isPin, and the button state
				// is recomputed from both flags on every keystroke.
				pin = pin_et.getText().toString();
				if (pin.equals("")) {
					isPin = false;
				} else {
					isPin = true;
				}
				isNextEnable(isPin, isUserName);
			}

			@Override
			public void afterTextChanged(Editable s) {
				pin = pin_et.getText().toString();
				if (pin.equals("")) {
					isPin = false;
				} else {
					isPin = true;
				}
				isNextEnable(isPin, isUserName);
			}

		});
		userName_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				userName = userName_et.getText().toString();
				if (userName.equals("")) {
					isUserName = false;
				} else {
					isUserName = true;
				}
				isNextEnable(isPin, isUserName);
			}

			@Override
			public void afterTextChanged(Editable s) {
				userName = userName_et.getText().toString();
				if (userName.equals("")) {
					isUserName = false;
				} else {
					isUserName = true;
				}
				isNextEnable(isPin, isUserName);
			}
		});
	}

	/**
	 * 用于判断下一步按钮是否设置为enable
	 * 
	 * @param isPhone
	 * @param isPin
	 */
	private void isNextEnable(boolean isPhone, boolean isPin) {
		// Enables the button only when both arguments are true. Because the test is a plain AND,
		// the order in which callers pass the two flags does not change the result.
		if (isPhone && isPin) {
			next_btn.setEnabled(true);
		} else {
			next_btn.setEnabled(false);
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_forget_password_frist;
	}

	/**
	 * 发送手机/邮箱验证码
	 */
	private void sendPin() {
		// Reads the field directly rather than relying on the watcher's cached value.
		userName = userName_et.getText().toString();
		// The dialog is shown before validation. Each local failure below dismisses it at once,
		// while the network paths leave it open for SendHandler to close.
		progressDialog = PublishProgressDialog.createLoadingDialog(mContext,
				"正在发送验证码");
		progressDialog.show();
		if (userName.equals("")) {
			progressDialog.dismiss();
			toast("帐号不能为空");
		} else {
			RequestParams params = new RequestParams();
			if (isMobileNO(userName)) {
				isPhone=true;
				params.addQueryStringParameter("phone", userName);
				new AccountCallback(mContext)
						.forgotPsdSendPhone(params, mHandler);
			} else {
				if (isEmail(userName)) {
					isPhone=false;
					params.addQueryStringParameter("email", userName);
					new AccountCallback(mContext).forgotPsdSendEmail(params,
							mHandler);
				} else {
					progressDialog.dismiss();
					toast("请输入正确的手机号码/密码");
				}
			}
		}
	}

	/**
	 * 发送用户输入的验证码信息，待服务器验证
	 */
	private void codeCheckStep() {
		String url;
		String scode = pin_et.getText().toString();
		progressDialog = PublishProgressDialog.createLoadingDialog(mContext,
				"正在检验验证码");
		progressDialog.show();
		RequestParams params = new RequestParams();

		// The stored session id is read through the editor and attached as a JSESSIONID cookie, so
		// the check request carries the same session as earlier requests.
		userSP.openEditor();
		sessionid = userSP.getSessionId();
		userSP.closeEditor();
		params.addQueryStringParameter("scode", scode);
		params.addHeader("Cookie", "JSESSIONID=" + sessionid);
		if(isPhone){
			url="https://api.example/usercenter/forgetLoginPassword_checkCode?";
			new AccountCallback(mContext).codeCheck(params,url, mHandler);
		}else{
			url="https://api.example/usercenter/forgetLoginPassword_checkCode_email.htm?";
			new AccountCallback(mContext).codeCheck(params,url, mHandler);
		}
		
	}

	/**
	 * 验证手机是否正确
	 * 
	 * @param mobiles
	 * @return
	 */
	private static boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits that start with 13, with 15 not followed by 4, or with 18
		// followed by 0 or 5–9. For example, "13812345678" matches and "15412345678" does not.
		Pattern p = Pattern
				.compile("^((13[0-9])|(15[^4,\\D])|(18[0,5-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	/**
	 * 验证邮箱 是否正确
	 * 
	 * @param strEmail
	 * @return
	 */
	private static boolean isEmail(String strEmail) {
		String strPattern = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(strEmail);
		return m.matches();
	}

	@SuppressLint("HandlerLeak")
	class SendHandler extends Handler {
		public SendHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			// Every reply closes the loading dialog first, whichever request produced it.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch (msg.what) {

			// Reply to the phone send: each of codes 0, 1 and 2 shows the server message; any
			// other code shows nothing.
			case 1996619783:
				if (b.getInt("code") == 1) {
					toast(b.getString("message"));
				} else if (b.getInt("code") == 0) {
					toast(b.getString("message"));
				} else if (b.getInt("code") == 2) {
					toast(b.getString("message"));
				}
				break;
			// Reply to the email send: on success, an extra reminder is appended to the server
			// message.
			case 1996619784:
				if (b.getInt("code") == 1) {
					toast(b.getString("message") + "请到邮箱查收");
				} else if (b.getInt("code") == 0) {
					toast(b.getString("message"));
				} else if (b.getInt("code") == 2) {
					toast(b.getString("message"));
				}
				break;
			case 1996619793:
				// A successful check passes isPhone on to the next screen and finishes this one.
				// Code 0 instead reveals the wrong-code hint.
				if (b.getInt("code") == 1) {
					intent = new Intent(ForgetPwdFristActivity.this,
							ForgetPwdSecondActivity.class);
					Bundle bundle = new Bundle();
					bundle.putBoolean("isPhone", isPhone);
					intent.putExtras(bundle);
					startActivity(intent);
					finish();
				} else if (b.getInt("code") == 0) {
					wrong_pin_tips.setVisibility(View.VISIBLE);
				} else if (b.getInt("code") == 2) {
					toast(b.getString("message"));
				}
				break;
			default:
				break;
			}
		}

	}
}
