/*
 * Builds a tick slider from a config node, keeps its current value in _val, and sends that value
 * out when the user lets go. In "discrete" mode each tick is a position index, and the config's
 * "dict" and "vals" maps convert between indexes and stored values. In other modes the progress is
 * the value minus "min". After a drag ends, the value either goes straight into the binding or is
 * sent as a command with this object as delegate. finishExecute then applies the returned value,
 * and exceptinExecute restores the value last loaded by updateField.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.view.View;
import android.widget.RelativeLayout;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ConfigActivity;
import com.mivenex.Formatter.FormatterHelper;
import com.mivenex.Utils.DensityUtil;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.warkiz.tickseekbar.Builder;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

import java.util.Iterator;
import java.util.Set;

public class CreatorAbsSlider extends IViewCreator implements IAction.Delegate {
	TickSeekBar _slider;
	/**
	 * _val is the current value in stored units, not slider progress. _oval is the value last
	 * loaded by updateField and is put back when a command fails. _min is the offset subtracted to
	 * get progress.
	 */
	int _val,_oval,_min;

	@Override
	public void changeLang(TreeNode cache) {
	}

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode cfg, Rect rect, float density) {
		super.create(vidx, parent, cfg, rect, density);
		
		_vidx = vidx;
		_trans = parent.trans();
		_prect = new Rect(rect);
		_node = cfg;
		_parent = parent;
		this.initSize();
		
		Builder builder = new Builder(parent.getContext());
		if (!_node.get("tick_texts").isEmpty())
			builder.showTickTextsPosition(_node.getInt("tick_texts"));
	    if (!_node.get("mark_type").isEmpty())
			builder.showTickMarksType(_node.getInt("mark_type"));
	    if (!_node.get("thumbColor").isEmpty())
	    	builder.thumbColor(DensityUtil.getArgb(_node.get("thumbColor")));
	    if (!_node.get("marksColor").isEmpty())
	    	builder.tickMarksColor(DensityUtil.getArgb(_node.get("marksColor")));
	    
	    // Discrete mode makes one tick per entry under "labels", taking the labels in the order
	    // the key set iterates.
	    if (_node.get("mode").equals("discrete")) {
			TreeNode node = cfg.node("labels");
			Set<String> keys = node.enumerator(-1);
			Iterator<String> it = keys.iterator();
			String[] strs = new String[keys.size()];
			int idx = 0;
			while (it.hasNext()) {
				strs[idx] = node.get(it.next()); idx++;
			}
			builder.tickTextsArray(strs);
			builder.tickCount(keys.size());
			
			// "dict" maps tick index to stored value, and this loop writes the reverse into
			// "vals". For example, dict {0:"10", 1:"20"} gives vals {"10":0, "20":1}. If two
			// indexes share a value, the later key written wins.
			node = cfg.node("dict");
			TreeNode vals = cfg.node("vals");
			keys = node.enumerator(-1);
			for (String  akey : keys) {
				vals.set(node.get(akey), akey);
			}
	    }

	    // The slider runs from 0 to max-min, so with min 16 and max 30 the progress range is
	    // 0..14.
	    _min = _node.getInt("min");
	    builder.max(_node.getInt("max") - _min);
		_slider = new TickSeekBar(builder);
	    _gv = _slider;

		// keep the slider at least 40dp high, centred on its original position
		if(ih < DensityUtil.dip2px(parent.getContext(), 40)){
			// With ih equal to 30dp, the top moves up 5dp and the height becomes 40dp, so the
			// centre stays where it was.
			it -= (DensityUtil.dip2px(parent.getContext(), 40)-ih)/2;
			ih = DensityUtil.dip2px(parent.getContext(), 40);
		}
		
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		param.leftMargin = (int)il;		
		param.topMargin  = (int)(it-10);
		param.width = (int)iw;
		param.height = (int)ih;

		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);			
		param1.leftMargin = (int)il;		
		param1.topMargin  = (int)(it - ih*0.7f);
		param1.width = (int)iw;
		param1.height = (int)(ih*0.7f);

		// The slider is hidden unless "visibile.default" is exactly "1", so a missing key also
		// hides it.
		if(!cfg.get("visibile.default").equals("1")) _slider.setVisibility(View.GONE);

		if (ViewHelper.hasBind(cfg)) {
			TreeNode node = new TreeNode();
			int val = 0;
			String value = ViewHelper.getBind(cfg);
			// An empty bound value falls back to "default". If both are empty, parseInt fails and
			// the catch below leaves the slider at its initial progress.
			if (value.isEmpty() && !_node.get("default").isEmpty()) {
				value = _node.get("default");
			}
			try {
				val = Integer.parseInt(value);
				_val = val;
				if (_node.get("mode").equals("discrete")) {
					// A value with no index in "vals" snaps to the "dict.def" tick, and _val takes
					// the value stored for that tick.
					if (_node.has("vals." + value)) {
						_slider.setProgress(_node.getFloat("vals." + value));
					} else {
						_slider.setProgress(_node.getFloat("dict.def"));
						_val = _node.getInt("dict." + _node.getInt("dict.def"));
					}
				} else if (val >= _min)
					_slider.setProgress(val - _min);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		} else if (_node.get("mode").equals("discrete")) {
			// A discrete slider with no binding starts on the "dict.def" tick.
			float val = _node.getFloat("dict.def");
			_slider.setProgress(val);
			_val = _node.getInt("dict." + _node.getInt("dict.def"));
		}
		
		_slider.setOnSeekChangeListener(new OnSeekChangeListener() {
	    	
	    	// In discrete mode the progress is used as a "dict" key. Otherwise min is added back,
	    	// so min 16 and progress 4 give 20.
	    	@Override public void onSeeking(SeekParams params) { _val = _node.get("mode").equals("discrete") ? _node.getInt("dict." + params.progress) : _min + params.progress; }
	    	@Override
	    	public void onStartTrackingTouch(TickSeekBar seekBar) {
	    	}	
	    	@Override
	    	public void onStopTrackingTouch(TickSeekBar seekBar) {
	    		// With sync "0" the value only goes into the binding and is saved. Any other sync
	    		// value sends a command, whose result comes back through finishExecute or
	    		// exceptinExecute.
	    		if (_node.get("sync").equals("0")) {
	    			if (ViewHelper.hasBind(_node)) {
	    				ViewHelper.setBind(_node, "" + _val);
						UtilsField.save();
					}
	    		} else
	    			CmdHelper.viewAction(_vidx, _node, CreatorAbsSlider.this, _trans);
				
	    	}
	    });
		
		
		parent.addView(_slider,param);			
			
		return rect.height();
	}

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean setField(TreeNode cache) {
		// Writes _val as text under the configured field name.
		cache.set(_node.get("field"), "" + _val);
		return true;
	}
	@Override
	public boolean updateField(final TreeNode cache) {
		// Runs only when the slider exists and a field is configured. The work is posted to the
		// top activity's UI thread because it changes the widget.
		if (_slider != null && !_node.get("field").isEmpty()) {
			ConfigActivity.topActivity().runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	    			String val = "0";
					try {
    					val = FormatterHelper.get(_node, cache);
    					int i = 0;
    					try {
    						// The formatted text is parsed as a float and truncated, so "3.9"
    						// gives 3. Unparseable text gives 0.
    						i = (int) Float.parseFloat(val);
    					} catch (Exception ex) {}

    					// _oval keeps the unsnapped value as the rollback target for
    					// exceptinExecute.
    					_oval = i;
    					_val  = i;
    					if (_node.get("mode").equals("discrete")) {
    						TreeNode node = _node.node("vals");
							if (node.has("" + _val)) {
								_slider.setProgress(node.getFloat("" + _val));
							} else {
								_slider.setProgress(_node.getFloat("dict.def"));
								_val =  _node.getInt("dict." + _node.getInt("dict.def"));
							}
    					} else 
	    		    		_slider.setProgress(_val - _min);
					} catch (NumberFormatException e) {}
	            }
	    	});
		}
		return true;
	}

	@Override
	public void beginExecute(int vidx, TreeNode cmd) {
	}

	@Override
	public void finishExecute(int vidx, TreeNode cmd) {
		// Only synced sliders with a field accept the reply. The field's value in the reply body
		// becomes the new value.
		if (cmd != null && !_node.get("field").isEmpty() && !_node.get("sync").equals("0")) {
			TreeNode  node = cmd.node("body");
			String field = _node.get("field");
			_val = node.getInt(field);
    		// Without a binding, _val changes but the slider is not moved or saved.
    		if (ViewHelper.hasBind(_node)) {
    			ViewHelper.setBind(_node, "" + _val);
				UtilsField.save();
		    	ConfigActivity.topActivity().runOnUiThread(new Runnable() {
		            @Override
		            public void run() {
		            	 _slider.setProgress(_node.get("mode").equals("discrete") ? _node.getFloat("vals." + _val) : _val - _min);
		            }
		    	});
    		}
	 	}
	}

	@Override
	public void exceptinExecute(int vidx, TreeNode cmd) {
		// Puts back the value last loaded by updateField and moves the slider to it on the UI
		// thread.
		_val = _oval;
		ConfigActivity.topActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	 _slider.setProgress(_node.get("mode").equals("discrete") ? _node.getFloat("vals." + _val) : _val - _min);
            }
    	});
	}

	@Override
	public void endExecute(int vidx, TreeNode cmd) {
	}

	@Override
	public String getLabel() {
		return null;
	}

}
