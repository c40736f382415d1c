/*
 * Builds a form row with a label, a numeric text box and a button, and runs a 60 second cooldown
 * on the button. A click calls CmdHelper.viewAction with the hSend delegate. When its
 * finishExecute gets vidx 0 it calls onStart, which restarts the timer and lets the runnable count
 * the seconds down on the button text. _flag and _timer are shared by the click listener, the
 * runnable and the delegate, and any path that zeroes _flag makes the button clickable again.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.View.MyRelativeLayout;

public class CreatorListValid extends IViewCreator {
	RelativeLayout _layout;
	TextView _label;
	EditText _text;
	Button _button;
	//启动
	long _flag = 0;
	/**
	 * Time in milliseconds of the last click or countdown start. The click guard and the runnable
	 * both measure elapsed time from it, and zero means no cooldown.
	 */
	long _timer = 0;
    int _input;
    private View.OnClickListener btnClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	long diff = System.currentTimeMillis() - _timer;
            // ignore clicks while a request or the 60 second countdown is running
            if((_flag > 0) && (diff < 60 * 1000)) {
            	return;
            }
	    	// The flag is set before the action is sent, so a second click is ignored until a
	    	// delegate callback clears it. If none does, the click is ignored until 60 seconds
	    	// have passed since this one.
	    	_flag = 1;
	    	_timer = System.currentTimeMillis();
	    	CmdHelper.viewAction(_vidx, _node, hSend, _trans);
        }
    };
	@Override
	public boolean updateField(TreeNode v) {
		return true;
	}

	@Override
	public boolean setField(TreeNode v) {
		if((_text == null) || (v == null)) {
			return false;
		}
        // Copies the typed text into the target node under the configured "field" key.
        v.set(_node.get("field"), _text.getText().toString());
        return true;
	}

	@Override
	public void changeLang(TreeNode cfg) {
		_label.setText(Lang.get(_node, "label"));
		if(!_node.get("hint").isEmpty()) {
			_text.setHint(Lang.get(_node.get("hint")));
		}
		_button.setText(Lang.get(_node, "valid"));
	}

	@Override
	public String getLabel() {
		return _node.get("field");
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect v, float defScale) {
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(v);
        _node = node;
        _parent = parent;
        initSizeFlat();
		// A "rate" entry on the node overrides the caller's scale, and a scale below 0.01 hides
		// the label. The button width defaults to 2.0 when "button_width" is missing.
		defScale = (float) (node.has("rate") ? node.getFloat("rate") : defScale);
		float buttonW = (float) (node.has("button_width") ? node.getFloat("button_width") : 2.0f);

        _layout = new RelativeLayout(parent.getContext());
		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
		if(!_node.get("hint").isEmpty()) {
			_text.setHint(Lang.get(_node.get("hint")));
		}
		if(defScale < 0.01) {
			_label.setVisibility(View.GONE);
		}
		_button = new Button(parent.getContext());
		_button.setText(Lang.get(node, "valid"));
		
		styleLabel(_label);
		styleFieldLabel(_text);
		styleListBackground(_layout, v);
		styleSeparator(_layout, v);
		ih = 0;
		styleSmallButton(_button);
		_label.setText(Lang.get(node, "label"));
        _text.setInputType(InputType.TYPE_CLASS_NUMBER);
	    addListIcon(_layout, v);
	    setListLabelLayoutParams(_layout, _label, v, defScale);
		setListTextBottomLayout(_layout, _text, _button, v, defScale, buttonW);
	    //左内距为5
	    _text.setPadding(5, 0, 0, 0);
		// The row is placed at v's position in the parent and takes v's size, and v's height is
		// returned as the space it uses.
		RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp1.leftMargin   = v.left;
		rp1.topMargin    = v.top;
		rp1.width        = v.width();
		rp1.height       = v.height();
		parent.addView(_layout, rp1);
		_button.setOnClickListener(btnClick);
		return v.height();
	}

	@Override
	public void onDestroy() {
		
	}
	
	
	void onStart() {
    	_timer = System.currentTimeMillis();
    	_flag = 1;
    	_button.setText("60");
    	handler.postDelayed(runnable, 1 * 1000);
    }
    protected Handler handler = new Handler(Looper.getMainLooper());
    // updates the remaining seconds on the button once per second
    protected Runnable runnable = new Runnable(){
	@Override
       public void run() {
    	   // Example: one second after onStart, diff is about 1000, so the button shows 60 - 1 =
    	   // 59. At diff 59500 it shows 1, and from 60000 on the flag is cleared and the "valid"
    	   // label comes back.
    	   long diff = System.currentTimeMillis() - _timer;
           if((_flag > 0) && (diff < 60 * 1000)) {
           	   _button.setText("" + (int)(60 - diff / 1000));
               handler.postDelayed(this, 1 * 1000);
           } else {
               _flag = 0;
               _button.setText(Lang.get(_node, "valid"));
           }
       }
    };
    IAction.Delegate hSend = new  IAction.Delegate () {
		public void beginExecute(int vidx, TreeNode node) {
			
		}
		public void exceptinExecute(int vidx, TreeNode node) {
			_flag = 0;
			_timer = 0;
		}
		public void finishExecute(int vidx, TreeNode node) {
			// Only vidx 0 starts the countdown. Any other vidx, like exceptinExecute, clears the
			// flag and timer so the button can be pressed again at once.
			if(vidx == 0) {
		    	onStart();
			} else {
				_flag = 0;
				_timer = 0;
			}
		}
		public void endExecute(int vidx, TreeNode node) {
			
		}
    };
	@Override
	public boolean verify() {
		return false;
	}
}
