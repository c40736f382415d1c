/*
 * Builds a form row with a label, a text box and a button that opens a barcode scanning activity.
 * Before the scan starts, the row registers itself with the top ConfigActivity. setField(String)
 * fills the text box from a string and splits module-style codes into a channel id and a code.
 * setField(TreeNode) copies the text into the target node under the "field" key, and adds a
 * "chnl_id" entry when that field is "open_id".
 */
package com.mivenex.ViewCreator;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Utils.Lang;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.Utils;
import com.mivenex.View.MyRelativeLayout;
import com.karics.library.zxing.android.CaptureActivity;

public class CreatorScanCode extends IViewCreator {
	RelativeLayout _layout;
	TextView _label;
	EditText _text;
	Button _button;
	//启动
	long _flag = 0;
	long _timer = 0;
	private static final int REQUEST_CODE_SCAN = 0;
    int _input;
    //模块ID
    String chnl_id = "";
    private View.OnClickListener btnClick =  new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The scanner is started from whatever activity ConfigActivity reports as on top, with
            // REQUEST_CODE_SCAN as the request code. That activity is told this row is the caller.
            Intent intent = new Intent(ConfigActivity.topActivity(), CaptureActivity.class);
            ConfigActivity.topActivity().setCallView(CreatorScanCode.this);
            ConfigActivity.topActivity().startActivityForResult(intent, REQUEST_CODE_SCAN);
        }
    };
	@Override
	public boolean updateField(TreeNode v) {
		return true;
	}

	@Override
	public void setField(String val) {
		// Example: "module:A1:XYZ" splits into three parts, so chnl_id becomes "A1" and the box
		// shows "XYZ". "mod:A1:X:Y" splits into four parts, so it is shown whole and chnl_id keeps
		// its value.
		String info[] = val.split(":");
		// "module:<chnl_id>:<code>" or "mod:<chnl_id>:<code>"
		if((val.contains("module:") || val.contains("mod:")) && (info.length == 3)) {
			chnl_id = info[1];
			_text.setText(info[2]);
		} else {
			_text.setText(val);
		}
	}

	@Override
	public boolean setField(TreeNode v) {
		if((_text == null) || (v == null)) {
			return false;
		}
        v.set(_node.get("field"), _text.getText().toString());
        // Only an "open_id" field gets the channel id, and a scanned id takes priority over the
        // configured one.
        if(_node.get("field").equals("open_id")) {
        	if(!chnl_id.isEmpty()) {
        		v.set("chnl_id", chnl_id);
        	} else {
        		v.set("chnl_id", _node.get("chnl_id"));
        	}
        }
        return true;
	}

	@Override
	public String getLabel() {
		return _node.get("field");
	}
	
	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode node, Rect v, float defScale) {
		// A "rate" entry overrides the caller's scale before the scale is passed to the layout
		// helpers.
		defScale = (float) (node.has("rate") ? node.getFloat("rate") : defScale);
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(v);
        _node = node;
        _parent = parent;
        initSizeFlat();
        _layout = new RelativeLayout(parent.getContext());
		_label = new TextView(parent.getContext());
		_text = new EditText(parent.getContext());
		_button = new Button(parent.getContext());
		_label.setText(Lang.get(node, "label"));
		_button.setText(Lang.get(node, "valid"));
		if(!_node.get("hint").isEmpty()) {
			_text.setHint(Lang.get(_node.get("hint")));
		}
		styleLabel(_label);
		styleFieldLabel(_text);
		styleSmallButton(_button);
		styleListBackground(_layout, v);
		styleSeparator(_layout, v);
	    addListIcon(_layout, v);
	    setListLabelLayoutParams(_layout, _label, v, defScale);
		setListTextBottomLayout(_layout, _text, _button, v, defScale);
	    //左内距为5
	    _text.setPadding(5, 0, 0, 0);
	    _text.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
		// The row is placed at v's position in the parent and takes v's size. v's height is
		// returned as the space it uses.
		RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rp1.leftMargin   = v.left;
		rp1.topMargin    = v.top;
		rp1.width        = v.width();
		rp1.height       = v.height();
		parent.addView(_layout, rp1);
		_button.setOnClickListener(btnClick);
		Utils.canCamera();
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
	IAction.Delegate hSend = new IAction.Delegate() {
		public void beginExecute(int vidx, TreeNode node) {
			
		}
		public void exceptinExecute(int vidx, TreeNode node) {
			_flag = 0;
			_timer = 0;
		}
		public void finishExecute(int vidx, TreeNode node) {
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
