/*
 * Opens a web page in an in-app WebView. The back button closes the screen, and the header shows
 * each page's title as it loads.
 */
package com.alrelia.todaychina.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrelia.todaychina.BaseActivity;
import com.alrelia.todaychina.R;
import com.lidroid.xutils.view.annotation.ViewInject;

/**
 * Shows the page of the extra "url", with its title.
 */
public class WebviewActivity extends BaseActivity {
	/**
	 * The fields are filled by ViewInject in BaseActivity.onCreate, so they are null until
	 * super.onCreate has run.
	 */
	@ViewInject(R.id.iv_back_btn)
	ImageView iv_back_btn;
	@ViewInject(R.id.tv_title)
	TextView tv_title;
	@ViewInject(R.id.webview)
	WebView webview;

	@Override
	protected int getLayoutId() {
		return R.layout.activity_webview;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// This call must come first, because the listeners below use the injected views.
		super.onCreate(savedInstanceState);
		iv_back_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// With a WebViewClient set, links that are followed load inside this WebView and are not
		// handed to an outside browser.
		webview.setWebViewClient(new WebViewClient());
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				// Runs each time a loaded page reports its title, so the header follows the pages
				// the user navigates to.
				tv_title.setText(title);
			}
		});
		webview.loadUrl(getIntent().getStringExtra("url"));
	}
}
