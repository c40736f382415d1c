/*
 * Base class for widgets built from a configuration TreeNode: a subclass overrides create and the
 * lifecycle hooks, and uses the shared helpers here to size, style and wire its Android views.
 * initSize or initSizeFlat turns design coordinates from _node (or the parent rect _prect) into a
 * pixel rect held in il/it/iw/ih, and writes the parent's scale factors _sx/_sy on the way. The
 * style and list-row helpers later read that state, above all ih, which sets default text sizes.
 * Every helper takes its style keys either from _node or, when "stylelink" is set, from the
 * app-config node of that path. setActions routes click and long-click to CmdHelper.viewAction.
 * _parent, _node and _prect must be assigned before any sizing or styling call.
 */
package com.mivenex.ViewCreator;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class IViewCreator {

	/**
	 * View index passed to CmdHelper.viewAction when a click or long click fires.
	 */
	public int _vidx;
	public View _gv;							// 本View
	/**
	 * Parent container supplying inner pixel size (_iw/_ih), design size (_vw/_vh) and title
	 * height; the sizing methods store their scale factors in it.
	 */
	public MyRelativeLayout _parent;
	/**
	 * Configuration node; every sizing and action key is read from it, and style keys too unless
	 * "stylelink" redirects them.
	 */
	public TreeNode _node;
	public ArrayList<IViewCreator> _childs = new ArrayList<>();
	/**
	 * Parent rectangle in pixels; initSizeFlat derives everything from it, and the style methods
	 * fall back to its height when ih is unset.
	 */
	Rect _prect;
	public String _id="";
	/**
	 * Prefix joined with the node's "trans_subfix" to form the transaction string sent on click.
	 */
	public String _trans="";
	// t/w/h: configured top, width, height; ih/it/il/iw/is: scaled item height, top, left, width, layout sub; cw/ch: cell size
	protected float t, w, h, cw, ch, ih, it, il, iw, is;
	// chs/cvs: horizontal and vertical cell spacing
	protected float chs, cvs;
	/**
	 * Number of cells across the item, forced to at least 1 by initSize.
	 */
	protected int ncel;

	/**
	 * Sizes the item purely from _prect, as fractions of its height. Example: prect left 0, top
	 * 100, width 400, height 80 gives il 8, it 122, iw 376, ih 36. The item sits 0.275h below the
	 * rect top and is 0.45h tall, leaving 0.1h on the left and 0.2h on the right.
	 */
	public void initSizeFlat() {
		// Scale factors are the ratio of the parent's inner pixel size to its design size, the
		// same as in initSize.
		_parent._sx = _parent._iw / _parent._vw;
		_parent._sy = _parent._ih / _parent._vh;
		il = (float)(_prect.left + _prect.height() * 0.1); //left是绝对位置
		it = (float)(_prect.top + _prect.height() * 0.275);
		iw = (float)(_prect.width() - _prect.height() * 0.3);
		ih = (float)(_prect.height() * 0.45);
	}
	
	/**
	 * Maps the node's "showmode" onto one of four animations from ConfigActivity; an empty or
	 * unrecognised value leaves mode at -1, and no animation is set.
	 */
	public void onShowLayout(final RelativeLayout parent) {
		String value = _node.get("showmode");
		int mode = -1;
		switch (value) {
			case "popup": mode = 0; break;
			case "popdown": mode = 1; break;
			case "show": mode = 2; break;
			case "hide": mode = 3; break;
		}
		switch (mode) {
		case 0:
			parent.setAnimation(ConfigActivity.getPopUpAnimation()); break;
		case 1:
			parent.setAnimation(ConfigActivity.getPopDownAnimation()); break;
		case 2:
			parent.setAnimation(ConfigActivity.getShowAnimation()); break;
		case 3:
			parent.setAnimation(ConfigActivity.getHideAnimation()); break;
		}
	}

	/**
	 * Base version only records the parent and returns -1 without building a view; the other
	 * arguments are ignored here.
	 */
	public int create(int index, final MyRelativeLayout parent, TreeNode node, Rect prect, float zoom) {
		_parent = parent;
		return -1;
	}
	
	/**
	 * Default hooks are no-ops or fixed answers (visible true, verify false, setField/updateField
	 * true) for subclasses to override.
	 */
	public void viewDidAppear(){};
	public void viewDidDisappear(){};
	public void onTrigger(TreeNode param){};
	public void changeLang(TreeNode param) {};
	public void onCreate(Bundle savedInstanceState){};
	public void onDestroy(){};
	public boolean getVisibility() {return true;};
	public void onResize(){};
	public String getLabel(){return "";};
	public void setId(String id){ _id=id;}
	public String getId(){return _id;};
	public void setTrans(String trans) {_trans = trans;};
	public String getTrans(){return _trans;};
	public void flashing(int count, int time) {};
	public boolean verify() { return false; };
	public void setField(String value){};
	public boolean setField(TreeNode value) { return true; };
	public boolean updateField(TreeNode param){return true;};
	public void saveField(){};
	public View getView(){return _gv;};
	
	/**
	 * Converts the node's design-space geometry into the pixel rect il/it/iw/ih, keeping the
	 * design values in t/w/h. Example: parent design 360x640 with inner 1080x1920 gives sx = sy =
	 * 3. A node with left 20, width 320, top 100, height 50 then yields il 60, iw 960, it 300, ih
	 * 150. The layout.mode step and the cell-grid step then adjust that rect.
	 */
	public void initSize() 
	{
		_parent._sx = _parent._iw/_parent._vw;
		_parent._sy = _parent._ih/_parent._vh;
		
		// A width below 0.001 counts as unset, and the width is taken from right minus left.
		w = _node.getFloat("width");
		if(w < 0.001)
			w = _node.getFloat("right") - _node.getFloat("left");
		iw = w*_parent._sx;
	
		il = _parent._sx * _node.getFloat("left");
		// The keywords "sttop", "relative" and "title" give pixel tops used unscaled; any other
		// "ptop" value is a design number scaled by the horizontal factor _sx, unlike "top", which
		// is scaled by _sy.
		if (_node.has("ptop")) {
			if (_node.get("ptop").equals("sttop")) {
				t = ConfigActivity._sttop;
				it = t;
			} else if (_node.get("ptop").equals("relative")) {
				t = _prect.top;
				it = t;
			} else if (_node.get("ptop").equals("title")) {
				t = _parent._title_height;
				it = t;
			} else {
				t = _node.getFloat("ptop");
	            it = _parent._sx * t;
			}
		} else {
			t = _node.getFloat("top");
			it = _parent._sy * t;
		}
		
		// With no usable height, the fallbacks are tried in order: hrate, bottom, pbottom,
		// pheight; if none is present the height is 0.
		h = _node.getFloat("height");
        if(h < 0.001)
        {
			// Height follows width: w 320, iw 960 and hrate 0.5 give h 160 and ih 480, so the
			// aspect ratio survives unequal scale factors.
			if(!_node.get("hrate").isEmpty()) {
				h = _node.getFloat("hrate") * w;
				ih = _node.getFloat("hrate") * iw;
			} else if(_node.has("bottom")) {
				// Design height is the distance from the current top t to the configured bottom,
				// then scaled by _sy.
				h = _node.getFloat("bottom") - t;
				ih = h * _parent._sy;
			} else if(_node.has("pbottom")) {
				// pbottom is a margin from the parent's bottom; the pixel height runs from it to
				// that margin. Example: _ih 1920, pbottom 20, sx 3, it 300 gives ih 1920 - 60 -
				// 300 = 1560.
				h = _parent._vh - _node.getFloat("pbottom") - t;				// 相对屏底的位置
				ih = _parent._ih - _node.getFloat("pbottom") * _parent._sx - it;	//从顶部到底部的距离
			} else if(_node.has("pheight")) {
				// pheight accepts keyword values like ptop, but "sttop" here takes the parent rect
				// top as a pixel height.
				if (_node.get("pheight").equals("sttop")) {
					h = _prect.top;
					ih = h;
				} else if (_node.get("pheight").equals("title")) {
					h = _parent._title_height;
					ih = h;
				} else {
					h = _node.getFloat("pheight");
					ih = _node.getFloat("pheight") * _parent._sx;
				}
			} else {
				h = 0;
				ih = 0;
			}
		} else {
        	// Equal design width and height keep the item square in pixels even when sx and sy
        	// differ. Example: sx 3, sy 3.2, w = h = 50 gives iw = ih = 150, not 160.
        	if(Math.abs(w - h) < 0.01)
				ih = iw;
        	else
				ih = _parent._sy * h;
        }
        // An item whose raw top plus height reaches the design bottom within 0.01 is pinned to the
        // pixel bottom, so scale rounding cannot leave a gap. This test reads the "top" and
        // "height" keys, not t and h.
        if(Math.abs( _node.getFloat("top") + _node.getFloat("height") - _parent._vh) < 0.01)
        {
        	it = _parent._ih - ih;
        }
        
        // topcenter reserves "is" pixels at the bottom (psub scaled by sx, otherwise sub by sy).
        // If the item is too tall for the space between it and _ih - is, its height is cut to fit,
        // its width is scaled by w/h to keep the aspect, and il moves right by half the parent
        // width left over. Otherwise the item is centred: _ih 1920, is 120, it 0, ih 600 moves it
        // by 600.
        if(_node.get("layout.mode").equals("topcenter")) {
			if (_node.has("layout.psub"))
				is = _node.getFloat("layout.psub") * _parent._sx;
			else
				is = _node.getFloat("layout.sub") * _parent._sy;
			if (ih > _parent._ih - is - it) {
				it = it;
				ih = _parent._ih - is - it;
				iw = w * ih / h;
				il += (_parent._iw - iw) / 2;
			} else {
				it += (_parent._ih - ih - is) / 2;
			}
		} else if(_node.get("layout.mode").equals("buttomcenter")) {
			if (_node.has("layout.psub"))
				is = _node.getFloat("layout.psub") * _parent._sx;
			else
				is = _node.getFloat("layout.sub") * _parent._sy;
			if (ih > _parent._ih - is - it) {
				it += is;
				ih = _parent._ih - is - it;
				iw = w * ih / h;
				il += (_parent._iw - iw) / 2;
			} else {
				it += (_parent._ih - ih - is) / 2;
			}
		} else if(_node.get("layout.mode").equals("top")) {
			if (_node.has("layout.psub"))
				is = _node.getFloat("layout.psub") * _parent._sx;
			else
				is = _node.getFloat("layout.sub") * _parent._sy;
			if (ih > _parent._ih - is - it) {
				ih = _parent._ih - is - it;
				iw = w * ih / h;
				il += (_parent._iw - iw) / 2;
			}
		} else if(_node.get("layout.mode").equals("fixcenter")) {
			if (ih > _parent._ih - it) {
				it += (_parent._ih - ih) / 2;
			} else {
				it += (_parent._ih - ih) / 2;
			}
		} else if(_node.get("layout.mode").equals("fixbottom")) {
			if (ih > _parent._ih - it) {
				it += (_parent._ih - ih);
			} else {
				it += (_parent._ih - ih);
			}
		} else if(_node.get("layout.mode").equals("bottom")) {
			is = _parent._sx * _node.getFloat("layout.sub");
			// The item ends is pixels above the parent bottom, where is is layout.sub scaled by
			// sx.
			it = _parent._ih - is - ih;
		} else if(_node.get("layout.mode").equals("center")) {
			is = _node.getFloat("layout.rate");
			// layout.rate is the fraction of the item placed above the vertical middle: rate 0.5,
			// _ih 1920 and ih 400 give it 960 - 200 = 760, so the item is centred.
			it = _parent._ih / 2f - ih*is;
		} else if(_node.get("layout.mode").equals("bottomcenter")) {
			is = _parent.getH(_node.getFloat("layout.sub"), iw, w, _node.getFloat("layout.sub"));
			// The reserved space comes from the parent's getH with layout.sub. A fitting item has
			// its current top subtracted from the free space as well: it 100, _ih 1920, ih 400, is
			// 120 gives it 100 + (1920 - 400 - 120 - 100) / 2 = 750.
			if (ih > _parent._ih - is - it) {
				it = it;
				ih = _parent._ih - is - it;
				iw = w * ih / h;
				il += (_parent._iw - iw) / 2;
			} else {
				it += (_parent._ih - ih - is - it) / 2;
			}
		}
		// Cell grid: cw and ch come from the parent's conversion of the node's "iw" and "ih" keys.
		// chs spreads the leftover width over ncel + 1 gaps: iw 960, cw 200, ncel 4 gives (960 -
		// 800) / 5 = 32. Cells wider than iw make chs negative.
		ncel = _node.getInt("cell");
		if(ncel <= 0) ncel = 1;
		cw = _parent.getX(_node.getInt("iw"));
		ch = _parent.getYofX(_node.getInt("ih"));
		chs = (iw - cw * ncel) / (ncel+1);
		// Vertical spacing uses "vspace" when positive, otherwise the horizontal spacing.
		if(_node.getInt("vspace") > 0) {
			cvs = _parent.getYofX(_node.getInt("vspace"));
		} else {
			cvs = chs;
		}
		// Applied after every layout mode, so "hasspace" shifts the final top by the parent rect's
		// top.
		if(_node.get("hasspace").equals("1")) {
			it += _prect.top;
		}
	}
	
	/**
	 * Background precedence: an image of "transparent" (any case) wins, then any other image from
	 * assets, then a colour, then a layer drawable. With none of these the view keeps its
	 * background.
	 */
	public void styleLayout(View view) 
	{
    	TreeNode ptree;
    	// A non-empty stylelink replaces the node's own style keys entirely with those of the
    	// linked app-config node; the two are not merged.
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

    	String image = ptree.get("style.background.image");
		String color = ptree.get("style.background.color");
		if(image.equalsIgnoreCase("transparent")) {
			view.setBackgroundResource(R.drawable.transparent);
		} else if(!image.isEmpty()) {
			view.setBackground(AssetsUtil.getDrawable(view.getContext(), image));
		} else if(!color.isEmpty()) {
			view.setBackgroundColor(DensityUtil.getArgb(color));
		} else if(ptree.has("style.layer")) {
			view.setBackground(DensityUtil.getLayerStatus(ptree.node("style.layer")));
		}
	}

	/**
	 * Runs styleLabel first, which also sets gravity and the ih fallback, and then sets size,
	 * colour, paint flags, font and background again from the same style.label keys.
	 */
	public void styleAbsLabel(TextView view) 
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

    	// Must run before the size step below, because styleLabel may set ih, which the default
    	// size reads.
    	styleLabel(view);

		if(!ptree.get("style.label.size").isEmpty())
		{
			// Sizes below 1 are fractions of the item height converted to dp, and
			// setTextSize(float) takes them as sp. Values of 1 or more are dp directly.
			if(ptree.getDouble("style.label.size") < 1)
				view.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih)*ptree.getDouble("style.label.size")));
			else
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ptree.getFloat("style.label.size"));
		} else {
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ih)*0.65f);
		}
		String color = ptree.get("style.label.color");
		if(!color.isEmpty())
			view.setTextColor(DensityUtil.getRgb(color));
		else
			view.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));

		if(ptree.get("style.label.strike").equals("1")) 
			view.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		if(ptree.get("style.label.underline").equals("1")) 
			view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		if(ptree.get("style.label.bold").equals("1")) 
			view.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

		String font = ptree.get("style.label.font");
		if(!font.isEmpty())
		{
			Typeface fontc = FontUtil.getFont(_parent.getContext(), font);
			if(fontc != null)
				view.setTypeface(fontc);
		}
		
		String background = ptree.get("style.label.background");
		if(!background.isEmpty())
		{
			view.setBackground(AssetsUtil.getDrawable(view.getContext(), background));
		} else if(ptree.has("style.label.layer")) {
			view.setBackground(DensityUtil.getLayer(ptree.node("style.label.layer")));
		}
	}
	
	/**
	 * Applies the style.label keys to a TextView: gravity, size, colour, paint flags, font and
	 * background.
	 */
	public void styleLabel(TextView view) 
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
    	view.setGravity(UtilsField.getTextAlignment(ptree.node("style.label")));
    	
    	// With ih unset, the height falls back to 0.42667 of the parent rect height, e.g. 150 px
    	// gives 64.
    	if(ih < 0.1)
    		ih = (float)(_prect.height()*0.42667);
		// Example at density 3: ih 150 px is 50 dp, so size 0.6 gives 30, and no size gives 32.5
		// dp.
		if(!ptree.get("style.label.size").isEmpty())
		{
			if(ptree.getDouble("style.label.size") < 1)
				view.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih)*ptree.getDouble("style.label.size")));
			else
				view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, ptree.getFloat("style.label.size"));
		} else {
			view.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ih)*0.65f);
		}
		// With no colour configured, the text is black.
		String color = ptree.get("style.label.color");
		if(!color.isEmpty())
			view.setTextColor(DensityUtil.getRgb(color));
		else
			view.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));

		if(ptree.get("style.label.strike").equals("1")) 
			view.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		if(ptree.get("style.label.underline").equals("1")) 
			view.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		if(ptree.get("style.label.bold").equals("1")) 
			view.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

		// The font is applied only when FontUtil returns a typeface; otherwise the view keeps its
		// current one.
		String font = ptree.get("style.label.font");
		if(!font.isEmpty())
		{
			Typeface fontc = FontUtil.getFont(_parent.getContext(), font);
			if(fontc != null)
				view.setTypeface(fontc);
		}

		// A background image takes precedence over a layer drawable; with neither, the background
		// is untouched.
		String background = ptree.get("style.label.background");
		if(!background.isEmpty())
		{
			view.setBackground(AssetsUtil.getDrawable(view.getContext(), background));
		} else if(ptree.has("style.label.layer")) {
			view.setBackground(DensityUtil.getLayer(ptree.node("style.label.layer")));
		}
	}
	
	/**
	 * Places the label inside row rect nr, with margins as fractions of the row height and the
	 * width as a fraction of the row width ("rate" overrides dw). Example: nr 1000x100, no icon,
	 * default margins 0.2, rate 0.4 gives left 20, top 10, width 380, height 80.
	 */
	protected void setListLabelLayoutParams(final RelativeLayout _gv, final TextView valuetv, final Rect nr, final float dw)
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		String icon = _node.get("icon");
		
    	float lmargin = 0.2f;
    	float rmargin = 0.2f;
    	if(ptree.has("style.label.margin_left"))
    		lmargin = ptree.getFloat("style.label.margin_left");
    	if(ptree.has("style.label.margin_right"))
    		rmargin = ptree.getFloat("style.label.margin_right");
    	float rate = dw;
    	if(ptree.has("rate"))
    		rate = ptree.getFloat("rate");
    	
		// 值
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		if(icon.isEmpty()) {
			params1.leftMargin = (int)(nr.height() * lmargin);
			params1.topMargin = (int)(nr.height() * 0.1);
			params1.width = (int)(nr.width()*rate - nr.height() * rmargin);
			params1.height = (int)(nr.height() * 0.8);
		} else {
			// With an icon the label starts at 1.1h: addListIcon draws the icon from 0.2h to 1.0h,
			// leaving a 0.1h gap.
			params1.leftMargin = (int)(nr.height() * 1.1);
			params1.topMargin = (int)(nr.height() * 0.1);
			params1.width = (int)(nr.width()*rate - nr.height() * 1.1f);
			params1.height = (int)(nr.height() * 0.8);
		}
		_gv.addView(valuetv, params1);
	}
	
	/**
	 * Check-style variant: margins default to 0, and the width is the full row unless
	 * "label.align" is "right" (then dw) or "rate" is set. Example: nr 1000x100, rate 1 and no
	 * margins gives width 1000, top 5, height 90.
	 */
	protected void setListCheckLayoutParams(final RelativeLayout _gv, final TextView valuetv, final Rect nr, final float dw)
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		String icon = _node.get("icon");
		
    	float lmargin = 0.0f;
    	float rmargin = 0.0f;
    	if(ptree.has("style.label.margin_left"))
    		lmargin = ptree.getFloat("style.label.margin_left");
    	if(ptree.has("style.label.margin_right"))
    		rmargin = ptree.getFloat("style.label.margin_right");
    	float rate = 1;
    	if(ptree.get("label.align").equals("right"))
			rate = dw;
    	if(ptree.has("rate"))
    		rate = ptree.getFloat("rate");

		// 值
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		if(icon.isEmpty()) {
			params1.leftMargin = (int)(nr.height() * lmargin);
			params1.topMargin = (int)(nr.height() * 0.05);
			// The width subtracts both margins, so the view ends rmargin * h before the rate
			// boundary.
			params1.width = (int)(nr.width()*rate - params1.leftMargin - nr.height() * rmargin);
			params1.height = (int)(nr.height() * 0.9);
		} else {
			params1.leftMargin = (int)(nr.height() * 1.1);
			params1.topMargin = (int)(nr.height() * 0.05);
			params1.width = (int)(nr.width()*rate - nr.height() * 1.1f);
			params1.height = (int)(nr.height() * 0.9);
		}
		_gv.addView(valuetv, params1);
	}

	/**
	 * Applies style.text keys to an EditText; ih falls back as in styleLabel before anything else
	 * runs.
	 */
	public void styleText(EditText dval) 
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		if(ih < 0.1)
			ih = (float)(_prect.height()*0.42667);

		if(ptree.get("style.text.enable").equals("0")) 
		{
			dval.setEnabled(false);
		}
		String len = ptree.get("style.text.length");
		// parseInt throws NumberFormatException if the configured length is not an integer.
		if(!len.isEmpty())
			dval.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(len))});

		String color = ptree.get("style.text.color");
		if(!color.isEmpty())
			dval.setTextColor(DensityUtil.getRgb(color));

		if(ptree.get("style.text.strike").equals("1")) 
			dval.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		if(ptree.get("style.text.underline").equals("1")) 
			dval.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		if(ptree.get("style.text.bold").equals("1")) 
			dval.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

		// Precedence here differs from styleLayout: "transparent" first, then a layer, then a
		// plain background. A value starting with '@' is looked up as a resource and applied only
		// when ResUtil returns an id above 0; any other value is loaded from assets.
		String background = ptree.get("style.text.background");
		if(background.equalsIgnoreCase("transparent")) {
			dval.setBackgroundResource(R.drawable.transparent);
		} else if(ptree.has("style.text.layer")) {
			dval.setBackground(DensityUtil.getLayerStatus(ptree.node("style.text.layer")));
		} else if(!background.isEmpty()) {
			if(background.charAt(0) == '@') {
				int id = ResUtil.getDraw(background);
				if(id > 0)
					dval.setBackgroundResource(id);
			} else {
				dval.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background));
			}
		}

		String font = ptree.get("style.text.font");
		if(!font.isEmpty())
		{
			Typeface fontc = FontUtil.getFont(_parent.getContext(), font);
			if(fontc != null)
				dval.setTypeface(fontc);
		}
		// setFilters replaces the whole filter array, so "maxlen" wins over "style.text.length"
		// when both are set.
		if(!_node.get("maxlen").isEmpty())
		{	
			dval.setFilters(new InputFilter[]{new InputFilter.LengthFilter(_node.getInt("maxlen"))});
		}
		if(!_node.get("hint").isEmpty())
		{
			// The hint key is passed through Lang.get before display.
			dval.setHint(Lang.get(_node.get("hint")));
		}
	}
	
	/**
	 * Focuses the field at once and asks for the soft keyboard 300 ms later, from a
	 * java.util.Timer thread. Any exception there is printed and ignored, and a null field is
	 * ignored.
	 */
	public static void showKeyBoard(final EditText et){   
		if(et!=null){
			et.setFocusable(true);
			et.setFocusableInTouchMode(true);
			et.requestFocus();
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						InputMethodManager imm = (InputMethodManager) et.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
						imm.showSoftInput(et, 0);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}, 300);
			
		}
	}
	

	/**
	 * Styles a label from the style.text keys, with gravity from the style.text node. A size below
	 * 1 is a fraction of ih, a larger size is passed through px2dip, and the default is 0.7 of ih
	 * in dp.
	 */
	public void styleFieldLabel(TextView label) 
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		label.setGravity(UtilsField.getTextAlignment(ptree.node("style.text")));
    	if(!ptree.get("style.text.size").isEmpty()) {
			if(ptree.getDouble("style.text.size") < 1)
				label.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih)*ptree.getDouble("style.text.size")));
			else
				label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ptree.getFloat("style.text.size")));
		} else {
			label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_parent.getContext(), ih)*0.7f);
		}
    	String color = ptree.get("style.text.color");
		if(!color.isEmpty())
			label.setTextColor(DensityUtil.getRgb(color));
		else
			label.setTextColor(_parent.getContext().getResources().getColor(android.R.color.black));

		if(ptree.get("style.text.strike").equals("1")) 
			label.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		
		if(ptree.get("style.text.underline").equals("1")) 
			label.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		
		if(ptree.get("style.text.bold").equals("1")) 
			label.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG);

		String font = ptree.get("style.text.font");
		if(!font.isEmpty())
		{
			Typeface fontc = FontUtil.getFont(_parent.getContext(), font);
			if(fontc != null)
				label.setTypeface(fontc);
		}

		String background = ptree.get("style.text.background");
		if(!background.isEmpty())
		{
			label.setBackground(AssetsUtil.getDrawable(label.getContext(), background));
		} else if(ptree.has("style.text.layer")) {
			label.setBackground(DensityUtil.getLayer(ptree.node("style.text.layer")));
		}
		// "style.text.ems" is a left padding in dp, converted to pixels; the other paddings become
		// 0.
		if(!ptree.get("style.text.ems").isEmpty())
		{
			label.setPadding((int) DensityUtil.dip2px(label.getContext(), ptree.getInt("style.text.ems")), 0,0,0);
		}
	}
	
	/**
	 * Places the value view to the right of the label: it starts at rate * width and leaves 0.8h
	 * at the right end. Example: nr 1000x100, rate 0.4 gives left 400, width 520, top 10, height
	 * 80. With an icon, left becomes 510 and width 1000 - 80 - 510 = 410.
	 */
	protected void setListTextLayoutParams(final RelativeLayout _rgv, final View valuetv, final Rect nr, final float dw) 
	{
		String icon = _node.get("icon");
		String arrow = _node.get("arrow");
		TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	float lmargin = 0.0f;
    	float rmargin = 0.0f;
    	if(ptree.has("style.label.margin_left"))
    		lmargin = ptree.getFloat("style.label.margin_left");
    	if(ptree.has("style.label.margin_right"))
    		rmargin = ptree.getFloat("style.label.margin_right");
    	float rate = dw;
    	if(ptree.has("rate"))
    		rate = ptree.getFloat("rate");
    	
		params.leftMargin = (int)(nr.width()*rate);			//label的大小
		params.topMargin = (int)(nr.height() * 0.1);
		params.width = (int)(nr.width()*(1-rate) - nr.height() * 0.8);
		params.height = (int)(nr.height() * 0.8);
		if(!icon.isEmpty()) {
			params.leftMargin += (int)(nr.height() * 1.1);
			params.width = (int)(nr.width() - nr.height() * 0.8 - params.leftMargin);
		}

		_rgv.addView(valuetv, params);
	}
	
	/**
	 * Styles a button: ih falls back to the full parent rect height. A "style.button" node adds a
	 * text scale from style.text.scale and a colour. The size step after it always runs, so the
	 * final size comes from style.button.size or 0.35 of ih.
	 */
	public void styleButton(final Button _button)
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		if(ih < 0.1)
			ih = _prect.height();

		if(ptree.has("style.button"))
		{
	    	float scale = ptree.getFloat("style.text.scale");
	    	if(scale > 0.01)
	    		_button.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih)*scale);
	    	
	    	String color = ptree.get("style.button.color");
	    	if(!color.isEmpty())
	    		_button.setTextColor(DensityUtil.getRgb(color));
		}
		
		// Example: ih 150 px at density 3 is 50 dp, so the default text size is 17.5.
		if(ptree.getFloat("style.button.size") > 0f)
		{
    		_button.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih)*ptree.getFloat("style.button.size"));
		} else {
    		_button.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih)*0.35));
		}
		// Only "left" and "right" change alignment; any other value leaves the button's own.
		String align = ptree.get("style.button.align");
		if(align.equals("left"))
			_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_START);
		else if(align.equals("right"))
			_button.setTextAlignment(View.TEXT_ALIGNMENT_TEXT_END);
	   	// Background precedence: "transparent", then an '@' resource or asset image, then
	   	// style.button.layer, then style.layer, then normal/selected images swapped by touch.
	   	String background = ptree.get("style.button.background");
    	if(background.equalsIgnoreCase("transparent")) {
			_button.setBackgroundResource(R.drawable.transparent);
	   	} else if(!background.isEmpty()) {
			if(background.charAt(0) == '@') {
				int id = ResUtil.getDraw(background);
				if(id > 0)
					_button.setBackgroundResource(id);
			} else {
	    		_button.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background));
			}
    	} else {
    		if(ptree.has("style.button.layer"))
    			_button.setBackground(DensityUtil.getLayerStatus(ptree.node("style.button.layer")));
    		else if(ptree.has("style.layer"))
    			_button.setBackground(DensityUtil.getLayerStatus(ptree.node("style.layer")));
    		else if(!ptree.get("status.normal").isEmpty()) {
        		_button.setBackground(AssetsUtil.getDrawable(_button.getContext(), ptree.get("status.normal")));
				final TreeNode ptree2 = ptree;
				// Press-like actions show "status.selected" and every other action restores
				// "status.normal". Returning false leaves the event unconsumed, so the button's
				// click still fires.
				_button.setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_MOVE) {
			    	    	if(!ptree2.get("status.normal").isEmpty())
			    	    		_button.setBackground(AssetsUtil.getDrawable(_button.getContext(), ptree2.get("status.selected")));
					    } else {
							_button.setBackground(AssetsUtil.getDrawable(_button.getContext(), ptree2.get("status.normal")));
					    }
						return false;
					}
					
				});
        	}
    	}
	}
	
	/**
	 * Variant whose scale and colour are always read from style.button keys and whose touch images
	 * come from style.button.status.*. With no background settings, a type containing "scan" gets
	 * the scan image and every other type the blue selector.
	 */
	public void styleSmallButton(final Button _button) 
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		if(ih < 0.1)
			ih = _prect.height();

    	float scale = ptree.getFloat("style.button.scale");
    	if(scale > 0.01)
    		_button.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih)*scale);
    	
    	String color = ptree.get("style.button.color");
    	if(!color.isEmpty())
    		_button.setTextColor(DensityUtil.getRgb(color));

    	if(ptree.getFloat("style.button.size") > 0f)
    	{
    		_button.setTextSize(DensityUtil.px2dip(_parent.getContext(), ih)*ptree.getFloat("style.button.size"));
    	} else {
    		_button.setTextSize((float)(DensityUtil.px2dip(_parent.getContext(), ih)*0.35));
    	}
	   	String background = ptree.get("style.button.background");
	   	if(background.equalsIgnoreCase("transparent")) {
			_button.setBackgroundResource(R.drawable.transparent);
	   	} else if(!background.isEmpty()) {
			if(background.charAt(0) == '@') {
				int id = ResUtil.getDraw(background);
				if(id > 0)
					_button.setBackgroundResource(id);
			} else {
	    		_button.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background));
			}
    	} else {
    		if(ptree.has("style.button.layer"))
    			_button.setBackground(DensityUtil.getLayerStatus(ptree.node("style.button.layer")));
    		else if(!ptree.get("style.button.status.normal").isEmpty()) {
        		_button.setBackground(AssetsUtil.getDrawable(_button.getContext(), ptree.get("style.button.status.normal")));
				final TreeNode ptree2 = ptree;
				// Same swap as in styleButton; returning false keeps normal click handling.
				_button.setOnTouchListener(new View.OnTouchListener(){

					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_HOVER_ENTER || event.getAction() == MotionEvent.ACTION_BUTTON_PRESS || event.getAction() == MotionEvent.ACTION_MOVE) {
			    	    	if(!ptree2.get("style.button.status.normal").isEmpty())
			    	    		_button.setBackground(AssetsUtil.getDrawable(_button.getContext(), ptree2.get("style.button.status.selected")));
					    } else {
							_button.setBackground(AssetsUtil.getDrawable(_button.getContext(), ptree2.get("style.button.status.normal")));
					    }
						return false;
					}
					
				});
        	}
    		else {
    			if(_node.get("type").indexOf("scan") >= 0)
    				_button.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, "images/scan.png"));
    			else
					_button.setBackgroundResource(R.drawable.btn_blue_rect_selector);
    		}
    	}
	}
	
	/**
	 * Lays out a value view and a square button in one row. The button is 0.8h wide, starts 1 px
	 * after the value, and its top includes nr.top. Example: nr 1000x100, rate 0.4 gives value
	 * left 400, width 500, button left 901.
	 */
	protected void setListTextBottomLayout(final RelativeLayout _rgv, final View valuetv, final Button button, final Rect nr, final float dw) 
	{
		String icon = _node.get("icon");
		String arrow = _node.get("arrow");
		TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
    	float lmargin = 0.0f;
    	float rmargin = 0.0f;
    	if(ptree.has("style.label.margin_left"))
    		lmargin = ptree.getFloat("style.label.margin_left");
    	if(ptree.has("style.label.margin_right"))
    		rmargin = ptree.getFloat("style.label.margin_right");
    	float rate = dw;
    	if(ptree.has("rate"))
    		rate = ptree.getFloat("rate");

    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.leftMargin = (int)(nr.width()*rate);			//label的大小
		params.topMargin = (int)(nr.height() * 0.1);
		params.width = (int)(nr.width()*(1-rate) - nr.height());
		params.height = (int)(nr.height() * 0.8);
		if(!icon.isEmpty())
		{
			params.leftMargin += (int)(nr.height() * 1.1);
			params.width = (int)(nr.width() - nr.height() * 0.8 - params.leftMargin);
		}

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params2.leftMargin = params.leftMargin + params.width + 1;
		params2.topMargin = (int)(nr.top + nr.height() * 0.1);
		params2.width = params2.height = (int)(nr.height() * 0.8);
		_rgv.addView(valuetv, params);
		_rgv.addView(button, params2);
	}
	
	/**
	 * Overload where dw2 sets the button width in row heights: the button is (dw2 - 0.1) * h wide,
	 * and the value shrinks by 0.08h + dw2 * h. Example: nr 1000x100, rate 0.4, dw2 1 gives value
	 * width 492, button left 893, width 90, top 10.
	 */
	protected void setListTextBottomLayout(final RelativeLayout _rgv, final View valuetv, final Button button, final Rect nr, final float dw, final float dw2) 
	{
		String icon = _node.get("icon");
		String arrow = _node.get("arrow");
		TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    	float lmargin = 0.0f;
    	float rmargin = 0.0f;
    	if(ptree.has("style.label.margin_left"))
    		lmargin = ptree.getFloat("style.label.margin_left");
    	if(ptree.has("style.label.margin_right"))
    		rmargin = ptree.getFloat("style.label.margin_right");
    	float rate = dw;
    	if(ptree.has("rate"))
    		rate = ptree.getFloat("rate");
    	
		params.leftMargin = (int)(nr.width()*rate);			//label的大小
		params.topMargin = (int)(nr.height() * 0.1);
		params.width = (int)(nr.width()*(1-rate) - nr.height() * 0.08 - nr.height() * dw2);
		params.height = (int)(nr.height() * 0.9);
		if(!icon.isEmpty())
		{
			params.leftMargin += (int)(nr.height() * 1.1);
			params.width = (int)(nr.width() - nr.height() * 0.08 - params.leftMargin - nr.height() * dw2);
		}

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params2.leftMargin = params.leftMargin + params.width + 1;
		params2.topMargin = (int)(nr.height() * 0.1);
		params2.height = (int)(nr.height() * 0.8f);
		params2.width = (int)(nr.height() * (dw2 - 0.1));
		_rgv.addView(valuetv, params);
		_rgv.addView(button, params2);
	}
	
	/**
	 * Draws a 2 px line at the bottom of the row only when "separator.enable" is exactly "1". Its
	 * start is 0 when "separator.full" is "1", lmargin * h otherwise, or 1.1h with an icon so it
	 * lines up with the label.
	 */
	public void styleSeparator(final RelativeLayout _rgv, final Rect nr) 
	{
		// 分割线
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		String icon = _node.get("icon");
    	float lmargin = 0.2f;
    	float rmargin = 0.2f;
    	if(ptree.has("style.label.margin_left"))
    		lmargin = ptree.getFloat("style.label.margin_left");
    	if(ptree.has("style.label.margin_right"))
    		rmargin = ptree.getFloat("style.label.margin_right");

    	if(ptree.get("separator.enable").compareTo("1") == 0) {
			View split = new View(_parent.getContext());
			String color = ptree.get("separator.color");
			if(!color.isEmpty())
				split.setBackgroundColor(DensityUtil.getRgb(color));
			else
				split.setBackgroundColor(_parent.getResources().getColor(R.color.devide_line));
			RelativeLayout.LayoutParams sparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			if(icon.isEmpty()) {
				if(ptree.get("separator.full").equals("1"))
					sparams.leftMargin = 0;
				else
					sparams.leftMargin = (int)(nr.height() * lmargin);
			} else {
				sparams.leftMargin = (int)(nr.height() * 1.1);
			}
			sparams.topMargin = (int)(nr.height()-2);
			// The width runs from the left margin to the row's right edge.
			sparams.width = nr.width() - sparams.leftMargin;
			sparams.height = 2;
			_rgv.addView(split, sparams);
    	}
	}
	
	/**
	 * Row background precedence: "transparent", then an '@' resource or asset image, then a
	 * colour, then the "style.layer" drawable.
	 */
	public void styleListBackground(final View gv, final Rect nr) 
	{
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));
	   	String background = ptree.get("style.background.image");
    	if(background.equalsIgnoreCase("transparent")) {
			gv.setBackgroundResource(R.drawable.transparent);
	   	} else if(!background.isEmpty()) {
			if(background.charAt(0) == '@') {
				int id = ResUtil.getDraw(background);
				if(id > 0)
					gv.setBackgroundResource(id);
			} else {
	    		gv.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, background));
			}
    	} else {
    		if(ptree.has("style.background.color")) {
    			gv.setBackgroundColor(DensityUtil.getRgb(ptree.get("style.background.color")));
    			gv.setBackground(DensityUtil.getLayerStatus(ptree.node("style.layer")));//设置行的layer
    		}
    		else if(ptree.has("style.layer"))
    			gv.setBackground(DensityUtil.getLayerStatus(ptree.node("style.layer")));//设置行的layer
    	}
	}
	
	/**
	 * Adds the node's icon as a 0.8h square, 0.2h from the left plus an optional offset given as a
	 * fraction of row width (offset 0.1 on a 1000 px row adds 100). No icon means nothing is
	 * added.
	 */
	public void addListIcon(final RelativeLayout _rgv, final Rect nr) 
	{
		// Icon
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		String icon = _node.get("icon");
		int offset = 0;
		if(ptree.getFloat("offset") > 0)
			offset = (int)(nr.width()*ptree.getFloat("offset"));
		if(!icon.isEmpty())
		{
			ImageView imagetv = new ImageView(_parent.getContext());
			RelativeLayout.LayoutParams paramsicon = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsicon.leftMargin = (int)(nr.height()*0.2) + offset;
			paramsicon.topMargin = (int)(nr.height() * 0.1f);
			paramsicon.width = (int)(nr.height() * 0.8f);
			paramsicon.height = (int)(nr.height() * 0.8f);
			imagetv.setImageBitmap(AssetsUtil.getBitmap(_parent.getContext(), icon));
			_rgv.addView(imagetv, paramsicon);
		}
	}
	
	/**
	 * The arrow image comes from ptree, unlike the icon, which comes from _node. It is sized by
	 * tscale: 0.5, or style.label.size when that is below 1. Example: h 100 and tscale 0.5 give a
	 * 50 px square at top 25, left 930.
	 */
	public void addListArrow(final RelativeLayout _rgv, final Rect nr) 
	{
		// Arrow
    	TreeNode ptree;
    	if(_node.get("stylelink").isEmpty())
    		ptree = _node;
    	else
    		ptree = UtilsApp.gsAppCfg().node(_node.get("stylelink"));

		String icon = ptree.get("arrow");
		double tscale = 0.5;
		if(!ptree.get("style.label.size").isEmpty()) {
			if(ptree.getDouble("style.label.size") < 1)
				tscale = ptree.getDouble("style.label.size");
		}
		if(!icon.isEmpty())
		{
			ImageView imagetv = new ImageView(_parent.getContext());
			RelativeLayout.LayoutParams paramsicon = new  RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			paramsicon.leftMargin = (int)(nr.width() - nr.height() * 0.7);
			paramsicon.topMargin = (int)(nr.height() * (1 - tscale)/2);
			paramsicon.width =(int) (nr.height() * tscale);
			paramsicon.height = (int) (nr.height() * tscale);
			imagetv.setImageBitmap(AssetsUtil.getBitmap(_parent.getContext(), icon));
			_rgv.addView(imagetv, paramsicon);
		}
	}

	/**
	 * Fills params for a button within rect r according to "align.mode". pwidth holds the parent's
	 * inner height and serves as the vertical extent for the bottom modes; pheight holds the inner
	 * width for the right and centre modes.
	 */
	protected void resetRect(final Button button, final TreeNode ptree, final MyRelativeLayout parent, final Rect r, final RelativeLayout.LayoutParams params) {
		RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams)parent.getLayoutParams();
		int pwidth = parent._ih;
		int pheight = parent._iw;
		float opt = ptree.getFloat("offset");
		TreeNode align = ptree.node("align");
		String type = align.get("mode");
		// values above 0.97 are taken as absolute pixels, smaller ones as a fraction of the width
		if(!(opt > 0.97)) {
			// With no offset, the inset is 15% of the rect width: width 600 gives 90, offset 0.1
			// gives 60, offset 20 stays 20 px.
			if (opt < 0.001) opt = 0.15f * r.width();
			else opt *= r.width();
		}
		// No mode: the button is inset by opt on both sides and is 0.9 of the rect height.
		if(type.isEmpty())
		{
			params.leftMargin = (int)(r.left + opt);
			params.topMargin = r.top;
			params.width = (int)(r.width() - opt*2);
			params.height = (int)(r.height() * 0.9f);
		} else if(type.equals("left")) {
    		float boxheight = align.getFloat("height");
			if(boxheight < 0.1) boxheight = r.bottom;
    		float boxwidth = align.getFloat("scale");
    		float margintop = align.getFloat("marginTop");
    		float marginleft = align.getFloat("marginLeft");
    		params.leftMargin = (int)marginleft;
    		params.rightMargin = align.getInt("marginRight");
			params.topMargin = r.top;
			params.width = (int)(r.width()*boxwidth);
			params.height = r.height();
	   	} else if(type.equals("right")) {
    		float boxheight = align.getFloat("height");
			if(boxheight < 0.1) boxheight = r.bottom;
    		float boxwidth = align.getFloat("scale");
    		float margintop = align.getFloat("marginTop");
    		params.leftMargin = (int)(pheight - align.getFloat("marginRight") - r.width()*boxwidth);
    		params.rightMargin = align.getInt("marginRight");
			params.topMargin = r.top;
			params.width = (int)(r.width()*boxwidth);
			params.height = r.height();
	   	} else if(type.equals("leftBottom")) {
    		float boxheight = align.getFloat("height");
			if(boxheight < 0.1) boxheight = r.bottom;
    		float boxwidth = align.getFloat("scale");
    		float marginbm = align.getFloat("marginBottom");
    		float ntop = pwidth - marginbm - r.height();
    		float marginleft = align.getFloat("marginLeft");
    		params.leftMargin = (int)marginleft;
    		params.rightMargin = align.getInt("marginRight");
			params.topMargin = (int)ntop;
			params.width = (int)(r.width()*boxwidth);
			params.height = r.height();
	   	} else if(type.equals("rightBotton") || type.equals("rightBottom")) {
    		float boxheight = DensityUtil.dip2px(parent.getContext(), align.getFloat("height"));
			if(boxheight < 0.1) boxheight = r.bottom;
    		float boxwidth = align.getFloat("scale");
    		float marginbm = align.getFloat("marginBottom");
    		float ntop = pwidth - marginbm - boxheight;
    		float marginright = align.getFloat("marginRight");
    		params.leftMargin = (int)(pheight - marginright - r.width()*boxwidth);
    		params.rightMargin = align.getInt("marginRight");
			params.topMargin = (int)ntop;
			params.width = (int)(r.width()*boxwidth);
			params.height = (int)boxheight;
    		button.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_END);
	   	} else if(type.equals("centerBotton")) {
    		float boxheight = align.getFloat("height");
			if(boxheight < 0.1) boxheight = r.height();
			else boxheight = DensityUtil.dip2px(parent.getContext(), boxheight);
    		float boxwidth = align.getFloat("scale");
    		float marginbm = align.getFloat("marginBottom");
    		float ntop = pwidth - marginbm - boxheight;
    		params.leftMargin = (int)((pheight - r.width()*boxwidth)/2);
			params.topMargin = (int)ntop;
			params.width = (int)(r.width()*boxwidth);
			params.height = (int)boxheight;
	   	}
	}

	/**
	 * Wires click when "clickable" is "1", and long click when a "longclick" node exists. Each
	 * sends its node to CmdHelper.viewAction with _vidx and the transaction string.
	 */
	public void setActions(View view) {
		if(_node.get("clickable").equals("1")) {
			view.setClickable(true);
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// _trans is read at click time, so a setTrans call after setActions still
					// takes effect.
					CmdHelper.viewAction(_vidx, _node, null, _trans + _node.get("trans_subfix"));
				}
			});
		}
		if(_node.has("longclick")) {
			view.setLongClickable(true);
			view.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					// A long press sends the "longclick" sub-node, not the main node, with the
					// same transaction string.
					CmdHelper.viewAction(_vidx, _node.node("longclick"), null, _trans + _node.get("trans_subfix"));
					// Returning true consumes the long press, so it is marked as handled.
					return true;
				}
			});
		}
	}
	
}
