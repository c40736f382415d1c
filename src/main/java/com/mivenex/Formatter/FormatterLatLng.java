package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.util.Locale;

/**
 * A latitude or longitude in degrees with "format.digits" decimals (default 6). An empty value
 * or 0 means no position and shows "". set stores the number with the same decimals.
 */
public class FormatterLatLng implements IFormatter
{
	static String format(TreeNode ainfo, String val)
	{
		double d;
		try
		{
			d = Double.parseDouble(val.trim());
		} catch (NumberFormatException e)
		{
			return "";
		}
		// 0 means no position, so set also stores "" for 0 or for a non-number.
		if (d == 0)
			return "";
		// For example, 22.5 with the default 6 digits gives "22.500000". The US locale keeps the
		// '.' decimal separator.
		int digits = ainfo.get("format.digits").isEmpty() ? 6 : ainfo.getInt("format.digits");
		return String.format(Locale.US, "%." + digits + "f", d);
	}

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		return format(ainfo, val);
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		String res = format(ainfo, val);
		data.set(ainfo.get("field"), res);
		return res;
	}

	@Override
	public String type()
	{
		return "latlng";
	}
}
