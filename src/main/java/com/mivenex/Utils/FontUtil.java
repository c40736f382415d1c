package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Map;
import java.util.TreeMap;

/**
 * Typefaces named in the config: an asset font file (as given or under "fonts/"), else a system
 * font family of that name. Loaded fonts are cached.
 */
public class FontUtil {
	static final Map<String, Typeface> _fonts = new TreeMap<>();

	/**
	 * This is synchronized because the TreeMap cache is not thread-safe.
	 */
	public static synchronized Typeface getFont(Context context, String font) {
		Typeface tf = _fonts.get(font);
		if (tf != null)
			return tf;
		for (String path : new String[] { font, "fonts/" + font }) {
			try {
				tf = Typeface.createFromAsset(context.getAssets(), path);
				break;
			} catch (RuntimeException e) {
				tf = null;
			}
		}
		if (tf == null)
			tf = Typeface.create(font, Typeface.NORMAL);
		_fonts.put(font, tf);
		return tf;
	}
}
