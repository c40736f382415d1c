/*
 * Converts between hex text, byte arrays and char arrays with one byte per char. Hex is read in
 * pairs, high digit first, and written in uppercase; several methods are aliases.
 */
package com.mivenex.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Hex conversions used by the BLE frames, the AES helpers and the data fields. A char[] "of bytes"
 * holds one value 0..255 per char.
 */
public class Hex {
	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	public static byte[] getBytes(char[] chars) {
		byte[] b = new byte[chars.length];
		for (int i = 0; i < chars.length; i++)
			b[i] = (byte) chars[i];
		return b;
	}

	public static char[] decodeHex(char[] data) {
		// An odd-length input ignores its last digit, e.g. "ABC" gives one value, 0xAB.
		int len = data.length / 2;
		char[] out = new char[len];
		for (int i = 0; i < len; i++)
			out[i] = (char) ((Character.digit(data[2 * i], 16) << 4) | Character.digit(data[2 * i + 1], 16));
		return out;
	}

	public static String bytesToHexString(byte[] b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte v : b)
			sb.append(DIGITS[(v >> 4) & 0x0F]).append(DIGITS[v & 0x0F]);
		return sb.toString();
	}

	public static byte[] hex2byte(String s) {
		return getBytes(decodeHex(s.toCharArray()));
	}

	public static char[] hex2char(String s) {
		return decodeHex(s.toCharArray());
	}

	public static byte[] hexToBytes(String s) {
		return hex2byte(s);
	}

	public static String char2hex(char[] c) {
		StringBuilder sb = new StringBuilder(c.length * 2);
		for (char v : c)
			sb.append(DIGITS[(v >> 4) & 0x0F]).append(DIGITS[v & 0x0F]);
		return sb.toString();
	}

	public static String hexStringToString(String s) {
		// trim also strips NUL and other control characters at either end.
		return new String(hex2byte(s), StandardCharsets.UTF_8).trim();
	}

	public static byte getByte(int v) {
		return (byte) (v & 0xFF);
	}

	public static String bytesToHex(byte[] b) {
		return bytesToHexString(b);
	}
}
