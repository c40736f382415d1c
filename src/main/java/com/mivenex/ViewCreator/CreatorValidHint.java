/*
 * Builds a numeric input row inside a panel, with a button labelled from the "valid" key, an
 * optional icon and an optional separator line, all configured by a TreeNode. A button click sends
 * a view action through CmdHelper.viewAction, with hSend as its delegate. A result of cmd 0 starts
 * a 60-second countdown shown on the button, refreshed once a second by a main-looper Handler; any
 * other result or an exception resets the state so the button can be clicked again. _flag and
 * _timer are shared by the click listener, the countdown runnable and the delegate: _flag>0 marks
 * an active request or countdown, and _timer holds when it began.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.AssetsUtil;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.FontUtil;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.ResUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.core.R;

public class CreatorValidHint extends IViewCreator
{
	EditText _text;
	Button _button;
    ImageView _img;
	TreeNode      _node;
	int _idx;
	int _input;
	long	  _flag=0;
	long	  _timer=0;

	@Override
	public int create(int idx, MyRelativeLayout panel, TreeNode node, Rect bounds, float dy) {
		// "scale" is the fraction of the bounds width the field uses, and _scale is the margin
		// fraction on each side; for example, scale 0.8 gives _scale 0.1, so with bounds width 500
		// the field starts 50 px in and is 400 px wide. A scale below 0.01 gives a full-width
		// field.
		float scale= node.getFloat("scale");
		_node=node;

        // The "style.text.ems" value converted from dp to px; it offsets the icon below and is
        // also applied as the field's left padding, so the icon sits inside that padded area.
        float text_gap= DensityUtil.dip2px(panel.getContext(), _node.getInt("style.text.ems"));
        _idx=idx;
		float _scale;
		if(scale<0.01)
			_scale=0;
		else
			_scale=(1-scale)/2;

		RelativeLayout.LayoutParams textlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		textlp.leftMargin = (int) (bounds.left + bounds.width() * _scale);
        // The field is vertically inset: its top is 5% down the bounds and it is 90% of the bounds
        // height.
        textlp.topMargin=(int)(bounds.top+bounds.height()*0.05f);
		textlp.width = (int) (bounds.width() - bounds.width() * _scale * 2);
		textlp.height = (int)(bounds.height()*0.9f);

		RelativeLayout.LayoutParams butlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The button is twice the field height and right-aligned to the field; for example, a
        // field 90 px high, 400 px wide and starting at 50 gives a button 180 px wide starting at
        // 270, which overlays the right end of the field.
        butlp.width= textlp.height *2;
        butlp.leftMargin = textlp.leftMargin+textlp.width-butlp.width;
        butlp.topMargin=(int)((double)bounds.top + bounds.height() * 0.05);
        butlp.height= (int)((double)bounds.height()*0.8);
		butlp.width= textlp.height *2;

		_text = new EditText(panel.getContext());
		_text.setHint(Lang.get(node,"hint"));
		// Text size is 35% of the bounds height, expressed in dp.
		_text.setTextSize((float) (DensityUtil.px2dip(panel.getContext(), bounds.height()) * 0.35));
		_text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		_text.setInputType(InputType.TYPE_CLASS_NUMBER);

        _button = new Button(panel.getContext());
		_button.setText(Lang.get(node,"valid"));
		_button.setTextSize((float)(DensityUtil.px2dip(panel.getContext(),bounds.height())*0.35));
		_button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		_button.setBackgroundResource(R.drawable.transparent);
		_button.setTextColor(DensityUtil.getRgb("8fc3e4"));

        String icon=_node.get("icon");
        RelativeLayout.LayoutParams imglp=null;
		// The icon is a square 70% of the bounds height, placed 10% of the bounds height below the
		// field top and 15% of text_gap in from the field's left edge.
		if(!icon.isEmpty()){
			imglp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            imglp.topMargin=(int)(textlp.topMargin+bounds.height()*0.1f);
			imglp.width= (int)((double)bounds.height()*0.7);
			imglp.height= (int)(bounds.height()*0.7f);
			imglp.leftMargin=(int)((double)textlp.leftMargin + text_gap * 0.15);

            _img = new ImageView(panel.getContext());
            _img.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity, icon));
        }

        if(_node.has("style.text")) {

            String length=_node.get("style.text.length");
            // A maximum character count; Integer.parseInt throws if the configured value is not
            // numeric.
            if(!length.isEmpty())
                _text.setFilters(new InputFilter[]{new InputFilter.LengthFilter(Integer.parseInt(length))});

            String color = _node.get("style.text.color");
            if (!color.isEmpty()) {
                _text.setTextColor(DensityUtil.getRgb(color));
            }
            String background=_node.get("style.text.background");
            // "transparent" uses the bundled transparent drawable, a value starting with '@' is
            // looked up through ResUtil.getDraw and applied only for a positive id, and any other
            // value is loaded as an asset drawable.
            if(background.equalsIgnoreCase("transparent"))
            {
                _text.setBackgroundResource(R.drawable.transparent);
            }
            else if(!background.isEmpty()){
                if(background.charAt(0)=='@') {
                    int id = ResUtil.getDraw(background);
                    if (id > 0)
                        _text.setBackgroundResource(id);
                }
                else
                    _text.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity,background));
            }
            String typefont= _node.get("style.text.font");
            if(!typefont.isEmpty()) {
                Typeface typeFace = FontUtil.getFont(panel.getContext(), typefont);
                if(typeFace!=null)
                    _text.setTypeface(typeFace);
            }
            if(!_node.get("style.text.ems").isEmpty())
                _text.setPadding(DensityUtil.dip2px(panel.getContext(),_node.getInt("style.text.ems")),0,0,0);
        }
        if(_node.has("style.button")) {
            // The button text scale is read from the "style.text.scale" key; a value at or below
            // 0.01 keeps the default 35% size.
            float fscale= _node.getFloat("style.text.scale");
            if(fscale>0.01)
                _button.setTextSize(DensityUtil.px2dip(panel.getContext(), bounds.height()) * fscale);

            String color = _node.get("style.button.color");
            if (!color.isEmpty()) {
                _button.setTextColor(DensityUtil.getRgb(color));
            }
            String background=_node.get("style.button.background");
            if(background.equalsIgnoreCase("transparent"))
            {
                _button.setBackgroundResource(R.drawable.transparent);
            }
            else if(!background.isEmpty()) {
                if(background.charAt(0)=='@') {
                    int id = ResUtil.getDraw(background);
                    if (id > 0)
                        _button.setBackgroundResource(id);
                }else
                    _button.setBackground(AssetsUtil.getDrawable(ConfigActivity._mainActivity,background));
            }
        }
		// The field is added first, so the button and icon added after it are drawn over it.
		panel.addView(_text, textlp);
		panel.addView(_button, butlp);
        if(_img!=null && imglp!=null)
		    panel.addView(_img, imglp);

		_button.setOnClickListener(btnClick);

		// The 1 px line along the bottom edge of the bounds is drawn only when "separator.enable"
		// is exactly "1".
		if (node.get("separator.enable").compareTo("1") == 0) {
			View v = new View(panel.getContext());
			v.setBackgroundColor(panel.getResources().getColor(R.color.devide_line));

			RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			plp.leftMargin = bounds.left;
			plp.topMargin = bounds.top + bounds.height() - 1;
			plp.width = bounds.width();
			plp.height = 1;
			panel.addView(v, plp);
		}

		// Reports the full bounds height as the space this row uses.
		return bounds.height();
	}

	@Override
	public boolean setField(TreeNode argument) {
		// Returns false before create has run or for a null argument; otherwise it stores the
		// typed text under the node's "field" key.
		if(_text==null || argument==null)
			return false;

		argument.set(_node.get("field"),_text.getText().toString());
		return true;
	}

	@Override
	public boolean updateField(TreeNode argument) {
		return true;
	}

	@Override
	public String getLabel() { return _node.get("field"); }
	@Override
	public boolean verify() {
		return false;
	}

	private View.OnClickListener btnClick=new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {
			long lx=System.currentTimeMillis()-_timer;
			// Clicks are ignored while a request or countdown runs and less than 60 s have passed
			// since it began.
			if(_flag>0 && lx<60000)
				return;

			// Flag and start time are set before dispatching, so a second tap while the request is
			// pending is already blocked by the 60 s check.
			_flag=1;
			_timer=System.currentTimeMillis();
			CmdHelper.viewAction(_idx, _node, hSend, _trans);
		}
	};

	/**
	 * Restarts the 60 s window from the moment of success, shows "60", and schedules the first
	 * tick after one second.
	 */
	void onStart(){
        _timer= System.currentTimeMillis();
        _flag=1;
        _button.setText("60");
        handler.postDelayed(runnable, 1000);
    }

	/**
	 * Bound to the main looper, so each tick updates the button on the UI thread.
	 */
	protected  Handler handler = new Handler(Looper.getMainLooper());
	protected  Runnable runnable = new Runnable() {
		@Override
		public void run() {
			//handler自带方法实现定时器
            long lx= (System.currentTimeMillis()-_timer);
			if(_flag>0 && lx<60000) {
				// Shows the whole seconds left; for example, 12500 ms elapsed gives 60-12 = 48.
				// Once 60 s pass or _flag is cleared, the next tick restores the label and stops
				// rescheduling.
				_button.setText("" + (int)(60-lx/1000));
				handler.postDelayed(this, 1000);
			}
			else {
				_flag=0;
                _button.setText(Lang.get(_node, "valid"));
            }
		}
	};

	IAction.Delegate hSend=new IAction.Delegate(){
		@Override
		public void finishExecute(int cmd, TreeNode args) {
			// Only cmd 0 starts the countdown; any other code clears _flag and _timer so the next
			// click passes the check at once.
			if(cmd==0)
				onStart();
			else {
				_flag=0;
				_timer=0;
			}
		}

		@Override
		public void beginExecute(int cmd, TreeNode args) {
		}

		@Override
		public void endExecute(int state, TreeNode args) {
		}

		@Override
		public void exceptinExecute(int cmd, TreeNode args) {
			// An exception resets the state in the same way, re-enabling the button immediately.
			_flag=0;
			_timer=0;
		}
	};
}
