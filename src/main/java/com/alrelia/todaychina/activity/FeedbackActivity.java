/*
 * Collects feedback text, posts it to the server, and copies a fixed group number to the system
 * clipboard. A text watcher keeps the cached content current and enables the submit button only
 * while the box is not empty. doFeedback sends that cached text through AccountCallback together
 * with FeedbackHandler. The handler closes the loading dialog that doFeedback opened and reports
 * the result. setClickListener dereferences the injected views, so they must already be bound when
 * onCreate calls it.
 */
package com.alrelia.todaychina.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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

/**
 * 咨询反馈功能
 *
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	@ViewInject(R.id.feedback_back_btn)
	ImageView back_btn;
	@ViewInject(R.id.feedback_submit_suggest)
	TextView submit_suggest;
	@ViewInject(R.id.feedback_copy_number)
	TextView copy_number;
	@ViewInject(R.id.feedback_text_et)
	EditText text_et;
	private Context mContext;
	private FeedbackHandler mHandler;
	private Dialog progressDialog;
	/**
	 * Latest text of the feedback box, refreshed on every text change; doFeedback sends this
	 * cached value rather than reading the EditText again.
	 */
	private String content;
	private UserSharedPrefs userSP;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		userSP = new UserSharedPrefs(mContext);
		// Created in onCreate on the main thread, so handleMessage runs on the UI thread, where it
		// may touch views and the dialog.
		mHandler = new FeedbackHandler();
		setClickListener();
		setEditTextListener();
	}

	/**
	 * 设置按钮的点击事件
	 */
	private void setClickListener() {
		back_btn.setOnClickListener(this);
		submit_suggest.setOnClickListener(this);
		copy_number.setOnClickListener(this);

	}

	/**
	 * 监测反馈意见的输入框内容变化的监听器，用于决定提交按钮是否可用
	 */
	private void setEditTextListener() {
		text_et.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Both callbacks recompute the same state. An empty string disables submit, so the
				// button cannot send blank feedback.
				content = text_et.getText().toString();
				if (content.equals("")) {
					submit_suggest.setEnabled(false);
				} else {
					submit_suggest.setEnabled(true);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				content = text_et.getText().toString();
				if (content.equals("")) {
					submit_suggest.setEnabled(false);
				} else {
					submit_suggest.setEnabled(true);
				}
			}

		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.feedback_back_btn:
			finish();
			break;
		case R.id.feedback_submit_suggest:
			doFeedback();
			break;
		case R.id.feedback_copy_number:
			doCopyNum();
			break;
		default:
			break;
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_feedback;
	}

	/**
	 * 用户提交自己的反馈意见
	 */
	private void doFeedback() {
		// The dialog is stored in a field so FeedbackHandler can dismiss it when the reply
		// arrives; each submit replaces the previous reference.
		progressDialog = PublishProgressDialog.createLoadingDialog(mContext,
				"正在发送反馈意见");
		progressDialog.show();
		RequestParams params = new RequestParams();
		params.addBodyParameter("content", content);
		new AccountCallback(mContext).doFeedback(params, mHandler);
	}

	/**
	 * 将群号复制到系统剪贴板中
	 */
	private void doCopyNum() {

		ClipboardManager copy = (ClipboardManager) mContext
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// Overwrites whatever the clipboard held with this fixed string through the text-only
		// ClipboardManager API.
		copy.setText("10000000000");
		toast("成功复制群号到系统剪贴板");
	}

	@SuppressLint("HandlerLeak")
	class FeedbackHandler extends Handler {
		public FeedbackHandler() {
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle b = msg.getData();
			// The null check covers a message that arrives before any submit has created the
			// dialog.
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			switch (msg.what) {

			case 1996619797:
				// Code 1 clears the input, which through the watcher disables submit again; any
				// other code shows the server's message text.
				if (b.getInt("code") == 1) {
					text_et.setText("");
					toast("意见已经反馈成功,非常感谢您宝贵的意见");
				} else if (b.getInt("code") == 2) {
					toast(b.getString("message"));
				} else {
					toast(b.getString("message"));
				}
				break;
			default:
				break;
			}
		}
	}

}
