package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

/**
 * The time span of a trip: the start (the field, epoch seconds) as "M-D h:i", and when
 * "format.end" names the field holding the end, "~" and the end, as "h:i" on the same day or
 * "M-D h:i" on another. Display only: set stores nothing.
 */
public class FormatterDateTrip implements IFormatter
{
	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		long start = parse(val);
		// A start that is non-numeric, 0 or negative shows nothing, not even the end.
		if (start <= 0)
			return "";
		String res = DateTime.format(start, "M-D h:i", 0);

		String end = ainfo.get("format.end");
		// A missing or non-numeric end shows the start alone.
		long stop = end.isEmpty() ? 0 : parse(data.get(end));
		if (stop > 0)
		{
			// Same day is decided by comparing the local date texts.
			boolean sameDay = DateTime.format(start, "Y-M-D", 0).equals(DateTime.format(stop, "Y-M-D", 0));
			res += "~" + DateTime.format(stop, sameDay ? "h:i" : "M-D h:i", 0);
		}
		return res;
	}

	static long parse(String val)
	{
		try
		{
			return Long.parseLong(val);
		} catch (NumberFormatException e)
		{
			return 0;
		}
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		// Returning null stores nothing, as the value is derived and display only.
		return null;
	}

	@Override
	public String type()
	{
		return "datetrip";
	}
}
