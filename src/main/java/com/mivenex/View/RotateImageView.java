package com.mivenex.View;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.ResUtil;

/**
 * Draws an image stretched to the view, rotated by a degree around a centre point in px.
 */
public class RotateImageView extends View {
	private Bitmap _bmp;
	private float _cx, _cy, _degree;
	private Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private Rect _dst = new Rect();

	public RotateImageView(Context context) {
		super(context);
	}

	/**
	 * "@name" is a drawable resource; any other value is an asset or file path.
	 */
	public void setImage(String image) {
		// A null or empty value clears the image, and onDraw then draws nothing.
		if (image == null || image.isEmpty()) {
			_bmp = null;
		} else if (image.charAt(0) == '@') {
			int id = ResUtil.getDraw(image);
			// An id of 0 or less leaves no image.
			_bmp = id > 0 ? BitmapFactory.decodeResource(getResources(), id) : null;
		} else {
			_bmp = AssetsUtil.getBitmap(getContext(), image);
		}
		invalidate();
	}

	public void setCenter(float x, float y) {
		_cx = x;
		_cy = y;
		invalidate();
	}

	public void setDegree(float degree) {
		_degree = degree;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (_bmp == null)
			return;
		_dst.set(0, 0, getWidth(), getHeight());
		canvas.save();
		// The centre is in view pixels; until setCenter is called it is (0,0), the top-left
		// corner.
		canvas.rotate(_degree, _cx, _cy);
		// A null source rect draws the whole bitmap stretched to the view, ignoring its aspect
		// ratio.
		canvas.drawBitmap(_bmp, null, _dst, _paint);
		// This undoes the rotation for anything drawn after.
		canvas.restore();
	}
}
