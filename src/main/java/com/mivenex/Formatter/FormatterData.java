package com.mivenex.Formatter;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

/**
 * A value held inside a device data block: "format.data" is the app-config path of an IData
 * config (type bits/int/hex/str with its field, pos, len...), and DataHelper reads or writes it.
 * Without such a config the plain value is shown and stored.
 */
public class FormatterData implements IFormatter
{
	static TreeNode cfg(TreeNode ainfo)
	{
		String path = ainfo.get("format.data");
		// A missing path, or one absent from the app config, means plain value handling.
		if (path.isEmpty() || !UtilsApp.gsAppCfg().has(path))
			return null;
		return UtilsApp.gsAppCfg().node(path);
	}

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		TreeNode cfg = cfg(ainfo);
		// Without a config the stored text is shown unchanged.
		return cfg == null ? val : DataHelper.get(cfg, data);
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		TreeNode cfg = cfg(ainfo);
		if (cfg == null)
			data.set(ainfo.get("field"), val);
		else
			DataHelper.set(cfg, data, val);
		// The input is returned as given, not what DataHelper stored.
		return val;
	}

	@Override
	public String type()
	{
		return "data";
	}
}
