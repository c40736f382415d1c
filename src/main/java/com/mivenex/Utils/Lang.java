package com.mivenex.Utils;

/**
 * Texts of the current language. UtilsApp merges the lang file and the dict file into gsLang, with
 * full key paths such as "lang.common.keys.ok". A config value that is not a key is plain text and
 * is shown as it is.
 */
public class Lang {
	static TreeNode gsLang = new TreeNode();

	/**
	 * The text at key, else at "lang." + key; a missing key gives "" (a key is a path starting with
	 * "lang." or with another root of the language tree, with or without "lang."), any other
	 * string is returned unchanged.
	 */
	public static String get(String key) {
		if (key == null || key.isEmpty())
			return "";
		String val = lookup(key);
		// A key starting with "lang." is never returned as plain text; if missing it gives "".
		if (!val.isEmpty() || key.startsWith("lang."))
			return val;
		int dot = key.indexOf('.');
		// For example, a missing "common.keys.ok" under an existing "lang.common" gives "" instead
		// of the raw key. Text with an unknown root comes back unchanged.
		if (dot > 0 && (gsLang.has(key.substring(0, dot)) || gsLang.has("lang." + key.substring(0, dot))))
			return "";
		return key;
	}

	public static String get(TreeNode node, String key) {
		if (node == null)
			return "";
		return get(node.get(key));
	}

	/**
	 * Message of a return code ("lang.msg.<code>"); the code itself when there is none.
	 */
	public static String getMsg(String code) {
		if (code == null || code.isEmpty())
			return "";
		String msg = lookup("lang.msg." + code);
		// A code without a message is shown as the code itself.
		return msg.isEmpty() ? code : msg;
	}

	/**
	 * Entry val of a dictionary, else its "default" entry.
	 */
	public static String getDict(String dict, String val) {
		String res = lookup(dict + "." + val);
		if (res.isEmpty())
			res = lookup(dict + ".default");
		return res;
	}

	public static boolean has(String key) {
		return gsLang.has(key);
	}

	/**
	 * The sub-tree at key, or an empty node (not added to the tree) when there is none.
	 */
	public static TreeNode node(String key) {
		TreeNode node = gsLang.nodeGet(key);
		// Writes to the returned empty node are not kept in the tree.
		return node != null ? node : new TreeNode();
	}

	static String lookup(String key) {
		String val = gsLang.get(key);
		// Each lookup tries the key as given, then with "lang." in front.
		if (val.isEmpty() && !key.startsWith("lang."))
			val = gsLang.get("lang." + key);
		return val;
	}
}
