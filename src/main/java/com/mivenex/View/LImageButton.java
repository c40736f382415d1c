package com.mivenex.View;

import android.content.Context;
import android.widget.ImageButton;

/**
 * ImageButton without the platform button frame that shows an image named by a config string.
 */
public class LImageButton extends ImageButton {
	public LImageButton(Context context) {
		super(context);
		setBackground(null);
		setPadding(0, 0, 0, 0);
		setScaleType(ScaleType.FIT_XY);
	}

	public void setImage(String image) {
		LImageView.load(this, image);
	}
}
