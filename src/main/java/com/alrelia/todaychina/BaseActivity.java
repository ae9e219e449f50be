/*
 * Base for the app's screens. onCreate sets the layout, fills the annotated view fields and
 * registers the activity on the shared activity stack, and onDestroy takes it off again. It also
 * gives subclasses a short toast and a network check.
 */
package com.alrelia.todaychina;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;

/**
 * Sets the layout of getLayoutId (none for 0), injects the views and keeps the activity on the
 * app's stack.
 */
public abstract class BaseActivity extends Activity {

	protected abstract int getLayoutId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A subclass that returns 0 sets its own content view, or has none.
		if (getLayoutId() != 0) {
			setContentView(getLayoutId());
		}
		// Injection must run after setContentView, so that the annotated views can be found in the
		// layout.
		ViewUtils.inject(this);
		ActiivtyStack.getAcitvityManager().pushActivity(this);
	}

	@Override
	protected void onDestroy() {
		// removeActivity, not popActivity, is used here because the activity is already being
		// destroyed and must not be finished again.
		ActiivtyStack.getAcitvityManager().removeActivity(this);
		super.onDestroy();
	}

	public void toast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	public boolean isConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// No connectivity service or no active network both count as not connected.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
