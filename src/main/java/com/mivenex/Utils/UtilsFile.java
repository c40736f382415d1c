package com.mivenex.Utils;

import android.content.Context;

import java.io.File;

/**
 * Storage directories of the app. Each is created when asked for.
 */
public class UtilsFile {
	/**
	 * Directory of a downloaded config version (or of the distribution's data), ending in '/'.
	 */
	public static String getPath(String ver) {
		Context context = MyApplication.getInstance();
		File dir = new File(context.getFilesDir(), ver);
		dir.mkdirs();
		return dir.getAbsolutePath() + "/";
	}

	/**
	 * Cache directory of the distribution (logs), preferring the external cache; "" if none.
	 */
	public static String getCatchPath(String distribute) {
		Context context = MyApplication.getInstance();
		File base = context.getExternalCacheDir();
		if (base == null)
			base = context.getCacheDir();
		if (base == null)
			return "";
		File dir = new File(base, distribute);
		dir.mkdirs();
		return dir.getAbsolutePath();
	}
}
