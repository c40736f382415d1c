package com.mivenex.Utils;

import android.net.Uri;

/**
 * Result hook of the file/photo picker started by the activities.
 */
public class FileSelectUtils {
	/**
	 * uri is the picked file, or null when the picker returned none.
	 */
	public interface Call {
		/**
		 * This is called once per picker result, and uri may be null.
		 */
		void onFileSelect(Uri uri);
	}
}
