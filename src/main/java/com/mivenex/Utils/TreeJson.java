package com.mivenex.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

/**
 * JSON text into a TreeNode, the counterpart of TreeNode.toJson(). Objects become child nodes, arrays
 * become "[000]", "[001]", ... slots (as LoadXml numbers them), "#" keys become attributes and every
 * scalar is kept as its text (null as ""). Values are merged into the node given.
 */
public class TreeJson {

	/**
	 * Returns false, leaving the node unchanged, when the text is not a JSON object or array.
	 */
	public static boolean parse(TreeNode node, String json) {
		if (node == null || json == null || json.trim().isEmpty())
			return false;
		Object val;
		try {
			val = new JSONTokener(json).nextValue();
		} catch (JSONException e) {
			return false;
		}
		if (val instanceof JSONObject)
			fill(node, (JSONObject) val);
		else if (val instanceof JSONArray)
			fill(node, (JSONArray) val);
		else
			return false;
		return true;
	}

	static void fill(TreeNode node, JSONObject obj) {
		Iterator<String> keys = obj.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			if (key.isEmpty())
				continue;
			Object val = obj.opt(key);
			if (key.charAt(0) == TreeNode.gsAttrPrefixChr)
				node.setAttrs(key, text(val));
			else
				put(node.internalNode(key), val);
		}
	}

	static void fill(TreeNode node, JSONArray arr) {
		node.checkType(TreeNode.arrayValue);
		for (int i = 0; i < arr.length(); i++)
			put(node.internalNode(String.format("[%03X]", i)), arr.opt(i));
	}

	static void put(TreeNode child, Object val) {
		if (val instanceof JSONObject)
			fill(child, (JSONObject) val);
		else if (val instanceof JSONArray)
			fill(child, (JSONArray) val);
		else
			child.internalSet(text(val));
	}

	static String text(Object val) {
		if (val == null || val == JSONObject.NULL)
			return "";
		return String.valueOf(val);
	}
}
