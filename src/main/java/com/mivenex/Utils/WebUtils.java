package com.mivenex.Utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;
import java.net.URL;

/**
 * Helpers for the web pages.
 */
public class WebUtils {
	/** Scheme and authority of url, such as "http://host:8080"; the pages of one site share it. */
	public static String origin(String url) {
		Uri u = Uri.parse(url == null ? "" : url);
		return u.getScheme() + "://" + u.getAuthority();
	}

	/**
	 * Saves the image at url (http(s) or a "data:...;base64," URI) to the gallery, off the UI
	 * thread; a failure is only logged.
	 */
	public static void url2bitmap(final String url) {
		if (url == null || url.isEmpty())
			return;
		new Thread() {
			@Override
			public void run() {
				try {
					Bitmap bmp;
					int comma = url.indexOf(',');
					if (url.startsWith("data:") && comma > 0) {
						byte[] data = Base64.decode(url.substring(comma + 1), Base64.DEFAULT);
						bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
					} else {
						InputStream in = new URL(url).openStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
					}
					if (bmp != null)
						MediaStore.Images.Media.insertImage(MyApplication.getInstance().getContentResolver(), bmp,
								"img" + System.currentTimeMillis(), "");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}
}
