package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * A duration in seconds as days, hours and minutes, e.g. 93780 gives 1 day 2 hours 3 minutes
 * (units from lang.unit.*). Days show only when there are any, hours when there are days or
 * hours; minutes always. Display only: set stores nothing.
 */
public class FormatterTripTime implements IFormatter
{
	public static String format(long time)
	{
		// A negative duration shows as 0 minutes.
		if (time < 0)
			time = 0;
		long d = time / 86400;
		long h = time % 86400 / 3600;
		// For example, 93780 s gives d = 1, then 7380 s remain, so h = 2 and m = 3; seconds are
		// dropped.
		long m = time % 3600 / 60;

		String res = "";
		if (d > 0)
			res += d + Lang.get("lang.unit.day");
		if (d > 0 || h > 0)
			res += h + Lang.get("lang.unit.hour");
		return res + m + Lang.get("lang.unit.minute");
	}

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		if (val.isEmpty())
			return "";
		try
		{
			return format(Long.parseLong(val));
		} catch (NumberFormatException e)
		{
			// A non-numeric value is shown as it is.
			return val;
		}
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		return null;
	}

	@Override
	public String type()
	{
		return "triptime";
	}
}
