/*
 * Turns a raw value into display text by looking it up in the Lang dictionary named by the
 * "format.dict" setting, with per-dictionary "empty" and "default" fallbacks; set and type return
 * null.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;

public class FormatterDict implements IFormatter
{

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		String lang = ainfo.get("format.dict");
		String res = Lang.get(lang + "." + val);
		if (res.isEmpty())
		{
			// An empty value tries "<dict>.empty" first and uses "<dict>.default" only when that
			// entry is blank as well.
			if (val.isEmpty())
			{
				res = Lang.get(lang + ".empty");
				if (!res.isEmpty())
					return res;
			}
			return Lang.get(lang + ".default");
		}
		return res;
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		return null;
	}

	@Override
	public String type()
	{
		return null;
	}

}
