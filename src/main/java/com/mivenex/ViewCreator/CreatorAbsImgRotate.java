/*
 * Shows an image that rotates to an angle computed from record data, and swaps that image
 * according to field values. create builds the RotateImageView from the node's settings and adds
 * it to the parent at the frame from initSize. Each updateField call sets visibility from the
 * visibile map, picks an image from the image map only when the view is shown, and always ends in
 * rotaImage. rotaImage computes a target angle, and doRotate animates to it. doRotate shares
 * _curangle, _toangle and animation with its end listener, so a new target can be queued behind a
 * running animation.
 */
package com.mivenex.ViewCreator;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.RelativeLayout;

import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.View.MyRelativeLayout;
import com.mivenex.View.RotateImageView;

import java.util.concurrent.locks.Lock;

public class CreatorAbsImgRotate extends IViewCreator {
    int        _idx;
    RotateImageView  _view;
    boolean    ost;
    int        _input, _delay, _loop;
    @Override
    public void onResize() {
        // Reapplies the initSize frame as margins plus explicit width and height; the MATCH_PARENT
        // values passed to the constructor are replaced at once.
        initSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height  = (int)ih;
        _view.setLayoutParams(params);
    }
    @Override
    public int create(int idx, MyRelativeLayout parent, TreeNode node, Rect rlt, float ratio) {
        super.create(idx, parent, node, rlt, ratio);

        _idx = idx;
        _node = node;
        _view = new RotateImageView(parent.getContext());
        _prect = new Rect(rlt);
        _node = node;
        _parent = parent;
        initSize();
        _angleCur = 0;
        _angleEnd = 0;
        _angleRate = 0;
        _run = false;

        _rfield = node.get("rfield");
        _rotate = node.getFloat("rotate");
        _angleCur = (int)_rotate;
        _rate       = node.getFloat("rate");
        _mode = node.get("mode");

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.leftMargin = (int)il;
        params.topMargin = (int)it;
        params.width = (int)iw;
        params.height  = (int)ih;

        _simg = node.get("visibile.default");
        // Anything other than exactly "1" under visibile.default, including an empty value, starts
        // the view hidden.
        if (!_simg.equals("1")) _view.setVisibility(View.GONE);
        _simg = node.get("image.default");
        if (!_simg.isEmpty()) {
            _view.setImage(_simg);
            // The pivot is the centre of the view's own size, so the image turns in place,
            // starting at the configured rotate offset.
            _view.setCenter(iw/2,ih/2);
            _view.setDegree(_rotate);
            _view.invalidate();
        }

        parent.addView(_view, params);

        // Reports ih as consumed vertical space only when hasspace is "1", otherwise 0.
        return node.get("hasspace").equals("1")?(int)ih:0;
    }

	@Override
	public boolean verify() {
		return false;
	}

	@Override
	public boolean updateField(TreeNode dat) {
        int r = 0;
        String key;

        TreeNode visual = _node.node("visibile");
        String fld = _node.get("field");
        // With no field configured, r stays 0 and only the rotation is updated; the image lookup
        // below runs only when the mapped visibility is "1" or "true".
        if (!fld.isEmpty()) {
            key = dat.get(fld);
            if (key.isEmpty()) key = "default";
            // The record's value keys the visibile node, e.g. value "on" reads visibile.on; a
            // missing entry falls back to visibile.default.
            key = visual.get(key);
            if (key.isEmpty()) key = visual.get("default");
            if (key.equals("1") || key.equalsIgnoreCase("true")) {
                if (_view.getVisibility()!= View.VISIBLE) _view.setVisibility(View.VISIBLE);
                r = 1;
            } else {
                if (_view.getVisibility()!= View.GONE) _view.setVisibility(View.GONE);
            }
        }
        if (r==0) {
            rotaImage(dat);
            return true;
        }
        TreeNode root = _node.node("image");
        fld = _node.get("field");
        key="";
        // Concatenate field, field1, field2, ... up to and including the first empty value
        for(int i=0;;i++) {
            // Example: field gives "A", field1 gives "B", field2 gives "" — the key becomes "AB",
            // the empty value being appended before the loop stops.
            r = dat.get(fld).isEmpty()?1:0;
            key+=dat.get(fld);
            fld = _node.get("field"+(i+1));
            if (r!=0) break;
        }
        if (key.isEmpty()) key = "default";
        // The combined key selects an image path under image, falling back to image.default; the
        // image is reloaded and recentred only when the path differs from _simg.
        key = root.get(key);
        if (key.isEmpty()) key = root.get("default");
        if (!key.isEmpty()) {
            if (!key.equals(_simg)) {
                _simg = key;
                _view.setImage(_simg);
                _view.setCenter(iw/2,ih/2);
                _view.invalidate();
            }
        } else {
            _view.setBackgroundResource(0);
        }
        rotaImage(dat);
        return true;
    }
	@Override
	public String getLabel() { return null; }
	
	@Override
	public boolean setField(TreeNode dat) { return true; }

    float _curangle=0;
    float _toangle=0;
    long _rotime=0;
    public void  doRotate(float from, float to) {
        // While an animation object is held and no more than 1000 ms have passed since _rotime,
        // the new target is only queued in _toangle, replacing any earlier queued target.
        if (animation!=null && System.currentTimeMillis()-_rotime<=1000) {
            _toangle = to;
            return;
        }
        animation = new RotateAnimation (from, to,
                Animation.RELATIVE_TO_SELF, 0.5f ,
                Animation.RELATIVE_TO_SELF, 0.5f );
        animation.setDuration(500);
        animation.setRepeatCount(0);
        // setFillAfter keeps the view at the end angle after the 500 ms run, so _curangle records
        // the target as the next start point.
        animation.setFillAfter(true);
        _view.startAnimation(animation);
        _curangle = to;
        _toangle = 0;
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation arg0) {}
            @Override
            public void onAnimationRepeat(Animation arg0) {}
            @Override
            public void onAnimationEnd(Animation arg0) {
                animation = null;
                // A queued target is replayed from the reached angle; targets of 0.1 or less are
                // dropped here.
                if (_toangle>0.1) {
                    doRotate(_curangle, _toangle);
                    _toangle = 0;
                }
            }
        });

    }

    int _angleCur;
    boolean _run;
    int _angleEnd;
    float _angleRate;
    Lock _lock;

    public void rotaImage(TreeNode node){
        float angle = node.getFloat(_rfield);
        if (_mode.equals("eng_rmp")) {
            TreeNode dv = UtilsField.curdev();
            if (dv==null) return;
            if (dv.get("lloc.eng").equals("1")) {
                int speed = dv.getInt("lloc.speed");
                // A zero speed is replaced by a random one: Math.random()*18 truncates to 0..17,
                // then %5 gives 0..4.
                if (speed==0) speed = ((int)(Math.random()*18))%5;
                // Speed 15 gives 15/30*90+39 = 84 degrees, while speed 30 wraps to 0 and gives 39.
                angle = (speed%30)/30.0f*90.0f+39.0f;
                doRotate(_curangle, angle);
            } else {
                // With the engine flag off, the view swings back to 0, but only when it currently
                // sits away from 0.
                if (_curangle>0.1) {
                    doRotate(_curangle, 0);
                }
            }
        } else {
            // Other modes scale the field value linearly: rotate 10, rate 2 and value 30 give 10 +
            // 30*2 = 70 degrees.
            angle = _rotate+angle*_rate;
            doRotate(_curangle, angle);
        }
    }

    String    _mode="";
    String    _simg;
    String    _rfield;
    float     _rate, _rotate;
    RotateAnimation  animation;

    /**
     * Posting through the main looper keeps the blink runnable's visibility changes on the UI
     * thread.
     */
    Handler hCall=new Handler(Looper.getMainLooper());
    // Blinks the view: toggles visibility each tick until _loop runs out
	Runnable runnable=new Runnable() {
		@Override
		public void run() {
            _loop--;
            // Starting from _loop = 4, the ticks leave 3 (hidden), 2 (shown), 1 (hidden) and 0
            // (shown), after which the final state is applied.
            if ((_loop%2)>0) _view.setVisibility(View.GONE);
            else _view.setVisibility(View.VISIBLE);
            if (_loop>0) hCall.postDelayed(this,_delay); else {
                // After the last tick, ost decides whether the view ends visible or gone.
                if (ost) _view.setVisibility(View.VISIBLE);
                else _view.setVisibility(View.GONE);
            }
		}
	};
}
