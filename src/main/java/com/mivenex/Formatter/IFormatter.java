package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

/**
 * Turns a stored field value into display text (get) and display text back into the stored value
 * (set). ainfo is the field's view config (its "field" and "format.*" keys); set writes the stored
 * value into data itself and returns it, or returns null when it stores nothing.
 */
public interface IFormatter
{
	/**
	 * val is the stored text of the field, and the result is what the view shows.
	 */
	String get(TreeNode ainfo, TreeNode data, String val);

	/**
	 * Callers must treat a null result as "nothing stored".
	 */
	String set(TreeNode ainfo, TreeNode data, String val);

	String type();
}
