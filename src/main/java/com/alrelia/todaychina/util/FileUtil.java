package com.alrelia.todaychina.util;

import java.io.File;

public class FileUtil {
	/** Deletes what the folder holds, and the folder too when deleteSelf is true. */
	public static boolean deleteDirectory(File dir, boolean deleteSelf) {
		if (dir == null || !dir.exists()) return false;
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory()) deleteDirectory(f, true);
				else f.delete();
			}
		}
		// With deleteSelf false this is true even if some files could not be deleted.
		return !deleteSelf || dir.delete();
	}
}
