package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

import java.math.BigDecimal;

/**
 * The stored number times the factor "format.rate", e.g. a voltage in tenths (125) with 0.1 shows
 * "12.5". "format.digits" sets the decimals; by default as many as the factor has (0.1 gives 1,
 * 10 gives 0). set divides by the factor and stores a whole number when the result is one.
 */
public class FormatterMultiply implements IFormatter
{
	static BigDecimal factor(TreeNode ainfo)
	{
		try
		{
			return new BigDecimal(ainfo.get("format.rate"));
		} catch (NumberFormatException e)
		{
			// A missing or unreadable rate counts as a factor of 1.
			return BigDecimal.ONE;
		}
	}

	@Override
	public String get(TreeNode ainfo, TreeNode data, String val)
	{
		BigDecimal f = factor(ainfo);
		BigDecimal v;
		try
		{
			v = new BigDecimal(val.trim());
		} catch (NumberFormatException e)
		{
			return val;
		}
		// For example, 0.1 has scale 1. 10 strips to 1E+1 with scale -1, which is raised to 0
		// decimals.
		int digits = Math.max(f.stripTrailingZeros().scale(), 0);
		if (!ainfo.get("format.digits").isEmpty())
			digits = ainfo.getInt("format.digits");
		// Rounding is half up; for example, 125 times 0.1 gives "12.5".
		return v.multiply(f).setScale(digits, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	@Override
	public String set(TreeNode ainfo, TreeNode data, String val)
	{
		BigDecimal f = factor(ainfo);
		String res = val;
		try
		{
			// A zero factor stores the text unchanged, so there is no division by zero.
			if (f.signum() != 0)
			{
				// For example, "12.5" divided by 0.1 gives 125.000000, which strips to 1.25E+2.
				// The scale test then writes it as "125", not in exponent form. A non-number is
				// stored as given.
				BigDecimal v = new BigDecimal(val.trim()).divide(f, 6, BigDecimal.ROUND_HALF_UP).stripTrailingZeros();
				res = v.scale() <= 0 ? v.toBigInteger().toString() : v.toPlainString();
			}
		} catch (NumberFormatException e)
		{
		}
		data.set(ainfo.get("field"), res);
		return res;
	}

	@Override
	public String type()
	{
		return "multiply";
	}
}
