package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * One-way encoding of passwords and PINs: the upper-case hex SHA-1 digest (40 characters), of
 * which callers keep the first 13 or 28.
 */
public class Password {
	public static String encode(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			return Hex.bytesToHexString(md.digest((s == null ? "" : s).getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
