/*
 * Creates an ImageView from the bitmap asset named by the node's "path", sizes it relative to the
 * rect width, centers it horizontally at the rect's top, and returns its height. A "scale" above
 * 0.01 gives a square of that fraction of the width. Otherwise "scalex" sets the width and
 * "scaley" sets the height as a fraction of that width.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorImage extends IViewCreator {
    ImageView _image;
    int _input;
    /**
     * create stores the node here, and this class reads it from this field.
     */
    TreeNode _node;
	
	public CreatorImage() {
		super();
	}

	@Override
	public int create(int idx, MyRelativeLayout layout, final TreeNode node, Rect rect, float scale) {
        scale = node.getFloat("scale");

        _node = node;
        _image = new ImageView(layout.getContext());
		if (_image == null) {
			return -1;
		}

		float hh, ww;
		// With a rect width of 300 and scale 0.5, the image is 150 by 150. With scale 0, scalex
		// 0.8 and scaley 0.5, it is 240 wide and 120 high.
		if (scale > 0.01) {
			ww = rect.width() * scale;
	        hh = rect.width() * scale;
		} else {
	    	float scalex = node.getFloat("scalex");
	    	float scaley = node.getFloat("scaley");
	    	ww = rect.width() * scalex;
	        hh = ww * scaley;
		}
        RelativeLayout.LayoutParams layp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Centers the image in the rect: with left 0, width 300 and ww 150, the margin is 0 + 150
        // - 75 = 75. rect.width()/2 uses integer division.
        layp.leftMargin = (int)(rect.left+rect.width()/2-ww/2);
        layp.topMargin = rect.top;
        layp.width = (int)ww;
        layp.height = (int)hh;
        _image.setImageBitmap(AssetsUtil.getBitmap(layout.getContext(), node.get("path")));
		layout.addView(_image, layp);
		// An image marked "avatar" starts the picker for the user's picture when tapped.
		if (node.get("avatar").equals("1")) {
			_image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ConfigActivity._mainActivity.pickAvatar();
				}
			});
		}
		// Reports the image height so the caller knows how much vertical space the image takes.
		return layp.height;
	}


	@Override
	public boolean updateField(TreeNode dataField) {
		return true;
	}


    @Override
    public String getLabel() {
        return null;
    }


	@Override
	public boolean setField(TreeNode dataField) {
		return true;
	}

	@Override
	public boolean verify() {
		return false;
	}
}
