package com.mivenex.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;

/**
 * dp/px conversion, config colours ("RRGGBB" or "AARRGGBB", with or without '#') and shapes built
 * from a layer node: mode (rect, oval, line, ring), color, radius (dp), stroke.width (dp),
 * stroke.color, and for the state drawables press.color and disable.color.
 */
public class DensityUtil {

	public static int dip2px(Context context, float dp) {
		// The + 0.5 rounds positive values to nearest. For example, 10 dp at density 2.75 gives
		// 27.5 + 0.5, which is 28 px.
		return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int px2dip(Context context, float px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}

	/** Opaque colour; an alpha part is ignored. Unreadable text gives black. */
	public static int getRgb(String color) {
		// Any alpha bits are replaced by FF.
		return 0xFF000000 | (getArgb(color) & 0x00FFFFFF);
	}

	/** Colour with alpha; six digits are opaque. Unreadable text gives black. */
	public static int getArgb(String color) {
		String c = color == null ? "" : color.trim();
		if (c.startsWith("#"))
			c = c.substring(1);
		try {
			long v = Long.parseLong(c, 16);
			// Six or fewer digits are made opaque, so "FF0000" is opaque red and "80000000" is
			// half-transparent black. Short forms are not expanded: "ABC" becomes 0xFF000ABC.
			// Empty text gives black.
			return c.length() <= 6 ? (int) (0xFF000000L | v) : (int) v;
		} catch (NumberFormatException e) {
			return Color.BLACK;
		}
	}

	public static Drawable getLayer(TreeNode layer) {
		return shape(layer, layer.get("color"));
	}

	/** The layer with its pressed colour. */
	public static Drawable getLayerPress(TreeNode layer) {
		return shape(layer, layer.get("press.color", layer.get("color")));
	}

	/** Normal, pressed and disabled states of the layer. */
	public static Drawable getLayerStatus(TreeNode layer) {
		StateListDrawable sd = new StateListDrawable();
		// StateListDrawable takes the first matching state, so the empty catch-all state must stay
		// last.
		sd.addState(new int[] { android.R.attr.state_pressed }, getLayerPress(layer));
		sd.addState(new int[] { -android.R.attr.state_enabled },
				shape(layer, layer.get("disable.color", layer.get("color"))));
		sd.addState(new int[] {}, getLayer(layer));
		return sd;
	}

	static GradientDrawable shape(TreeNode layer, String color) {
		Context context = MyApplication.getInstance();
		GradientDrawable gd = new GradientDrawable();
		String mode = layer.get("mode");
		gd.setShape(mode.equals("oval") ? GradientDrawable.OVAL : mode.equals("line") ? GradientDrawable.LINE
				: mode.equals("ring") ? GradientDrawable.RING : GradientDrawable.RECTANGLE);
		// An empty colour gives a transparent fill, not the black getArgb would return.
		gd.setColor(color.isEmpty() ? Color.TRANSPARENT : getArgb(color));
		if (layer.getFloat("radius") > 0)
			gd.setCornerRadius(dip2px(context, layer.getFloat("radius")));
		if (layer.getFloat("stroke.width") > 0)
			gd.setStroke(dip2px(context, layer.getFloat("stroke.width")), getArgb(layer.get("stroke.color")));
		return gd;
	}
}
