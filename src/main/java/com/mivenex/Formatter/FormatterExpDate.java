package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

/**
 * An expiry date in epoch seconds. A negative value or 1 means it never expires and shows the
 * "unlimited" text DateTime uses; other values show as dates in "format.pattern" (default
 * "Y-M-D"). set turns that text back into -1 and dates back into seconds.
 */
public class FormatterExpDate implements IFormatter
{
	static String never()
	{
		return Lang.get("common.unit.date_unimlined");
	}

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		long t;
		try
		{
			t = Long.parseLong(val);
		} catch (NumberFormatException e)
		{
			// A non-numeric value is shown as it is.
			return val;
		}
		// 1 counts as unlimited along with every negative value.
		if (t < 0 || t == 1)
			return never();
		return DateTime.format(t, FormatterDate.pattern(ainfo, "Y-M-D"), 0);
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		String res;
		// "-1" or the unlimited text both store -1. Empty input never counts as unlimited and goes
		// through the date parse instead.
		if (val.equals("-1") || (!val.isEmpty() && val.equals(never())))
			res = "-1";
		else
			res = FormatterDate.parse(val, FormatterDate.pattern(ainfo, "Y-M-D"));
		data.set(ainfo.get("field"), res);
		return res;
	}

	@Override
	public String type()
	{
		return "expdate";
	}
}
