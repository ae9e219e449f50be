package com.alrelia.todaychina.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

public class BitmapUtil {

	/** A new RGB_565 bitmap of the resource; the caller may recycle it. */
	public static Bitmap getBitmap(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(context.getResources(), resId, options);
	}

	/** Shows the loaded bitmap, or the default image while loading, on error and for no URL. */
	public static ImageLoader.ImageListener getImageListener(final ImageView view, final int defaultResId) {
		return new ImageLoader.ImageListener() {
			@Override
			public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
				// Volley first calls this with a null bitmap while the image loads, so the default
				// shows until it arrives.
				if (response.getBitmap() != null) view.setImageBitmap(response.getBitmap());
				else view.setImageResource(defaultResId);
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				view.setImageResource(defaultResId);
			}
		};
	}
}
