package com.mivenex.Utils;

import android.util.Base64;

/**
 * Base64 text of binary data, on one line without padding breaks.
 */
public class Base64Encoder {
	public static String encode(byte[] data) {
		// null gives an empty string rather than an exception.
		if (data == null)
			return "";
		// NO_WRAP keeps the whole output on one line.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
