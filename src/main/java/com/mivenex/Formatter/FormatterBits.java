package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.util.Locale;

/**
 * A bit field of a hex byte string such as a status "vst": "format.size" bits (default 1) from
 * bit "format.off" (0 = lowest) of byte "format.pos", shown as a number, e.g. vst "0020..." with
 * pos 1, off 5 gives "1". Outside the string it shows "". set writes the number into those bits
 * and keeps the others, padding the string with "00" bytes when it is short.
 */
public class FormatterBits implements IFormatter
{
	static int size(TreeNode ainfo)
	{
		int size = ainfo.getInt("format.size");
		// The width is clamped to 1..8 bits, so the field always fits in one byte.
		return size <= 0 ? 1 : Math.min(size, 8);
	}

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		int pos = ainfo.getInt("format.pos");
		int off = ainfo.getInt("format.off");
		// Byte pos is hex characters 2*pos and 2*pos+1. With pos 1, the value needs at least 4
		// characters.
		if (pos < 0 || off < 0 || val.length() < pos * 2 + 2)
			return "";
		try
		{
			int b = Integer.parseInt(val.substring(pos * 2, pos * 2 + 2), 16);
			// For example, byte "20" is 0x20 = 32; shifted right by off 5 this gives 1, and masked
			// with size 1 the result is "1".
			return "" + ((b >> off) & ((1 << size(ainfo)) - 1));
		} catch (NumberFormatException e)
		{
			return "";
		}
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		String key = ainfo.get("field");
		int pos = ainfo.getInt("format.pos");
		int off = ainfo.getInt("format.off");
		String hex = data.get(key);
		int v;
		try
		{
			v = Integer.parseInt(val.trim());
		} catch (NumberFormatException e)
		{
			return null;
		}
		// Input that is not a number, or a negative pos or off, returns null and leaves data
		// unchanged.
		if (pos < 0 || off < 0)
			return null;

		StringBuilder sb = new StringBuilder(hex);
		while (sb.length() < pos * 2 + 2)
			sb.append("00");
		int b;
		try
		{
			b = Integer.parseInt(sb.substring(pos * 2, pos * 2 + 2), 16);
		} catch (NumberFormatException e)
		{
			return null;
		}
		int mask = ((1 << size(ainfo)) - 1) << off;
		// Bits of v beyond the field are masked off. With size 1 and off 5, v 3 only sets bit 5.
		// The byte is written back as two uppercase hex digits.
		b = ((b & ~mask) | ((v << off) & mask)) & 0xFF;
		sb.replace(pos * 2, pos * 2 + 2, String.format(Locale.US, "%02X", b));
		String res = sb.toString();
		data.set(key, res);
		return res;
	}

	@Override
	public String type()
	{
		return "bits";
	}
}
