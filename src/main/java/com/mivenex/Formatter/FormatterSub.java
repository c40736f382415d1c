package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * Part of the stored text: "format.len" characters from "format.start" (0-based), or to the end
 * when len is 0 or unset; both are held to the text. set writes the text back over that part
 * and keeps the rest of the stored value.
 */
public class FormatterSub implements IFormatter
{
	static int[] range(TreeNode ainfo, int n)
	{
		// start is held to 0..n, and len 0 runs to the end. For example, "ABCDEF" with start 2 and
		// len 3 gives "CDE".
		int start = Math.min(Math.max(ainfo.getInt("format.start"), 0), n);
		int len = ainfo.getInt("format.len");
		int end = len > 0 ? Math.min(start + len, n) : n;
		return new int[] {start, end};
	}

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		int[] r = range(ainfo, val.length());
		return val.substring(r[0], r[1]);
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		String key = ainfo.get("field");
		String old = data.get(key);
		int[] r = range(ainfo, old.length());
		// The range is taken on the stored value, and val may differ in length. For example,
		// "ABCDEF" with start 2, len 3 and val "xy" gives "ABxyF".
		String res = old.substring(0, r[0]) + val + old.substring(r[1]);
		data.set(key, res);
		return res;
	}

	@Override
	public String type()
	{
		return "sub";
	}
}
