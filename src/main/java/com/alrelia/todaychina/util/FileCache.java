package com.alrelia.todaychina.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/** A folder on external storage, where another app (the camera) can write. */
public class FileCache {
	private final File imageCacheDir;

	public FileCache(Context context) {
		imageCacheDir = new File(Environment.getExternalStorageDirectory(), context.getPackageName() + "/images");
		// Creates parent folders too; an existing folder is left as it is.
		imageCacheDir.mkdirs();
	}

	public File getImageCacheDir() {
		return imageCacheDir;
	}
}
