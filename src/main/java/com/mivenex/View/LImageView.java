package com.mivenex.View;

import android.content.Context;
import android.widget.ImageView;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;

/**
 * ImageView that shows an image named by a config string, stretched to the view.
 */
public class LImageView extends ImageView {
	public LImageView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
	}

	public void setImage(String image) {
		load(this, image);
	}

	/**
	 * "@name" is a drawable resource; any other value is an asset or file path. An unknown
	 * resource or an empty name clears the image.
	 */
	static void load(ImageView view, String image) {
		if (image == null || image.isEmpty()) {
			view.setImageDrawable(null);
		} else if (image.charAt(0) == '@') {
			int id = ResUtil.getDraw(image);
			if (id > 0)
				view.setImageResource(id);
			else
				view.setImageDrawable(null);
		} else {
			view.setImageBitmap(AssetsUtil.getBitmap(view.getContext(), image));
		}
	}
}
