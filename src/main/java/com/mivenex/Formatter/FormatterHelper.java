/*
 * Keeps a registry of IFormatter objects keyed by type name and routes field reads and writes
 * through it. Each entry point calls init() first, which fills the map only while it is empty and
 * then passes it to MyApplication.initFormatter. A read takes the field's value from the data node
 * and lets a "struct" mapping from the app config replace it when that mapping yields text. It
 * then hands the value to the formatter named by the type. A write makes the same choices, in the
 * same order of precedence.
 */
package com.mivenex.Formatter;

import com.mivenex.Data.DataHelper;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;

import java.util.Map;
import java.util.TreeMap;

public class FormatterHelper
{
	/**
	 * Shared by all calls; "date" and "datetime" map to separate FormatterDate instances.
	 */
	static Map<String, IFormatter> _fmts = new TreeMap<String, IFormatter>();

	static void init()
	{
		if (_fmts.isEmpty())
		{
			_fmts.put("dict", new FormatterDict());
			_fmts.put("date", new FormatterDate());
			_fmts.put("datetime", new FormatterDate());
			_fmts.put("latlng", new FormatterLatLng());
			_fmts.put("phoneMask", new FormatterPhoneMask());
			_fmts.put("sub", new FormatterSub());
			_fmts.put("multiply", new FormatterMultiply());

			_fmts.put("expdate", new FormatterExpDate());
			_fmts.put("triptime", new FormatterTripTime());
			_fmts.put("datetrip", new FormatterDateTrip());
			_fmts.put("data", new FormatterData());
			_fmts.put("bits", new FormatterBits());

			MyApplication.initFormatter(_fmts);
		}
	}

	// 以 ainfo 作为数据的配置
	public static String get(TreeNode ainfo, TreeNode data)
	{
		String key = ainfo.get("field");
		String defval = ainfo.get("defval");

		String value = data.get(key);
		String type = ainfo.get("format.type");
		String struct = ainfo.get("format.struct");
		init();

		if (!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct))
		{
			String tvalue = DataHelper.get(UtilsApp.gsAppCfg().node(struct), data);
			if (!tvalue.isEmpty())
				value = tvalue;
		}

		if (type.isEmpty())
		{
			// The default value applies only when no format type is set; a formatter receives an
			// empty value as it is.
			if (value.isEmpty() && !defval.isEmpty())
				return defval;
			return value;
		}
		// An unknown type name falls back to the unformatted value.
		IFormatter fmt = _fmts.get(type);
		return fmt == null ? value : fmt.get(ainfo, data, value);
	}

	// 以 fmtNode. 作为数据的配置
	public static String get(TreeNode ainfo, TreeNode fmtNode, TreeNode data)
	{
		String key = ainfo.get("field");
		String defval = ainfo.get("defval");

		String value = data.get(key);
		// Same flow as the ainfo-only overload, but type and struct come from fmtNode's own "type"
		// and "struct" keys instead of ainfo's "format." prefix.
		String type = fmtNode.get("type");
		String struct = fmtNode.get("struct");
		init();

		String tvalue;
		if (!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct) && !(tvalue = DataHelper.get(UtilsApp.gsAppCfg().node(struct), data)).isEmpty())
			value = tvalue;

		if (type.isEmpty())
		{
			if (value.isEmpty() && !defval.isEmpty())
				return defval;
			return value;
		}
		IFormatter fmt = _fmts.get(type);
		return fmt == null ? value : fmt.get(ainfo, data, value);
	}

	public static int set(TreeNode ainfo, TreeNode data, String value)
	{
		String key = ainfo.get("field");
		String defval = ainfo.get("defval");
		String type = ainfo.get("format.type");
		String struct = ainfo.get("format.struct");
		init();

		// Returns -1 without writing when no field is configured.
		if (key.isEmpty())
			return -1;

		// A struct mapping takes precedence over the type, so no formatter is consulted.
		if (!struct.isEmpty() && UtilsApp.gsAppCfg().has(struct))
		{
			DataHelper.set(UtilsApp.gsAppCfg().node(struct), data, value);
			return 0;
		}

		if (type.isEmpty())
		{
			data.set(key, value);
			return 0;
		}

		IFormatter fmt = _fmts.get(type);
		if (fmt != null)
		{
			// The formatter's return value is ignored and 0 is reported.
			fmt.set(ainfo, data, value);
			return 0;
		}

		// An unknown type still stores the raw value but reports -1.
		data.set(key, value);
		return -1;

	}
}
