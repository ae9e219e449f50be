/*
 * Shows toasts from any thread and, for the "e" level, also logs the message. It also turns a
 * bitmap into PNG bytes and can free the bitmap afterwards.
 */
package com.alrelia.todaychina.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class ShareUtil {

	/** Callable from any thread: the toast is shown on the UI thread. */
	public static void toastMessage(final Activity activity, final String message) {
		toastMessage(activity, message, null);
	}

	public static void toastMessage(final Activity activity, final String message, String logLevel) {
		// Only the "e" level writes to the log, so a null or any other level only shows the toast.
		if ("e".equals(logLevel)) Log.e("share", String.valueOf(message));
		// The toast is posted to the activity's UI thread, so it appears later when the call is
		// made from a worker thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, and Android ignores the quality value for it.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		// Recycling comes after compress, once the bytes are written, and the bitmap cannot be
		// drawn afterwards.
		if (needRecycle) bmp.recycle();
		return out.toByteArray();
	}
}
