package com.mivenex.Formatter;

import com.mivenex.Utils.DateTime;
import com.mivenex.Utils.TreeNode;

/**
 * Epoch seconds (or ms) as local date text in the DateTime pattern "format.pattern"; without
 * one, "Y-M-D" for type "date" and "Y-M-D h:i:s" for "datetime". set parses text in the same
 * pattern back to seconds; digits are stored as they are.
 */
public class FormatterDate implements IFormatter
{
	static String pattern(TreeNode ainfo, String def)
	{
		String pat = ainfo.get("format.pattern");
		if (!pat.isEmpty())
			return pat;
		// Type "datetime" matters only when no explicit pattern is set.
		return ainfo.get("format.type").equals("datetime") ? "Y-M-D h:i:s" : def;
	}

	/**
	 * The SimpleDateFormat pattern of a DateTime pattern: Y y M/m D/d H/h i s are date fields,
	 * anything else is literal text.
	 */
	static String javaPattern(String pat)
	{
		StringBuilder sb = new StringBuilder();
		for (char c : pat.toCharArray())
		{
			switch (c)
			{
				case 'Y': sb.append("yyyy"); break;
				case 'y': sb.append("yy"); break;
				case 'M': case 'm': sb.append("MM"); break;
				case 'D': case 'd': sb.append("dd"); break;
				case 'H': case 'h': sb.append("HH"); break;
				case 'i': sb.append("mm"); break;
				case 's': sb.append("ss"); break;
				// Other letters are quoted so SimpleDateFormat treats them as literals. For
				// example, "Y-M-D h:i" becomes "yyyy-MM-dd HH:mm"; note that 'h' maps to the
				// 24-hour HH.
				default:
					if (Character.isLetter(c))
						sb.append('\'').append(c).append('\'');
					else
						sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Seconds of a date text, or "" when it does not parse.
	 */
	static String parse(String val, String pat)
	{
		// A string of digits only is taken as already being an epoch value and stored as is.
		if (val.matches("\\d+"))
			return val;
		long t = DateTime.parser(val, javaPattern(pat));
		// A parser result of 0 counts as failure, so a date at epoch 0 also stores "".
		return t == 0 ? "" : "" + t;
	}

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		return DateTime.format(val, pattern(ainfo, "Y-M-D"), 0);
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		// Text that does not parse still overwrites the field, with "".
		String res = parse(val, pattern(ainfo, "Y-M-D"));
		data.set(ainfo.get("field"), res);
		return res;
	}

	@Override
	public String type()
	{
		return "date";
	}
}
