package com.mivenex.Utils;

import java.security.SecureRandom;

/**
 * Identity of this phone towards the BLE keys: a random 6-byte address made once and kept in the
 * preferences, as 12 upper-case hex digits.
 */
public class UtilsUUID {
	static final String KEY_CLIENT_MAC = "sys.client.btmac";

	public static synchronized String getClientBtMac() {
		String mac = SpUtil.getInstance().getString(KEY_CLIENT_MAC);
		if (mac.length() != 12) {
			byte[] b = new byte[6];
			new SecureRandom().nextBytes(b);
			mac = Hex.bytesToHexString(b);
			SpUtil.getInstance().setString(KEY_CLIENT_MAC, mac);
		}
		return mac;
	}
}
