/*
 * Places one image, loaded from the asset at the node's "path", into the parent, centred across
 * the width of v. Returns the image height.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorScrollView extends IViewCreator {
	ImageView _image;
	int _input;
	TreeNode _node;
	
	@Override
	public boolean updateField(TreeNode v) {
		return true;
	}

	@Override
	public boolean setField(TreeNode v) {
		return true;
	}

	@Override
	public String getLabel() {
		return null;
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect v, float defScale) {
		float scale = (float)node.getFloat("scale");
		float w,h;
        _node = node;
        _image = new ImageView(parent.getContext());
        if(_image == null) {
        	return -1;
        }
        // A scale below 0.01 becomes 0.5, and the image is a square of side v.width() * scale.
        // Example: v 400 px wide at v.left 20 gives a 200 x 200 image with left margin 20 + 200 -
        // 100 = 120.
        if(scale < 0.01) {
        	scale = 0.5f;
        }
        if(scale > 0.01) {
	        w = v.width() * scale;
	        h = v.width() * scale;
	        if(v.height() < h) {
	        	h = w;
	        }
        } else {
	        w = node.getFloat("scalex") * v.width();
	        h = node.getFloat("scaley") * v.height();
        }
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rp.leftMargin   = (int)(v.left + v.width() / 2 - w / 2);
        rp.topMargin    = (int)(v.top + v.width() / 2 - h / 2);
        rp.width        = (int)(w);
        rp.height       = (int)(h);
        _image.setImageBitmap(AssetsUtil.getBitmap(parent.getContext(), node.get("path")));
    	parent.addView(_image, rp);
		return (int)h;
	}

	@Override
	public boolean verify() {
		return false;
	}

}
