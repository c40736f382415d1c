/*
 * Builds a configurable title bar as a RelativeLayout and keeps it updated from the current
 * device's status. initView creates every child view at absolute pixel positions given as
 * fractions of the bar's height and width, and leaves them hidden. setConfig then reads the
 * "titlebar" node and the app-wide config to style the background, the title, the left and right
 * buttons and the status icons. refreshData and updateTitle later repaint those icons and texts
 * from the current device's "lloc" node and the Bluetooth state. setConfig does no styling unless
 * initView has run, and refreshData and updateTitle read the node that setConfig stores in _cfg.
 */
package com.mivenex.View;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.SendAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Controller.ConfigController;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Controller.VeclListController;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ScreenUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsApp;
import com.mivenex.Utils.UtilsField;
import com.mivenex.ViewCreator.ViewHelper;
import com.mivenex.ble.BLESend;
import com.mivenex.ble.BluetoothControl;

/**
 * Children sit on two layers: _bg sits directly under this view, and the other content sits on
 * _bgly so a vertical offset can move it as a group.
 */
public class TitleBarView extends RelativeLayout {
	
	public ImageView _btnLeft;
	/**
	 * The left and right buttons each pair an icon with an optional text label that shares the
	 * same click handler.
	 */
	public AutoFitTextView _txtLeft;
	public ImageView _btnRight;
	public AutoFitTextView _txtRight;
	TextView _title;
	ImageView _logo;
	ImageView _bg;
	RelativeLayout _bgly;
	/**
	 * The "titlebar" subnode of the screen config, kept so refreshData can re-read keys such as
	 * "showstate" and "left.bind".
	 */
	TreeNode _cfg;
	/**
	 * The "left" subnode; the left button's click handler reads this field when tapped, not when
	 * created.
	 */
	TreeNode _lcfg;
	/**
	 * Name of a device field; when it is non-empty, refreshData shows the left button only while
	 * that field equals "1".
	 */
	String _lfield = "";
	TreeNode _rcfg;
	
	/**
	 * Kept after initView because setLogoLayout positions the logo relative to the title's box.
	 */
	RelativeLayout.LayoutParams _ptitle;
	/**
	 * Private copy of the bar's rectangle; a config "offset" can lower its bottom, and later
	 * layouts in setConfig and refreshData use the reduced height.
	 */
	Rect _rect;
	ImageView _gsmimg;
	TextView _gsmlab;
	ImageView _gpsimg;
	TextView _gpslab;
	ImageView _btimg;
	TextView _btlab;
	/**
	 * These three params are replaced in the "signal" and "left" status modes, where the icons get
	 * larger sizes and new positions.
	 */
	RelativeLayout.LayoutParams _pgsmimg;
	RelativeLayout.LayoutParams _pgpsimg;
	RelativeLayout.LayoutParams _pbtimg;
	/**
	 * Title taken once from the transient "controller_title" value; it keeps its value across
	 * later setConfig calls and stops device-name titles from replacing it.
	 */
	String _stitle = "";
	
	private Context mContext;
	public ConfigController _ctrl;
	ImageView _st;
	/**
	 * Height of the status-bar strip that the background extends under in full-screen mode; it
	 * stays zero otherwise.
	 */
	float _topsp = 0;
	
	private VeclListController _vecllist;

	public TitleBarView(Context context) {
		super(context);
		mContext = context;
	}

	public TitleBarView(Context context, AttributeSet attr) {
		super(context, attr);
		mContext = context;
	}
	
	public void initView(Rect rect) {
		// Takes a copy so that the offset handling in setConfig can change _rect without touching
		// the caller's Rect.
		_rect = new Rect(rect);
		// With no context _rect is kept but no children are built; setConfig then stops early
		// because _bg is still null.
		if ( mContext == null )
			return;
		Rect r = rect;
		// backgound
		RelativeLayout.LayoutParams bgparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		if ( ScreenUtil.showFullScreen() ) {
			bgparam.leftMargin = 0;
			bgparam.topMargin = 0;
			bgparam.width = r.width();
			bgparam.height = r.height() + ConfigActivity._sttop;
			_topsp = ConfigActivity._sttop;
		}
		else {
			bgparam.leftMargin = 0;
			bgparam.topMargin = 0;
			bgparam.width = r.width();
			bgparam.height = r.height();
		}
		_bg = new ImageView(getContext());
		addView(_bg, bgparam);
		
		RelativeLayout.LayoutParams bglyparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		if ( ScreenUtil.showFullScreen() ) {
			bglyparam.leftMargin = 0;
			bglyparam.topMargin = ConfigActivity._sttop;
			bglyparam.width = r.width();
			bglyparam.height = r.height();
		}
		else {
			bglyparam.leftMargin = 0;
			bglyparam.topMargin = 0;
			bglyparam.width = r.width();
			bglyparam.height = r.height();
		}
		_bgly = new RelativeLayout(getContext());
		addView(_bgly, bglyparam);
		
		// Status
		RelativeLayout.LayoutParams stparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		stparam.leftMargin = 0;
		stparam.topMargin = 0;
		stparam.width = r.width();
		stparam.height = r.height();
		_st = new ImageView(getContext());
		
		// title
		float x1 = rect.height() * 1.5f;
		float x2 = r.width() - rect.height() * 3F;
		float h1 = rect.height() * 1f;
		_ptitle = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_ptitle.leftMargin = (int)x1;
		_ptitle.topMargin = (int)0;
		_ptitle.width = (int)x2;
		_ptitle.height = (int)h1;
		_title = new TextView(getContext());
		_bgly.addView(_title, _ptitle);
		_title.setTextColor(DensityUtil.getRgb("ffa500"));
		_title.setGravity(Gravity.CENTER);
		// Font height is 42% of the bar height in pixels, converted to dip because the unit passed
		// is COMPLEX_UNIT_DIP.
		_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), h1 * 0.42f));
		
		_title.getPaint().setFlags(Paint.FAKE_BOLD_TEXT_FLAG); //设置粗体
		
		// logo
		RelativeLayout.LayoutParams logoparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		// The logo starts at the title's left edge and stays hidden; setLogoLayout later moves it
		// next to the centred text.
		logoparam.leftMargin = (int)x1;
		logoparam.topMargin = (int)0;
		logoparam.width = (int)h1;
		logoparam.height = (int)h1;
		_logo = new ImageView(getContext());
		_bgly.addView(_logo, logoparam);
		_logo.setVisibility(View.GONE);
		
		// left button
		float y1 = rect.height() * 0.05f;
		x1 = rect.height() * 0.05f;
		float w1 = rect.height() * 0.9f;
		float h2 = rect.height() * 0.9f;
		RelativeLayout.LayoutParams btnparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		btnparam.leftMargin = (int)x1;
		btnparam.topMargin = (int)y1;
		btnparam.width = (int)w1;
		btnparam.height = (int)h2;
		_btnLeft = new ImageView(getContext());
		_bgly.addView(_btnLeft, btnparam);
		// txt
		float tty1 = rect.height() * 0.1f;
		float ttw1 = rect.height() * 1.8f;
		float tth2 = rect.height() * 0.8f;
		RelativeLayout.LayoutParams lttxparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		lttxparam.leftMargin = (int)(x1 + w1);
		lttxparam.topMargin = (int)tty1;
		lttxparam.width = (int)ttw1;
		lttxparam.height = (int)tth2;
		_txtLeft = new AutoFitTextView(getContext());
		_bgly.addView(_txtLeft, lttxparam);
		_txtLeft.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
		
		// right button
		y1 = rect.height() * 0.05f;
		w1 = rect.height() * 0.9f;
		float h11 = rect.height() * 0.9f;
		// The right icon's left edge is at width − h, so its 0.9h width ends 0.1h before the right
		// edge.
		x1 = r.width() - rect.height();
		btnparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		btnparam.leftMargin = (int)x1;
		btnparam.topMargin = (int)y1;
		btnparam.width = (int)w1;
		btnparam.height = (int)h11;
		_btnRight = new ImageView(getContext());
		_bgly.addView(_btnRight, btnparam);
		// txt
		y1 = rect.height() * 0.2f;
		w1 = rect.height() * 1.8f;
		h11 = rect.height() * 0.6f;
		// The right label spans width − 2h to width − 0.2h and is right-aligned, so its text ends
		// near the icon's right side.
		x1 = r.width() - rect.height() * 2;
		btnparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		btnparam.leftMargin = (int)x1;
		btnparam.topMargin = (int)y1;
		btnparam.width = (int)w1;
		btnparam.height = (int)h11;
		_txtRight = new AutoFitTextView(getContext());
		_bgly.addView(_txtRight, btnparam);
		_txtRight.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

		// middle icon
		y1 = rect.height() * 0.05f;
		x1 = r.width() * 3/5f;
		float w2 = rect.height() * 0.9f;
		float h3 = rect.height() * 0.9f;
		btnparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		btnparam.leftMargin = (int)x1;
		btnparam.topMargin = (int)y1;
		btnparam.width = (int)w2;
		btnparam.height = (int)h3;

		// gsm img
		y1 = rect.height() * 0.2f;
		x1 = r.width() - rect.height() * 0.6f;
		w2 = rect.height() * 0.3f;
		h3 = rect.height() * 0.3f;
		_pgsmimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_pgsmimg.leftMargin = (int)x1;
		_pgsmimg.topMargin = (int)y1;
		_pgsmimg.width = (int)w2;
		_pgsmimg.height = (int)h3;
		_gsmimg = new ImageView(getContext());
		_bgly.addView(_gsmimg, _pgsmimg);

		// gsm lig
		y1 = rect.height() * 0.5f;
		// The label's left edge is 0.3h left of its image so both share a centre. Example for GSM:
		// image centre width − 0.6h + 0.15h and label centre width − 0.9h + 0.45h both equal width
		// − 0.45h.
		x1 = r.width() - rect.height() * 0.9f;
		w2 = rect.height() * 0.9f;
		h3 = rect.height() * 0.4f;
		btnparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		btnparam.leftMargin = (int)x1;
		btnparam.topMargin = (int)y1;
		btnparam.width = (int)w2;
		btnparam.height = (int)h3;
		_gsmlab = new TextView(getContext());
		_bgly.addView(_gsmlab, btnparam);
		_gsmlab.setText("GSM");
		_gsmlab.setTextColor(DensityUtil.getRgb("ffa500"));
		_gsmlab.setGravity(Gravity.CENTER);
		_gsmlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), h3 * 0.5f));

		// gps img
		y1 = rect.height() * 0.2f;
		x1 = r.width() - rect.height() * 1.2f;
		w2 = rect.height() * 0.3f;
		h3 = rect.height() * 0.3f;
		_pgpsimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_pgpsimg.leftMargin = (int)x1;
		_pgpsimg.topMargin = (int)y1;
		_pgpsimg.width = (int)w2;
		_pgpsimg.height = (int)h3;
		_gpsimg = new ImageView(getContext());
		_bgly.addView(_gpsimg, _pgpsimg);

		// gps label
		y1 = rect.height() * 0.5f;
		x1 = r.width() - rect.height() * 1.5f;
		w2 = rect.height() * 0.9f;
		h3 = rect.height() * 0.4f;
		btnparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		btnparam.leftMargin = (int)x1;
		btnparam.topMargin = (int)y1;
		btnparam.width = (int)w2;
		btnparam.height = (int)h3;
		_gpslab = new TextView(getContext());
		_bgly.addView(_gpslab, btnparam);
		_gpslab.setText("GPS");
		_gpslab.setTextColor(DensityUtil.getRgb("ffa500"));
		_gpslab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), h3 * 0.6f));
		_gpslab.setGravity(Gravity.CENTER);

		// bt img
		y1 = rect.height() * 0.2f;
		x1 = r.width() - rect.height() * 1.8f;
		w2 = rect.height() * 0.3f;
		h3 = rect.height() * 0.3f;
		_pbtimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		_pbtimg.leftMargin = (int)x1;
		_pbtimg.topMargin = (int)y1;
		_pbtimg.width = (int)w2;
		_pbtimg.height = (int)h3;
		_btimg = new ImageView(getContext());
		_bgly.addView(_btimg, _pbtimg);

		// bt label
		y1 = rect.height() * 0.5f;
		x1 = r.width() - rect.height() * 2.1f;
		w2 = rect.height() * 0.9f;
		h3 = rect.height() * 0.4f;
		btnparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		btnparam.leftMargin = (int)x1;
		btnparam.topMargin = (int)y1;
		btnparam.width = (int)w2;
		btnparam.height = (int)h3;
		_btlab = new TextView(getContext());
		_bgly.addView(_btlab, btnparam);
		_btlab.setText("BT");
		_btlab.setTextColor(DensityUtil.getRgb("ffa500"));
		_btlab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), h3 * 0.5f));
		_btlab.setGravity(Gravity.CENTER);

		// Every part starts hidden; setConfig and refreshData turn on only what the config and
		// device state call for.
		_bg.setVisibility(View.GONE);
		_btnLeft.setVisibility(View.GONE);
		_txtLeft.setVisibility(View.GONE);
		_btnRight.setVisibility(View.GONE);
		_txtRight.setVisibility(View.GONE);
		_title.setVisibility(View.GONE);
		_gpslab.setVisibility(View.GONE);
		_gpsimg.setVisibility(View.GONE);
		_gsmlab.setVisibility(View.GONE);
		_gsmimg.setVisibility(View.GONE);
		_btlab.setVisibility(View.GONE);
		_btimg.setVisibility(View.GONE);
		
		// Gives the left button default arrow art in normal and pressed states before any config
		// is applied.
		setLeftImage("images/btn_left_white.png", "images/btn_left_blue.png");
	}
	
	public void reinitView(Rect rect) {
	}

	/**
	 * The arguments are View visibility constants for the left button, the title and the right
	 * button.
	 */
	public void setCommonTitle(int vbl, int vt, int vtxt, int vbr) {
		_btnLeft.setVisibility(vbl);
		_btnRight.setVisibility(vbr);
		_title.setVisibility(vt);
	}
	
	/**
	 * Showing the title and then calling setLogoLayout keeps the logo next to the new text.
	 */
	public void setTitleText(String s) {
		_title.setText(s);
		if ( _title.getVisibility() != View.VISIBLE )
			_title.setVisibility(View.VISIBLE);
		setLogoLayout();
	}
	
	public void setLogoLayout() {
		// With empty text the logo keeps its old position.
		if ( !_title.getText().toString().isEmpty() ) {
			TextPaint vpPaint = _title.getPaint();
			vpPaint.setTextSize(_title.getTextSize());
			// Measures the text with the title's own paint, so the width matches what the view
			// draws.
			float tw = vpPaint.measureText(_title.getText().toString());
			
			RelativeLayout.LayoutParams logoparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			logoparam.topMargin = _ptitle.topMargin;
			logoparam.width = _ptitle.height;
			logoparam.height = _ptitle.height;
			// The text is centred in the title box, so the logo's right edge is placed at the
			// text's left edge. Example: box left 150, width 780, height 100 and text width 300
			// give a text start of 390 and a logo at 290, sized 100×100.
			logoparam.leftMargin = (int)(_ptitle.leftMargin + (_ptitle.width - tw)/2) - _ptitle.height;
			_logo.setLayoutParams(logoparam);
		}
	}
	
	/**
	 * The icon and its label share one listener so a tap on either does the same thing; setConfig
	 * can later replace the icon's listener.
	 */
	public void setBtnLeftOnclickListener(View.OnClickListener click) {
		_btnLeft.setOnClickListener(click);
		_txtLeft.setOnClickListener(click);;
	}
	
	public void setBtnRightOnclickListener(View.OnClickListener click) {
		_btnRight.setOnClickListener(click);
		_txtRight.setOnClickListener(click);
	}

	public void setConfig(ConfigController ctrl, TreeNode cfg) {
		// _cfg and _ctrl are stored before the early return, so they are set even when no children
		// exist.
		_cfg = cfg.node("titlebar");
		_ctrl = ctrl;
		
		if ( _bg == null )
			return;
		
		// A "hidden" value of "1" hides the whole bar and skips all styling.
		if ( _cfg.get("hidden").equals("1") ) {
			setVisibility(View.GONE);
			return;
		}
		
		//offset
		 if ( _cfg.getFloat("offset") > 0 ) {
			 RelativeLayout.LayoutParams bgparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				bgparam.leftMargin = _rect.left;
				bgparam.topMargin = (int)(_rect.height() * _cfg.getFloat("offset"));
				bgparam.width = _rect.width();
				bgparam.height = (int)(_rect.height() * (1-_cfg.getFloat("offset")*2));
				_rect.bottom = (int)(_rect.height() * (1-_cfg.getFloat("offset")));
				_bgly.setLayoutParams(bgparam);
				reinitView(_rect);
		 }
		
		// Style
		String img = _cfg.get("background.title");
		if ( !img.isEmpty() ) {
			_bgly.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, img));
		}
		TreeNode bcfg2 = null;
		// Without "bglink", this node's own keys are used. The background image falls back to the
		// app-wide titlebar image. If no image is found, the colour is used: "clear" removes the
		// background, a hex value sets it, and an empty value gives the default colour.
		if ( _cfg.get("bglink").isEmpty() ) {
			bcfg2 = null;
			img = _cfg.get("background.image");
			if ( img.isEmpty() )
				img = UtilsApp.gsAppCfg().get("widget.style.titlebar.background.image");
			if ( !img.isEmpty() ) {
				// _bg becomes visible only when an image is found, because initView hid it.
				_bg.setVisibility(View.VISIBLE);
				_bg.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, img));
			}
			else {
				String s = _cfg.get("background.color");
				if ( s.equals("clear") )
					setBackgroundResource(0);
				else if ( !s.isEmpty() )
					setBackgroundColor(DensityUtil.getRgb(s));
				else
					setBackgroundColor(DensityUtil.getRgb("33ccff"));
			}
			
			if ( img.isEmpty() )
				img = UtilsApp.gsAppCfg().get("widget.style.titlebar.background.status");
			
			// Title colour falls back from this node's "text.color" to the app-wide titlebar
			// colour, then to white.
			String tc = _cfg.get("text.color");
			if ( tc.isEmpty() )
				tc = UtilsApp.gsAppCfg().get("widget.style.titlebar.text.color");
			if ( !tc.isEmpty() ) {
				_title.setTextColor(DensityUtil.getRgb(tc));
			}
			else {
				_title.setTextColor(DensityUtil.getRgb("FFFFFF"));
			}
		}
		else {
			// "bglink" names a node in the app config that supplies the background, title size,
			// logo, left icons and left text in place of this node.
			bcfg2 = UtilsApp.gsAppCfg().node(_cfg.get("bglink"));
			img = bcfg2.get("background.image");
			if ( !img.isEmpty() ) {
				_bg.setVisibility(View.VISIBLE);
				_bg.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, img));
			}
			else {
				String s = bcfg2.get("background.color");
				if ( s.equals("clear") )
					setBackgroundResource(0);
				else if ( !s.isEmpty() )
					setBackgroundColor(DensityUtil.getRgb(s));
				else
					setBackgroundColor(DensityUtil.getRgb("33ccff"));
			}
			
			// "text.size" is a fraction of the bar height scaled by 0.6. Example: 0.7 × 100 × 0.6
			// = 42 px, the same as the default 0.42h. Values up to 0.001 count as unset.
			float ft = bcfg2.getFloat("text.size");
			if ( ft > 0.001 ) {
				_title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, DensityUtil.px2dip(_title.getContext(), 
						ft * _rect.height() * 0.6f));
			}
			
			if ( !bcfg2.get("logo").isEmpty() ) {
				// The logo becomes visible here, but it is only placed next to the text once
				// setLogoLayout runs with a non-empty title.
				_logo.setVisibility(View.VISIBLE);
				_logo.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, bcfg2.get("logo")));
			}

			String tc = bcfg2.get("text.color");
			if ( tc.isEmpty() )
				tc = UtilsApp.gsAppCfg().get("widget.style.titlebar.text.color");
			if ( !tc.isEmpty() ) {
				_title.setTextColor(DensityUtil.getRgb(tc));
			}
			else {
				_title.setTextColor(DensityUtil.getRgb("FFFFFF"));
			}
		}

		// font
		img = _cfg.get("text.font");
		// "text.image" becomes the title's background and shows the title even when it has no
		// text.
		img = _cfg.get("text.image");
		if ( !img.isEmpty() ) {
			_title.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, img));
			_title.setVisibility(View.VISIBLE);
		}
		// left button
		if ( _cfg.get("left.visibile").equals("1") ) {
			_btnLeft.setVisibility(View.VISIBLE);
			_lcfg = _cfg.node("left");
			// "width" and "height" are fractions of the bar height and are applied at the end only
			// when both exceed 0.01.
			float ww=_lcfg.getFloat("width"), hh=_lcfg.getFloat("height");

			String lefticonpath = null, lefticonpath2 = null;
			// Icons come from the bglink node when it has an "icon", otherwise from the "left"
			// node; "icon_sel" is the pressed image.
			if ( bcfg2 != null && !bcfg2.get("icon").isEmpty() ) {
				img = bcfg2.get("icon");
				lefticonpath = img;
				img = bcfg2.get("icon_sel");
				lefticonpath2 = img;
			}
			else {
				img = _lcfg.get("icon");
				lefticonpath = img;
				img = _lcfg.get("icon_sel");
				lefticonpath2 = img;
			}
			_lfield = _lcfg.get("field");
			
			// A "lefttext" in the bglink node narrows the icon to 0.45h at x 0.1h and places the
			// translated label from 0.55h, 1.8h wide.
			if ( bcfg2 != null && !bcfg2.get("lefttext").isEmpty() ) {
				float y1 = _rect.height() * 0.05f;
				float x1 = _rect.height() * 0.1f;
				float w1 = _rect.height() * 0.45f;
				float h2 = _rect.height() * 0.9f;
				RelativeLayout.LayoutParams btnparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				btnparam.leftMargin = (int)x1;
				btnparam.topMargin = (int)y1;
				btnparam.width = (int)w1;
				btnparam.height = (int)h2;
				_btnLeft.setLayoutParams(btnparam);
				// txt
				float tty1 = _rect.height() * 0.15f;
				float ttw1 = _rect.height() * 1.8f;
				float tth2 = _rect.height() * 0.7f;
				RelativeLayout.LayoutParams lttxparam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				lttxparam.leftMargin = (int)(x1 + w1);
				lttxparam.topMargin = (int)tty1;
				lttxparam.width = (int)ttw1;
				lttxparam.height = (int)tth2;
				_txtLeft.setLayoutParams(lttxparam);
			
				_txtLeft.setText(Lang.get(bcfg2.get("lefttext")));
				_txtLeft.setVisibility(View.VISIBLE);
				
				setLeftImage(lefticonpath, lefticonpath2);
			
				String tc = bcfg2.get("leftcolor");
				if ( !tc.isEmpty() ) {
					_txtLeft.setTextColor(DensityUtil.getRgb(tc));
				}
			}
			else {
				// An empty "icon" value falls back to the default arrow images.
				if ( !lefticonpath.isEmpty() ) {
					setLeftImage(lefticonpath, lefticonpath2);
				}
				else {
					setLeftImage("images/btn_left_white.png", "images/btn_left_blue.png");
				}
			}
		
			// The handler runs viewAction with the "left" node and the controller's trans data.
			// Setting it replaces any listener from setBtnLeftOnclickListener on the icon, but not
			// on the label.
			_btnLeft.setOnClickListener( new OnClickListener() {
			    @Override
			    public void onClick(View v) {
			    	CmdHelper.viewAction(-1, _lcfg, null, _ctrl.getTrans());
			    }
		    } );
			
			// A custom size overrides the earlier icon layout, including the lefttext one.
			// Example: ww 1.2, hh 1 and h 100 give a 120×100 icon at x 5, y 0.
			if ( ww > 0.01 && hh > 0.01 ) {
				RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
				float y1 = _rect.height() * 0.0f;
				float x1 = _rect.height() * 0.05f;
				float w1 = _rect.height() * ww * 1.0f;
				float h2 = _rect.height() * hh * 1.0f;

				param.leftMargin = (int)x1;
				param.topMargin = (int)y1;
				param.width = (int)w1;
				param.height = (int)h2;
				_btnLeft.setLayoutParams(param);
			}

		}
		
		// right button
		if ( _cfg.get("right.visibile").equals("1") ) {
			_rcfg = _cfg.node("right");
			
			// An empty "text" makes the right side an icon button that runs viewAction with index
			// 0. A non-empty "text" shows a translated label that runs ControllerHelper.execute
			// instead. The icon is only set when "icon" is non-empty.
			img = _rcfg.get("text");
			if ( img.isEmpty() ) {
				img = _rcfg.get("icon");
				String imgsel = _rcfg.get("icon_sel");
				if ( !img.isEmpty() ) {
					setRightImage(img, imgsel);
				}
				_btnRight.setVisibility(View.VISIBLE);
				_btnRight.setOnClickListener(new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	CmdHelper.viewAction(0, _rcfg, null, _ctrl.getTrans());
				    }
			    } );
			}
			else {
				_txtRight.setText(Lang.get(img));
				_txtRight.setVisibility(View.VISIBLE);
				String btb = _rcfg.get("color");
				if ( !btb.isEmpty() )
					_txtRight.setTextColor(DensityUtil.getRgb(_rcfg.get("color")));
				_txtRight.setOnClickListener( new OnClickListener() {
				    @Override
				    public void onClick(View v) {
				    	ControllerHelper.execute(_rcfg, _ctrl.getTrans());
				    }
			    } );
			}
			
		}
		
		// Title priority: a pending "controller_title", then the stored _stitle, then the screen's
		// translated "title". The pending value is cleared after being copied, so it applies only
		// once; the "title" is read from the full cfg, not the titlebar node.
		if ( !UtilsApp.gsTrans().get("controller_title").isEmpty() ) {
			_title.setVisibility(View.VISIBLE);
			_stitle = UtilsApp.gsTrans().get("controller_title");
			_title.setText(_stitle);
			UtilsApp.gsTrans().set("controller_title", "");
			setLogoLayout();
		}
		else if ( !_stitle.isEmpty() ) {
			_title.setVisibility(View.VISIBLE);
			_title.setText(_stitle);
			setLogoLayout();
		}
		else if ( !cfg.get("title").isEmpty() ) {
			_title.setVisibility(View.VISIBLE);
			_title.setText(Lang.get(cfg, "title"));
			setLogoLayout();
		}
		
		// Mode "1" keeps initView's labelled layout; the BT pair appears only when BLE is
		// supported.
		if ( _cfg.get("showstate").equals("1") ) {
			_gpslab.setVisibility(View.VISIBLE);
			_gpsimg.setVisibility(View.VISIBLE);
			_gsmlab.setVisibility(View.VISIBLE);
			_gsmimg.setVisibility(View.VISIBLE);
			if ( UtilsField.supportBtBle() ) {
				_btlab.setVisibility(View.VISIBLE);
				_btimg.setVisibility(View.VISIBLE);
			}
		}
		else if ( _cfg.get("showstate").equals("signal") ) {
			_gpslab.setVisibility(View.GONE);
			_gsmlab.setVisibility(View.GONE);
			_btlab.setVisibility(View.GONE);
			
			// gsm img
			float y1 = _rect.height() * 0.15f;
			float x1 = _rect.width() - _rect.height() * 1.5f;
			float w1 = _rect.height() * 0.7f;
			float h1 = _rect.height() * 0.7f;
			_pgsmimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			_pgsmimg.leftMargin = (int)x1;
			_pgsmimg.topMargin = (int)y1;
			_pgsmimg.width = (int)w1;
			_pgsmimg.height = (int)h1;
			
			y1 = _rect.height() * 0.15f;
			x1 = _rect.width() - _rect.height() * 0.75f;
			w1 = _rect.height() * 0.7f;
			h1 = _rect.height() * 0.7f;
			_pgpsimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			_pgpsimg.leftMargin = (int)x1;
			_pgpsimg.topMargin = (int)y1;
			_pgpsimg.width = (int)w1;
			_pgpsimg.height = (int)h1;

			_gpsimg.setVisibility(View.VISIBLE);
			_gsmimg.setVisibility(View.VISIBLE);
			_gpsimg.setLayoutParams(_pgpsimg);
			_gsmimg.setLayoutParams(_pgsmimg);
			
			// bt img
			y1 = _rect.height() * 0.15f;
			x1 = _rect.width() - _rect.height() * 2.1f;
			w1 = _rect.height() * 0.7f;
			h1 = _rect.height() * 0.7f;
			_pbtimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			_pbtimg.leftMargin = (int)x1;
			_pbtimg.topMargin = (int)y1;
			_pbtimg.width = (int)w1;
			_pbtimg.height = (int)h1;
			_btimg.setLayoutParams(_pbtimg);
			if ( UtilsField.supportBtBle() ) {
				_btimg.setVisibility(View.VISIBLE);
				_btlab.setVisibility(View.GONE);
			}
			else {
				_btimg.setVisibility(View.GONE);
				_btlab.setVisibility(View.GONE);
			}
		}
		else if ( _cfg.get("showstate").equals("left") ) {
			_gpslab.setVisibility(View.GONE);
			_gsmlab.setVisibility(View.GONE);
			_btlab.setVisibility(View.GONE);
			
			// gsm img
			float y1 = _rect.height() * 0.05f;
			float x1 = _rect.height() * 0.05f;
			float w1 = _rect.height() * 0.9f;
			float h1 = _rect.height() * 0.9f;
			_pgsmimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			_pgsmimg.leftMargin = (int)x1;
			_pgsmimg.topMargin = (int)y1;
			_pgsmimg.width = (int)w1;
			_pgsmimg.height = (int)h1;
			
			y1 = _rect.height() * 0.05f;
			x1 += _rect.height() * 0.75f;
			w1 = _rect.height() * 0.9f;
			h1 = _rect.height() * 0.9f;
			_pgpsimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			_pgpsimg.leftMargin = (int)x1;
			_pgpsimg.topMargin = (int)y1;
			_pgpsimg.width = (int)w1;
			_pgpsimg.height = (int)h1;

			_gpsimg.setVisibility(View.VISIBLE);
			_gsmimg.setVisibility(View.VISIBLE);
			_gpsimg.setLayoutParams(_pgpsimg);
			_gsmimg.setLayoutParams(_pgsmimg);
			
			// bt img
			y1 = _rect.height() * 0.05f;
			x1 += _rect.height() * 0.75f;
			w1 = _rect.height() * 0.9f;
			h1 = _rect.height() * 0.9f;
			_pbtimg = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			_pbtimg.leftMargin = (int)x1;
			_pbtimg.topMargin = (int)y1;
			_pbtimg.width = (int)w1;
			_pbtimg.height = (int)h1;
			_btimg.setLayoutParams(_pbtimg);
			if ( UtilsField.supportBtBle() ) {
				_btimg.setVisibility(View.VISIBLE);
				_btlab.setVisibility(View.GONE);
			}
			else {
				_btimg.setVisibility(View.GONE);
				_btlab.setVisibility(View.GONE);
			}
		}
		
		// The title becomes tappable unless "showdevlist" is exactly "0". Example: showdevname "1"
		// with an empty showdevlist still attaches the listener. A stored _stitle blocks the whole
		// block.
		if ( (_cfg.get("showdevname").equals("1") || _cfg.get("showdevlist").equals("1")) 
				&& _stitle.isEmpty() ) {
			_btnRight.setVisibility(View.VISIBLE);
			_title.setVisibility(View.VISIBLE);
			if ( !_cfg.get("showdevlist").equals("0") ) {
				_title.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no current device the tap starts device binding; otherwise it opens
						// the vehicle list as a widget on the top activity.
						TreeNode dev = UtilsField.curdev();
						if ( dev == null )
							SendAction.bindDevice();
						else {
							_vecllist = new VeclListController(getContext());
							_vecllist.viewDidLoad();
							_vecllist.setTitle("VeclListController");
							ConfigActivity.topActivity().addWidget(_vecllist, true);
						}
					}
				});
			}
		}
	}
	
	public void updateTitle() {
		// Needs setConfig to have run first, because it reads _cfg; without a binding the title is
		// set to an empty string.
		if ( _cfg.get("showdevname").equals("1") ) {
			String s = "";
			if ( ViewHelper.hasBind(_cfg) )
				s = ViewHelper.getBind(_cfg);
			_title.setText(s);
		}
	}
	
	public void setRightImage(String back1, String back_sel) {
		_btnRight.setBackground(AssetsUtil.getDrawable(getContext(), back1));
		// Each call replaces the previous touch listener. ACTION_DOWN shows the pressed image and
		// any other action, including ACTION_MOVE, restores the normal one. Returning false lets
		// the click listener still receive the touch.
		_btnRight.setOnTouchListener( new OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					_btnRight.setBackground(AssetsUtil.getDrawable(getContext(), back_sel));
				}
				else {
					_btnRight.setBackground(AssetsUtil.getDrawable(getContext(), back1));
				}
				return false;
			}
		} );
	}
	
	/**
	 * Works like setRightImage, for the left icon.
	 */
	public void setLeftImage(String back1, String back_sel) {
		_btnLeft.setBackground(AssetsUtil.getDrawable(getContext(), back1));
		_btnLeft.setOnTouchListener( new OnTouchListener() {
			@Override
		    public boolean onTouch(View v, MotionEvent event) {
				if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
					_btnLeft.setBackground(AssetsUtil.getDrawable(getContext(), back_sel));
				}
				else {
					_btnLeft.setBackground(AssetsUtil.getDrawable(getContext(), back1));
				}
				return false;
			}
		} );
	}
	

	public void refreshData(TreeNode node) {
		String btn = "";
		String img = "";

		// Nothing updates without a current device or before setConfig has stored _cfg.
		TreeNode dev = UtilsField.curdev();
		if ( dev == null )
			return;
		
		if ( _cfg == null )
			return;
		
		if ( _cfg.get("hidden").equals("1") ) {
			setVisibility(View.GONE);
			return;
		}
		
		// "lloc" holds the device's online states, such as "gsmol" and "gsmst", that the status
		// icons read.
		TreeNode lloc = dev.node("lloc");

		// A "left.bind" of "gsmol" ties the left button's visibility to lloc "gsmol" being "1".
		if ( _cfg.get("left.bind").equals("gsmol") ) {
			if ( lloc.get("gsmol").equals("1") ) {
				_btnLeft.setVisibility(View.VISIBLE);
			}
			else {
				_btnLeft.setVisibility(View.GONE);
			}
		}

		if ( _cfg.get("right.visibile").equals("1") && 
				ViewHelper.hasBind(_cfg.node("right")) ) {
			// The bound value is appended to "right.icon" to pick a per-state icon. Example: a
			// binding of "2" reads "right.icon2", and an empty result falls back to "right.icon".
			// The pressed image is the same for every state.
			img = ViewHelper.getBind(_cfg.node("right"));
			btn = _cfg.get("right.icon"+img);
			String imgsel = _cfg.get("right.icon_sel");
			if ( btn.isEmpty() )
				setRightImage(_cfg.get("right.icon"), imgsel);
			else
				setRightImage(btn, imgsel);
		}
		
		if ( _cfg.get("showstate").equals("1") ) {
			btn = "images/main_dev_state_online.png";
			img = "images/main_dev_state_online.png";

			// A positive count from UtilsField.getStGpsOnline or UtilsField.getStGsmOnline counts
			// as online; zero or less shows the offline image.
			int d = UtilsField.getStGpsOnline(lloc);
			if ( d > 0 )
				img = "images/main_dev_state_online.png";
			else
				img = "images/main_dev_state_offline.png";
			int c = UtilsField.getStGsmOnline(lloc);
			if ( c > 0 )
				btn = "images/main_dev_state_online.png";
			else
				btn = "images/main_dev_state_offline.png";
				
			_gsmimg.setBackground(AssetsUtil.getDrawable(getContext(), btn));
			_gpsimg.setBackground(AssetsUtil.getDrawable(getContext(), img));
			
			if ( UtilsField.supportBtBle() ) {
				// Bluetooth has three states: connected with a valid BLE link is online, connected
				// but not valid is "check", and not connected is offline.
				if ( BluetoothControl.isConnected() ) {
					if ( BLESend.isValid() )
						btn = "images/main_dev_state_online.png";
					else
						btn = "images/main_dev_state_check.png";
				}
				else
					btn = "images/main_dev_state_offline.png";
				_btimg.setBackground(AssetsUtil.getDrawable(getContext(), btn));
				// The BT pair reappears if it was hidden, for example after BLE support became
				// available.
				if ( _btimg.getVisibility() == View.GONE ) {
					_btimg.setVisibility(View.VISIBLE);
					_btlab.setVisibility(View.VISIBLE);
				}
			}
			else {
				_btimg.setVisibility(View.GONE);
				_btlab.setVisibility(View.GONE);
			}
		}
		else if ( _cfg.get("showstate").equals("signal") ) {
			
			img = "images/car_state_gps_con.png";
			String s;
			int d = UtilsField.getStGpsOnline(lloc);
			// Each "signal" icon starts from a built-in image, which a non-empty app-config status
			// icon replaces.
			if ( d > 0 ) {
				img = "images/car_state_gps_con.png";
				s = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsol");
				if ( !s.isEmpty() )
					img = s;
			}
			else {
				img = "images/car_state_gps_dis.png";
				s = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsof");
				if ( !s.isEmpty() )
					img = s;
			}
			
			// This value stays if parsing fails: a non-numeric "gsmst" throws inside the try,
			// before btn is reassigned, so the exception is swallowed and the con0 image shows.
			btn = "images/car_state_gsm_con0.png";
			try {
				int c = UtilsField.getStGsmOnline(lloc);
				if ( c > 0 ) {
					s = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol");
					if ( !s.isEmpty() )
						btn = s;
					else {
						s = lloc.get("gsmst");
						// The signal level picks the image number. Example: "3" or "03" both give
						// car_state_gsm_con3.png, and an empty value becomes "00", which gives
						// con0.
						btn = "images/car_state_gsm_con"+Integer.parseInt(s.isEmpty() ? "00" : s)+".png";
					}
				}
				else {
					btn = "images/car_state_gsm_dis.png";
					s = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmof");
					if ( !s.isEmpty() )
						btn = s;
				}
			} catch (Exception e) {
			}
			
			_gsmimg.setBackground(AssetsUtil.getDrawable(getContext(), btn));
			_gpsimg.setBackground(AssetsUtil.getDrawable(getContext(), img));
			
			if ( UtilsField.supportBtBle() ) {
				if ( BluetoothControl.isConnected() ) {
					if ( BLESend.isValid() ) {
						btn = "images/car_state_bt_on.png";
						s = UtilsApp.gsAppCfg().get("widget.root.status.icon.btol");
						if ( !s.isEmpty() )
							btn = s;
					}
					else {
						btn = "images/car_state_bt_valid.png";
						s = UtilsApp.gsAppCfg().get("widget.root.status.icon.btcn");
						if ( !s.isEmpty() )
							btn = s;
					}
				}
				else {
					btn = "images/car_state_bt_off.png";
					s = UtilsApp.gsAppCfg().get("widget.root.status.icon.btof");
					if ( !s.isEmpty() )
						btn = s;
				}
				_btimg.setBackground(AssetsUtil.getDrawable(getContext(), btn));
				if ( _btimg.getVisibility() == View.GONE ) {
					_btimg.setVisibility(View.VISIBLE);
					// In "signal" mode the BT label stays hidden even when the icon reappears.
					_btlab.setVisibility(View.GONE);
				}
			}
			else {
				_btimg.setVisibility(View.GONE);
				_btlab.setVisibility(View.GONE);
			}
		}
		else if ( _cfg.get("showstate").equals("left") ) {
			
			img = "";
			// Mode "left" has no built-in images; every icon name comes from the app config, so a
			// missing key gives an empty name.
			int d = UtilsField.getStGpsOnline(lloc);
			if ( d > 0 )
				img = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsol");
			else
				img = UtilsApp.gsAppCfg().get("widget.root.status.icon.gpsof");
			
			btn = "";
			int c = UtilsField.getStGsmOnline(lloc);
			if ( c > 0 ) {
				// Per-level GSM icons are used only when a "gsmol1" key exists and lloc has a
				// "gsmst". Example: "gsmst" "2" reads "widget.root.status.icon.gsmol2"; otherwise
				// the plain "gsmol" icon is used.
				btn = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol1");
				if ( !btn.isEmpty() && !lloc.get("gsmst").isEmpty() )
					btn = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol"+lloc.get("gsmst"));
				else
					btn = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmol");
			}
			else {
				btn = "";
				btn = UtilsApp.gsAppCfg().get("widget.root.status.icon.gsmof");
			}
				
			_gsmimg.setBackground(AssetsUtil.getDrawable(getContext(), btn));
			_gpsimg.setBackground(AssetsUtil.getDrawable(getContext(), img));
			
			if ( UtilsField.supportBtBle() ) {
				if ( BluetoothControl.isConnected() ) {
					if ( BLESend.isValid() ) {
						btn = "";
						btn = UtilsApp.gsAppCfg().get("widget.root.status.icon.btol");
					}
					else {
						btn = "";
						btn = UtilsApp.gsAppCfg().get("widget.root.status.icon.btcn");
					}
				}
				else {
					btn = "";
					btn = UtilsApp.gsAppCfg().get("widget.root.status.icon.btof");
				}
				_btimg.setBackground(AssetsUtil.getDrawable(getContext(), btn));
				if ( _btimg.getVisibility() == View.GONE ) {
					_btimg.setVisibility(View.VISIBLE);
					_btlab.setVisibility(View.GONE);
				}
			}
			else {
				_btimg.setVisibility(View.GONE);
				_btlab.setVisibility(View.GONE);
			}
		}
		
		// The device name shows only when no stored title exists; bound text is preferred over the
		// device's name from UtilsField.getTName.
		if ( _cfg.get("showdevname").equals("1") && _stitle.isEmpty() ) {
			btn = ViewHelper.hasBind(_cfg) ? ViewHelper.getBind(_cfg) : UtilsField.getTName(dev);
			_title.setText(btn);
		}
		
		// Whenever _lfield names a device field, the left button is shown when that field is "1"
		// and hidden otherwise, changing visibility only when it differs.
		if ( !_lfield.isEmpty() ) {
			btn = dev.get(_lfield);
			if ( btn.equals("1") ) {
				if ( _btnLeft.getVisibility() == View.GONE )
					_btnLeft.setVisibility(View.VISIBLE);
			}
			else {
				if ( _btnLeft.getVisibility() == View.VISIBLE )
					_btnLeft.setVisibility(View.GONE);
			}
		}
	}

}
