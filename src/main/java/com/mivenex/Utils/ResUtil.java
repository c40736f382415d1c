package com.mivenex.Utils;

import android.content.Context;

/**
 * Packaged resources named in the config.
 */
public class ResUtil {
	/**
	 * Id of the drawable "@name" (or "@drawable/name"); 0 when there is none.
	 */
	public static int getDraw(String name) {
		if (name == null)
			return 0;
		String n = name.startsWith("@") ? name.substring(1) : name;
		if (n.startsWith("drawable/"))
			n = n.substring("drawable/".length());
		if (n.isEmpty())
			return 0;
		Context context = MyApplication.getInstance();
		return context.getResources().getIdentifier(n, "drawable", context.getPackageName());
	}
}
