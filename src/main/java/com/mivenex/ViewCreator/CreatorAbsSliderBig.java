package com.mivenex.ViewCreator;

import android.graphics.Rect;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.warkiz.tickseekbar.OnSeekChangeListener;
import com.warkiz.tickseekbar.SeekParams;
import com.warkiz.tickseekbar.TickSeekBar;

/**
 * Slider whose value moves in steps: with "step" s the value is always min + k*s, snapped to the
 * nearest step while dragging and when released. Everything else works as in CreatorAbsSlider.
 */
public class CreatorAbsSliderBig extends CreatorAbsSlider {
	int _step;

	@Override
	public int create(int vidx, MyRelativeLayout parent, TreeNode cfg, Rect rect, float density) {
		int ret = super.create(vidx, parent, cfg, rect, density);
		// _node is set by super.create. A step of 0 or less would divide by zero in snap, so it
		// becomes 1.
		_step = _node.getInt("step");
		if (_step <= 0)
			_step = 1;

		_slider.setOnSeekChangeListener(new OnSeekChangeListener() {
			@Override
			public void onSeeking(SeekParams params) {
				// While dragging, only _val follows the snap; the thumb is moved to the snapped
				// position on release.
				_val = _min + snap(params.progress);
			}

			@Override
			public void onStartTrackingTouch(TickSeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(TickSeekBar seekBar) {
				_slider.setProgress(_val - _min);
				// With sync "0" the value is only stored in the bound field and saved; otherwise
				// the item's action runs.
				if (_node.get("sync").equals("0")) {
					if (ViewHelper.hasBind(_node)) {
						ViewHelper.setBind(_node, "" + _val);
						UtilsField.save();
					}
				} else
					CmdHelper.viewAction(_vidx, _node, CreatorAbsSliderBig.this, _trans);
			}
		});
		return ret;
	}

	/** Progress rounded to the nearest step within the bar, e.g. step 5: 7 -> 5, 8 -> 10. */
	int snap(int progress) {
		int v = Math.round(progress / (float) _step) * _step;
		// A step rounded past max steps back once. For example, min 0, max 13, step 5: progress 13
		// rounds to 15, which becomes 10.
		if (v > _node.getInt("max") - _min)
			v -= _step;
		return v;
	}
}
