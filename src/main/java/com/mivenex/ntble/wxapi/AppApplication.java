/*
 * Gives the shared application base its package name and distribution tag for this build.
 */
package com.mivenex.ntble.wxapi;

import com.mivenex.Utils.MyApplication;

public class AppApplication extends MyApplication {
	@Override
	public String packName() {
		return "com.mivenex.ntble";
	}

	@Override
	public String distribute() {
		return "ntble";
	}

}
