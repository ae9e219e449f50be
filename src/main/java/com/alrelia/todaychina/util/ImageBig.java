/*
 * Shrinks an image file to fit a box and saves it as a JPEG in the app's cache folder. It returns
 * the new path, or null when the source path is null, the image cannot be decoded or the file
 * cannot be written.
 */
package com.alrelia.todaychina.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileOutputStream;

public class ImageBig {
	/** Scales the picture to fit in maxWidth x maxHeight into the cache; its path, or null. */
	public static String scalePicture(Context context, String srcPath, int maxWidth, int maxHeight) {
		if (srcPath == null) return null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		// This first decode reads only the image size and loads no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(srcPath, options);
		int sample = 1;
		while (options.outWidth / (sample * 2) >= maxWidth || options.outHeight / (sample * 2) >= maxHeight) sample *= 2;
		options.inJustDecodeBounds = false;
		options.inSampleSize = sample;
		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, options);
		if (bitmap == null) return null;
		// Capping the scale at 1 means the image is never enlarged. The 1000x750 example gets
		// min(0.8, 0.8) = 0.8, which gives 800x600.
		float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
		// Each side is kept at least 1, because a scaled bitmap with a zero side would throw.
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		// The output name comes from the source file name, so a second source with the same name
		// overwrites the earlier result.
		File out = new File(context.getCacheDir(), "scaled_" + new File(srcPath).getName());
		try {
			FileOutputStream stream = new FileOutputStream(out);
			scaled.compress(Bitmap.CompressFormat.JPEG, 90, stream);
			stream.close();
			return out.getPath();
		} catch (Exception e) {
			return null;
		}
	}
}
