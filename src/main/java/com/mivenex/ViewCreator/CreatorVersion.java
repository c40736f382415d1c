/*
 * Shows the app version as a non-clickable TextView reading "V" plus Distribute.getAppVersion(),
 * orange by default and sized to 40% of the rect height. resetRect positions it according to the
 * node's "align.mode". An optional "style.text" section overrides size, colour, background and
 * font. create returns the configured "return" value if present, otherwise the laid-out height.
 * The field methods report success without touching the argument, and getLabel returns null, so
 * the row carries no data.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Distribute;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorVersion extends IViewCreator
{
	int             _idx;
	int             _input;
	TreeNode        _node;
	TextView  _button;

	@Override
	public int create(int idx, MyRelativeLayout panel, TreeNode node,Rect rect, float r){
        float scale= node.getFloat("scale");
        _node = node;
        _idx = idx;
        {
            _button = new TextView(panel.getContext());
            if (_button == null)
                return -1;
            float _scale = 1.0f;
            if (scale < 0.01)
                _scale = 0;
            else if (scale == 0.01) {
                _scale = 1.0f;
            }

            _button.setText("V"+ Distribute.getAppVersion());
            _button.setTextSize((float)((double)DensityUtil.px2dip(panel.getContext(), rect.height()) * 0.4));
            _button.setTextColor(DensityUtil.getRgb("ffa500"));
            // Gravity comes from the "style.button" subnode via UtilsField.getTextAlignment, even
            // though the other styling is read from "style.text".
            _button.setGravity(UtilsField.getTextAlignment(_node.node("style.button")));

            RelativeLayout.LayoutParams lp0 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // Every recognised align mode overwrites these margins in resetRect; for any other
            // mode they stay, with width and height left as MATCH_PARENT.
            lp0.topMargin = rect.top;
            lp0.leftMargin += rect.left;
            resetRect(node,panel,rect,lp0);

            panel.addView(_button, lp0);
            _button.setClickable(false);

            if(_node.has("style.text")) {
                // A value above 0.01 replaces the default 0.4 factor.
                float fscale = _node.getFloat("style.text.scale");
                if (fscale > 0.01)
                    _button.setTextSize(DensityUtil.px2dip(panel.getContext(), rect.height()) * fscale);

                String color = _node.get("style.text.color");
                if (!color.isEmpty()) {
                    _button.setTextColor(DensityUtil.getRgb(color));
                }
                String background = _node.get("style.text.background");
                // Here any other non-empty background is loaded as an asset drawable, with no '@'
                // resource lookup.
                if (background.equalsIgnoreCase("transparent")) {
                    _button.setBackgroundResource(R.drawable.transparent);
                } else if (!background.isEmpty()) {
                    _button.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background));
                }
                String typefont = _node.get("style.text.font");
                if (!typefont.isEmpty()) {
                    Typeface typeFace = FontUtil.getFont(panel.getContext(), typefont);
                    if (typeFace != null)
                        _button.setTypeface(typeFace);
                }
            }
            // "return" overrides the reported height. Otherwise lp0.height is rect.height() for
            // every recognised mode, or MATCH_PARENT (-1) for an unrecognised one.
            if(_node.has("return"))
                return _node.getInt("return");
            return lp0.height;
        }
	}

    /**
     * Writes margins and size into plp0; the horizontal and bottom anchoring use the panel's _iw
     * and _ih values.
     */
    private void resetRect(TreeNode node,MyRelativeLayout panel,Rect rect, RelativeLayout.LayoutParams plp0) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) panel.getLayoutParams();
        int height = panel._ih;
        int width = panel._iw;

        float offset = node.getFloat("offset");
        TreeNode alignNode = node.node("align");
        String value = alignNode.get("mode");
        if (offset < 0.001)
            offset = rect.width() * 0.15f;
        if (value.isEmpty()) {
            plp0.leftMargin = (int) (rect.left + offset);
            plp0.topMargin = rect.top;
            plp0.width = (int) (rect.width() - offset * 2);
            plp0.height = rect.height();
        } else if (value.equals("left")) {
            float height1 = alignNode.getFloat("height");
            if (height1 < 0.1)
                height1 = rect.bottom;
            float _scale = alignNode.getFloat("scale");
            float dy = DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("marginTop"));
            dy = rect.top;

            plp0.leftMargin = (int) (DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("marginLeft")));
            plp0.rightMargin = DensityUtil.dip2px(panel.getContext(), alignNode.getInt("marginRight"));
            plp0.topMargin = (int) (dy);
            plp0.width = (int) ((float) rect.width() * _scale);
            plp0.height = rect.height();
        } else if (value.equals("right")) {
            float height1 = DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("height"));
            if (height1 < 0.1)
                height1 = rect.bottom;
            float _scale = alignNode.getFloat("scale");
            float dy = DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("marginTop"));
            dy = rect.top;

            // Anchors from the right: for example, _iw 1080, marginRight 16 dp at density 2 (32
            // px), rect width 400 and scale 0.5 give a left margin of 1080-32-200 = 848. The view
            // width is taken from rect.right times scale.
            plp0.leftMargin = (int) ((width - DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("marginRight")) - (float) rect.width() * _scale));
            plp0.rightMargin = DensityUtil.dip2px(panel.getContext(), alignNode.getInt("marginRight"));
            plp0.topMargin = (int) (dy);
            plp0.width = (int) ((float) rect.right * _scale);
            plp0.height = rect.height();
        } else if (value.equals("leftBottom")) {
            float height1 = alignNode.getFloat("height");
            if (height1 < 0.1)
                height1 = rect.bottom;
            float _scale = alignNode.getFloat("scale");
            // Anchors to the bottom: for example, _ih 1920, marginBottom 20 dp at density 2 (40
            // px) and rect height 100 give a top of 1780.
            float dy = height - DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("marginBottom")) - rect.height();

            plp0.leftMargin = (int) (DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("marginLeft")));
            plp0.rightMargin = DensityUtil.dip2px(panel.getContext(), alignNode.getInt("marginRight"));
            plp0.topMargin = (int) (dy);
            plp0.width = (int) ((float) rect.width() * _scale);
            plp0.height = rect.height();
        } else if (value.equals("rightBotton")) {
            float height1 = alignNode.getFloat("height");
            if (height1 < 0.1)
                height1 = rect.bottom;
            float _scale = alignNode.getFloat("scale");
            float dy = height - DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("marginBottom")) - rect.height();

            plp0.leftMargin = (int) ((width - DensityUtil.dip2px(panel.getContext(), alignNode.getFloat("marginRight")) - (float) rect.width() * _scale));
            plp0.rightMargin = DensityUtil.dip2px(panel.getContext(), alignNode.getInt("marginRight"));
            plp0.topMargin = (int) (dy);
            plp0.width = (int) ((float) rect.right * _scale);
            plp0.height = rect.height();
        }
    }

	@Override
	public boolean updateField(TreeNode argument) {
		return true;
	}

	@Override
	public String getLabel() {
		// A null label, matching the rows that write no field.
		return null;
	}

    @Override
    public boolean setField(TreeNode argument) {
		return true;
    }

    @Override
    public boolean verify() {
        return false;
    }
}
