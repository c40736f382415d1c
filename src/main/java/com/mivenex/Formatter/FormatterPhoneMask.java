package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * A phone number with all but its first 3 and last 4 digits masked: "13812345678" shows
 * "138****5678"; 7 characters or fewer show unmasked. set keeps the stored number when given
 * masked text back, and stores any other text.
 */
public class FormatterPhoneMask implements IFormatter
{
	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		int n = val.length();
		// For example, 12345678 (8 characters) gives "123*5678", while 7 or fewer characters show
		// in full.
		if (n <= 7)
			return val;
		StringBuilder sb = new StringBuilder(val.substring(0, 3));
		for (int i = 3; i < n - 4; i++)
			sb.append('*');
		return sb.append(val.substring(n - 4)).toString();
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		String key = ainfo.get("field");
		// Any '*' is taken as masked display text, so the stored number is returned and not
		// overwritten.
		if (val.indexOf('*') >= 0)
			return data.get(key);
		data.set(key, val);
		return val;
	}

	@Override
	public String type()
	{
		return "phoneMask";
	}
}
